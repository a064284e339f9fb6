/*
 * Keeps one route of a pipe network as a directed weighted graph whose vertices are packed block
 * positions, plus the sides of each pipe that face a non-pipe block exposing the route's
 * capability. The graph, external sides, conflict pairs and journal round-trip through the codec.
 * The capability caches are transient and are rebuilt by buildCaches after construction or
 * loading. Each pipe gets caches for its own connection and component capabilities plus six caches
 * for its neighbours; when the level invalidates one, its listener calls the shared invalidator
 * and records the pipe position in the journal. remove expects buildCaches to have covered that
 * position first.
 */
package tv.melsatra.pipegraph.graph;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLongPair;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.common.util.NeoForgeExtraCodecs;

import org.jgrapht.Graph;
import org.jgrapht.ListenableGraph;
import org.jgrapht.alg.connectivity.ConnectivityInspector;
import org.jgrapht.alg.connectivity.GabowStrongConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultListenableGraph;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;
import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.PipeGraphAPI;
import tv.melsatra.pipegraph.api.EdgeData;
import tv.melsatra.pipegraph.api.IPipeComponent;
import tv.melsatra.pipegraph.api.IPipeConnection;
import tv.melsatra.pipegraph.api.IPipeGraphInvalidator;
import tv.melsatra.pipegraph.api.IPipeRouteFactory;
import tv.melsatra.pipegraph.utils.PipeUtils;

public class PipeRoute<TCapability> {

    /**
     * Direction.values() returns a fresh array on each call, so the six directions are read once
     * and reused by every buildCaches pass.
     */
    private static final Direction[] CachedDirections = Direction.values();
    /**
     * Stores a LongLongPair as a record with left and right fields; used by the codec for the
     * conflict set.
     */
    public static final Codec<LongLongPair> PAIR_CODEC = RecordCodecBuilder.create(p -> p.group(
            Codec.LONG.fieldOf("left").forGetter(LongLongPair::leftLong),
            Codec.LONG.fieldOf("right").forGetter(LongLongPair::rightLong)
    ).apply(p, LongLongPair::of));

    // Domain Properties
    public final ListenableGraph<Long, EdgeData> RouteGraph = new DefaultListenableGraph<>(new SimpleDirectedWeightedGraph<>(EdgeData.class));
    /**
     * Maps a pipe position to the sides leading to a non-pipe neighbour that exposes Cap;
     * persisted, and kept as decoded during a loading rebuild because neighbours cannot be trusted
     * to be queryable yet.
     */
    public final Long2ObjectOpenHashMap<@Nullable ObjectArraySet<Direction>> PosToValidExternalConnectionMap = new Long2ObjectOpenHashMap<>();
    /**
     * Persisted through the codec and restored by the constructor; nothing in this class reads it.
     */
    public final ObjectArraySet<LongLongPair> ConflictedEdges = new ObjectArraySet<>();
    /**
     * Filled by the invalidation listeners: neighbour-side changes go to handlerPositions, a
     * pipe's own capability changes go to pipePositions.
     */
    public final PipeJournal Journal;

    // Transient Properties
    public final transient Long2ObjectOpenHashMap<@Nullable ObjectArraySet<CacheWrapper>> PosToExternalCaches = new Long2ObjectOpenHashMap<>();
    /**
     * Caches on the pipe block itself, filled by buildCaches; remove assumes both this and the
     * component entry exist for a position.
     */
    public final transient Long2ObjectOpenHashMap<@Nullable PipeCapCache<IPipeConnection, @Nullable Void>> PosToPipeConnectionCache = new Long2ObjectOpenHashMap<>();
    public final transient Long2ObjectOpenHashMap<@Nullable PipeCapCache<IPipeComponent, @Nullable Void>> PosToPipeComponentCache = new Long2ObjectOpenHashMap<>();
    /**
     * Registered as a listener on RouteGraph, so its connected sets follow vertex and edge
     * changes.
     */
    public final transient ConnectivityInspector<Long, EdgeData> Inspector;

    /**
     * Capability looked up on neighbouring blocks by every CacheWrapper.
     */
    public final transient BlockCapability<TCapability, @Nullable Direction> Cap;
    /**
     * Called from every cache invalidation listener that passes its guard; does nothing unless
     * replaced.
     */
    protected IPipeGraphInvalidator _invalidator = () -> {};

