/*
 * An abstract base for one pipe graph, identified by a UUID and backed by a PipeRoute. Its
 * lifecycle runs through PipeGraphState, and a graph starts INVALID. preTick_internal moves an
 * INVALID graph to BUILDING and calls rebuild. In READY it checks the route inspector's
 * connectivity, marks the graph INVALID if it is split, and then calls preTick. In any other state
 * it does nothing. The constructor gives the route a callback that resets this graph to INVALID.
 * pipeGroup supplies the shared id and graph codec fields for subclass codecs.
 */
package tv.melsatra.pipegraph.graph;

import com.mojang.datafixers.Products;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongArraySet;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.api.EdgeData;
import tv.melsatra.pipegraph.api.IPipeConnection;
import tv.melsatra.pipegraph.api.PipeGraphState;

/**
 * Base class for all pipegraph tracking. Implementers must provide an implementation
 */
public abstract class PipeGraph<TCapability, TGraph extends PipeGraph<TCapability, TGraph>> {
    private final PipeRoute<TCapability> _route;
    private final UUID _id;

    /**
     * Returns the "id" and "graph" fields so a subclass codec can add its own fields and apply the
     * result to its constructor.
     */
    public static <TCapability, TGraph extends PipeGraph<TCapability, TGraph>> Products.P2<RecordCodecBuilder.Mu<TGraph>, UUID, PipeRoute<TCapability>> pipeGroup(RecordCodecBuilder.Instance<TGraph> builder, BlockCapability<TCapability, @Nullable Direction> pipeCap) {
        return builder.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(PipeGraph::id),
                PipeRoute.codec(PipeRoute::new, pipeCap).fieldOf("graph").forGetter(PipeGraph::getRouteContainer)
        );
    }


    /**
     * Starting INVALID means the first preTick_internal call triggers rebuild.
     */
    private PipeGraphState _graphState = PipeGraphState.INVALID;

    public PipeGraph(UUID uuid, PipeRoute<TCapability> pipeRoute) {
        this._id = uuid;
        this._route = pipeRoute;
        // The invalidator is overwritten, so if one route is passed to several graphs, only the
        // last one constructed is invalidated through it.
        pipeRoute._invalidator = () -> this.setState(PipeGraphState.INVALID);
    }

    public int size() {
        // Counts the vertices of the route graph, one per pipe position.
        return this.getRouteContainer().RouteGraph.vertexSet().size();
    }

    //Implementers should copy data from the old graph
    public void copyDataFrom(TGraph otherGraph) {
        for (var conflictedEdge : otherGraph.getRouteContainer().ConflictedEdges) {
            var posIdA = conflictedEdge.leftLong();
            var posIdB = conflictedEdge.rightLong();
            // An edge is skipped only when neither endpoint is here; for example, an edge (a, b)
            // where only a is a vertex of this graph is still copied.
            if (!_route.RouteGraph.containsVertex(posIdA) && !_route.RouteGraph.containsVertex(posIdB)) continue;
            _route.ConflictedEdges.add(conflictedEdge); //Naive merging of conflicted edges, NO VALIDATION
        }
    }

    /**
     * Called when the main graph is being rebuilt. Implementers should set media specific capabilities here
     */
    public abstract void rebuild(Level level);

    /**
     * Implementers should rebuild caches here if they are still valid.
     */
    public void loadCaches(Level level) {
    }

    //<editor-fold desc="Events">
    //Possible events to hook
    public void onGraphForm(Level level, UUID graphId, LongArraySet positionIdSet, Set<EdgeData> edges) {
    }

    public void onPipeAdded(BlockPos pos, IPipeConnection connectionCapability) {
    }

    public void onGraphRemove(Level level, UUID graphId) {
    }

    public void onPipeRemoved(ServerLevel level, long posId) {
    }

    public void onPipeMerge(ServerLevel level, TGraph newGraph) {
    }

    /**
     * Allows implementer to disallow graph merging based on expected game mechanics or implementation specific needs
     */
    public boolean canMerge(@Nullable TGraph newGraph) {
        // By default any merge is allowed, including one with a null graph.
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="Properties">
    public PipeRoute<TCapability> getRouteContainer() {
        return _route;
    }

    public UUID id() {
        return _id;
    }

    public PipeGraphState state() {
        return _graphState;
    }

    public void setState(PipeGraphState value) {
        _graphState = value;
    }
    //</editor-fold>

    void preTick_internal(PipeNetwork<TGraph, TCapability> network, ServerLevel level) {
        switch (_graphState) {
            case INVALID -> {
                //Perform graph build
                _graphState = PipeGraphState.BUILDING;
                this.rebuild(level);
            }
            case READY -> {
                // After being marked INVALID, the graph still runs preTick this call; the rebuild
                // happens on the next call.
                if (!this.getRouteContainer().Inspector.isConnected()) this.setState(PipeGraphState.INVALID);
                this.preTick(network, level);
            }
            // In BUILDING and any other state, neither rebuild nor preTick runs.
            default -> {
            }
        }
    }

    public abstract void preTick(PipeNetwork<TGraph, TCapability> network, ServerLevel level);

    public abstract void postTick(PipeNetwork<TGraph, TCapability> network, ServerLevel level);
}