    /**
     * Cap is not part of the encoded data, so the factory receives it at decode time together with
     * the decoded fields; only persistent state is encoded, and the transient caches start empty.
     */
    public static <TCapability> Codec<PipeRoute<TCapability>> codec(
            final IPipeRouteFactory<TCapability> factory,
            final BlockCapability<TCapability, @Nullable Direction> cap
    ) {
        return RecordCodecBuilder.create(p -> p.group(
                NeoForgeExtraCodecs.setOf(Codec.LONG).fieldOf("nodes").forGetter(s -> s.RouteGraph.vertexSet()),
                NeoForgeExtraCodecs.setOf(EdgeData.CODEC).fieldOf("edges").forGetter(s -> s.RouteGraph.edgeSet()),

                CodecUtils.tupleOf(
                    Codec.LONG,
                    NeoForgeExtraCodecs.setOf(Direction.CODEC).xmap(ObjectArraySet::new, ObjectArraySet::new),
                    Long2ObjectOpenHashMap::new,
                    PipeGraphAPI.LOGGER::error
                ).fieldOf("external_connections").forGetter(s -> s.PosToValidExternalConnectionMap),
                PipeJournal.CODEC.fieldOf("journal").forGetter(s -> s.Journal),
                NeoForgeExtraCodecs.setOf(PAIR_CODEC).xmap(ObjectArraySet::new, Set::copyOf).fieldOf("conflicts").forGetter(s -> s.ConflictedEdges)
        ).apply(p, (nodes, edges, externals, journal, conflicts) ->
            factory.create(nodes, edges, externals, cap, journal, conflicts)
        ));
    }

    /**
     * Starts an empty route with a fresh journal and no conflicts.
     */
    public PipeRoute(final BlockCapability<TCapability, @Nullable Direction> cap) {
        this(Set.of(), Set.of(), Long2ObjectMaps.emptyMap(), cap, PipeJournal.create(), new ObjectArraySet<>());
    }

    public PipeRoute(
            final Set<Long> nodes,
            final Set<EdgeData> edges,
            final Long2ObjectMap<ObjectArraySet<Direction>> externals,
            final BlockCapability<TCapability, @Nullable Direction> cap,
            final PipeJournal journal,
            final ObjectArraySet<LongLongPair> conflicts
    ) {
        Cap = cap;
        Journal = journal;

        // The inspector is registered before any vertex is added, so it sees every insertion that
        // follows.
        RouteGraph.addGraphListener(Inspector = new ConnectivityInspector<>(RouteGraph));
        Inspector.connectedSets();

        PosToValidExternalConnectionMap.putAll(externals);

        // Vertices go in first because the graph rejects an edge whose endpoints are missing.
        nodes.forEach(RouteGraph::addVertex);
        edges.forEach(edg -> {
            // The EdgeData object itself is the edge. The weighted graph keeps weights apart from
            // edge objects, so the stored weight is copied in afterwards. A simple directed graph
            // holds one edge per ordered pair, so a second EdgeData with the same src and dst is
            // not added.
            RouteGraph.addEdge(edg.src(), edg.dst(), edg);
            RouteGraph.setEdgeWeight(edg.src(), edg.dst(), edg.weight());
        });

        ConflictedEdges.addAll(conflicts);
    }

    /**
     * Collapses strongly connected components: each vertex of the result is the subgraph of one
     * component and edges link components, so the result has no cycles; recomputed on every call.
     */
    public Graph<Graph<Long, EdgeData>, DefaultEdge> getPipeGroups() {
        return new GabowStrongConnectivityInspector<>(RouteGraph).getCondensation();
    }

    /**
     * Rebuilds all transient caches for the current vertices and, unless loading, recomputes the
     * valid external sides; with loading true the neighbours are still queried but the decoded
     * sides stay untouched.
     */
    public <TGraph extends PipeGraph<TCapability, TGraph>> void buildCaches(
            final PipeNetwork<TGraph, TCapability> network,
            final ServerLevel level,
            final boolean loading
    ) {
        // Old caches are switched off first so their listeners stop reporting once replaced.
        PosToPipeConnectionCache.values().forEach(cache -> {
            if (cache == null) return;
            cache.invalidate();
        });
        PosToPipeComponentCache.values().forEach(cache -> {
            if (cache == null) return;
            cache.invalidate();
        });

        PosToPipeConnectionCache.clear();
        PosToPipeComponentCache.clear();
        for (long pId : RouteGraph.vertexSet()) {
            PosToPipeConnectionCache.put(pId, createPipeCache(IPipeConnection.BLOCK, level, pId));
            PosToPipeComponentCache.put(pId, createPipeCache(IPipeComponent.BLOCK, level, pId));

            var existingValid = PosToValidExternalConnectionMap.get(pId);

            var blockPos = BlockPos.of(pId);
            ObjectArraySet<CacheWrapper> set = new ObjectArraySet<>();
            ObjectArraySet<Direction> validDirs = new ObjectArraySet<>();
            for (var direction : CachedDirections) {
                var cache = new CacheWrapper(level, direction, blockPos);
                set.add(cache);

                // A neighbour is queried only while its block ticks or during load; otherwise the
                // previous answer for that side carries over. Example: a chest to the east
                // exposing Cap makes EAST valid, while a pipe to the north is left out even if it
                // exposes Cap.
                if (loading || PipeUtils.isBlockTicking(level, blockPos.relative(direction).asLong())) {
                    var posId = cache.Cache.pos().asLong();
                    // A neighbour counts as a pipe if the network maps its position or it is a
                    // vertex of this route.
                    boolean isPipe = network.PosToId().containsKey(posId) || RouteGraph.containsVertex(posId);
                    if (cache.getCapability() != null && !isPipe) {
                        validDirs.add(direction);
                    }
                } else if (existingValid != null && existingValid.contains(direction)) {
                    validDirs.add(direction);
                }
            }

            // Replaced wrappers are invalidated so their listeners no longer fire.
            var old = PosToExternalCaches.get(pId);
            if (old != null) old.forEach(CacheWrapper::invalidate);
            PosToExternalCaches.put(pId, set);

            // A pipe left with no valid sides gets an empty entry, so removed neighbours are dropped.
            if (!loading) {
                PosToValidExternalConnectionMap.put(pId, validDirs);
            }
        }
    }

    public void removeAllNodes() {
        // Copied because removing while walking the graph's own vertex view would change the set
        // being iterated; caches are left in place.
        this.RouteGraph.removeAllVertices(Set.copyOf(RouteGraph.vertexSet()));
    }

    /**
     * Caches are invalidated before the vertex goes, and requireNonNull throws if buildCaches
     * never covered this position. Removing the vertex also drops its edges and updates Inspector.
     */
    public void remove(long pipePosId) {
        Objects.requireNonNull(PosToPipeConnectionCache.get(pipePosId)).invalidate();
        Objects.requireNonNull(PosToPipeComponentCache.get(pipePosId)).invalidate();
        var external = PosToExternalCaches.get(pipePosId);
        if (external != null) external.forEach(CacheWrapper::invalidate);

        PosToValidExternalConnectionMap.remove(pipePosId);
        PosToPipeConnectionCache.remove(pipePosId);
        PosToPipeComponentCache.remove(pipePosId);
        PosToExternalCaches.remove(pipePosId);

        RouteGraph.removeVertex(pipePosId);
    }

    /**
     * Capabilities on the pipe block take no side, hence the null Void context; protected so a
     * subclass can supply its own cache.
     */
    protected <T> PipeCapCache<T, @Nullable Void> createPipeCache(
            final BlockCapability<T, @Nullable Void> capToken,
            final ServerLevel level,
            final long pipePosId
    ) {
        return new PipeCapCache<>(level, pipePosId, capToken, null);
    }

    /**
     * Queries the neighbour from its face pointing back at the pipe: for EAST the block east of
     * the pipe is asked with WEST.
     */
    public class CacheWrapper extends CacheWrapperContext<TCapability, Direction> {
        public CacheWrapper(final ServerLevel level, final Direction direction, final BlockPos pos) {
            super(level, direction, pos, Cap, direction.getOpposite());
        }
    }

    /**
     * Holds a capability cache on the block next to pos in direction, tied to the pipe at pos.
     */
    public class CacheWrapperContext<THandler, TContext extends @Nullable Object> {
        public final BlockCapabilityCache<THandler, TContext> Cache;
        private boolean _isValid = true;

        public CacheWrapperContext(
                final ServerLevel level,
                final Direction direction,
                final BlockPos pos,
                final BlockCapability<THandler, @Nullable TContext> capToken,
                final TContext context
        ) {
            var posId = pos.asLong();
            var otherPosId = pos.relative(direction).asLong();

            // The cache stays live only until invalidate is called or the pipe leaves RouteGraph.
            // Its listener ignores changes when the neighbour is a vertex of this route; otherwise
            // it triggers the invalidator and journals the pipe position.
            Cache = BlockCapabilityCache.create(
                    capToken,
                    level,
                    pos.relative(direction),
                    context,
                    () -> _isValid && RouteGraph.containsVertex(posId),
                    () -> {
                        if (RouteGraph.containsVertex(otherPosId)) { return; }
                        _invalidator.invalidate();
                        Journal.handlerPositions().add(posId);
                    }
            );

            // Fills the cache at construction, so buildCaches can read the result straight away.
            Cache.getCapability();
        }

        /**
         * One-way: an invalidated wrapper is never revalidated, and buildCaches makes new ones.
         */
        public void invalidate() {
            _isValid = false;
        }
        public @Nullable THandler getCapability() { return Cache.getCapability(); }
    }

    /**
     * Capability cache on the pipe block itself, keyed by its packed position.
     */
    public class PipeCapCache<THandler, TContext extends @Nullable Object> {
        public final BlockCapabilityCache<THandler, TContext> Cache;
        private boolean _isValid = true;

        public PipeCapCache(
                final ServerLevel level,
                final long pipePosId,
                final BlockCapability<THandler, TContext> capToken,
                final TContext context
        ) {
            var blockPos = BlockPos.of(pipePosId);
            // Chunk key computed once for the listener's ticking check.
            long chunkPos = ChunkPos.pack(blockPos);
            // The listener does nothing while the pipe's chunk is not ticking; otherwise it
            // triggers the invalidator and records the pipe in pipePositions.
            Cache = BlockCapabilityCache.create(capToken, level, blockPos, context,
                    () -> _isValid && RouteGraph.containsVertex(pipePosId),
                    () -> {
                        if (!PipeUtils.isChunkTicking(level, chunkPos)) { return; }
                        _invalidator.invalidate();
                        Journal.pipePositions().add(pipePosId);
                    }
            );

            Cache.getCapability();
        }

        public void invalidate() {
            _isValid = false;
        }
        public @Nullable THandler getCapability() { return Cache.getCapability(); }
    }
}
