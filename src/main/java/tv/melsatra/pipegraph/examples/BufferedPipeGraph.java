/*
 * Keeps a stored-amount buffer for each pipe group of the route's condensed graph and pushes those
 * amounts to outside receivers once per tick. Rebuilding maps every position to its group, merges
 * saved buffers by anchor position and links each buffer to every group reachable from it by
 * depth-first search. preTick clears the per-tick initialized flags, initBufferAllowances then
 * works out how much each reachable buffer may still accept, and postTick groups receivers by the
 * buffers that reach them before handing them to the subclass's distribute. Buffers that are
 * loaded or copied in sit in a pending set until rebuild merges them.
 */
package tv.melsatra.pipegraph.examples;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.NeoForgeExtraCodecs;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.DepthFirstIterator;
import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.PipeGraphAPI;
import tv.melsatra.pipegraph.api.EdgeData;
import tv.melsatra.pipegraph.api.IPipeComponent;
import tv.melsatra.pipegraph.api.PipeGraphState;
import tv.melsatra.pipegraph.graph.PipeGraph;
import tv.melsatra.pipegraph.graph.PipeNetwork;
import tv.melsatra.pipegraph.graph.PipeRoute;

public abstract class BufferedPipeGraph<TCapability, TGraph extends BufferedPipeGraph<TCapability, TGraph>> extends PipeGraph<TCapability, TGraph> {

    /**
     * Encodes through getAllBuffers, so the pending serialized buffers are saved as well.
     */
    public static <TCapability, TGraph extends BufferedPipeGraph<TCapability, TGraph>> RecordCodecBuilder<TGraph, Set<BufferGroup<TCapability>>> bufferCodecRecord() {
        return NeoForgeExtraCodecs.setOf(BufferGroup.<TCapability>codec()).fieldOf("buffers").forGetter(BufferedPipeGraph::getAllBuffers);
    }

    /**
     * Keyed by the identity of each pipe-group subgraph rather than by graph equality, so two
     * groups with equal contents stay separate; loadBuffers refills it.
     */
    protected final transient Reference2ObjectOpenHashMap<Graph<Long, EdgeData>, BufferGroup<TCapability>> BufferMap = new Reference2ObjectOpenHashMap<>();
    /**
     * Scratch map reused by postTick, from each receiver to the buffers that can reach it; it is
     * cleared after distribute.
     */
    private final transient Object2ObjectOpenHashMap<TCapability, ObjectArraySet<BufferGroup<?>>> _receiverGroup = new Object2ObjectOpenHashMap<>();
    /**
     * Edges run between pipe groups, and a buffer's pathable set is every group reachable along
     * them, itself included.
     */
    protected transient Graph<Graph<Long, EdgeData>, DefaultEdge> CondensedGraph;
    /**
     * Maps a position id to the group holding it; a position outside every group looks up as null.
     */
    protected transient Long2ObjectOpenHashMap<@Nullable Graph<Long, EdgeData>> PosToPipeGroup = new Long2ObjectOpenHashMap<>();
    /**
     * Buffers restored from save or copied from another graph wait here until the next
     * rebuild.
     */
    private transient ObjectArraySet<BufferGroup<TCapability>> _serializedBuffers = new ObjectArraySet<>();
    /**
     * Amount that the last postTick's distribute call reported.
     */
    protected long prevDistributed;

    public BufferedPipeGraph(UUID uuid, PipeRoute<TCapability> pipeRoute) {
        super(uuid, pipeRoute);
        CondensedGraph = getRouteContainer().getPipeGroups();
    }

    public BufferedPipeGraph(UUID uuid, PipeRoute<TCapability> pipeRoute, Set<BufferGroup<TCapability>> serializedBuffers) {
        this(uuid, pipeRoute);
        // Copied into a new set so later clears leave the caller's set alone.
        _serializedBuffers = new ObjectArraySet<>(serializedBuffers);
        CondensedGraph = getRouteContainer().getPipeGroups();
    }

    /**
     * Must never be called, unless in a transaction context
     *
     * @param handler handler to get demand from
     * @return demand of handler
     */
    public abstract long getDemand(TCapability handler, TransactionContext transaction);

    @Override
    public void rebuild(Level level) {
        // getAllBuffers must run before the pending set is cleared, or restored and copied amounts
        // would be lost; loadCaches reads the new BufferMap, so it runs after.
        loadBuffers(getAllBuffers());
        _serializedBuffers.clear();
        loadCaches(level);
        setState(PipeGraphState.READY);
    }

    public void loadBuffers(Set<BufferGroup<TCapability>> serializedBuffers) {
        // Fetched fresh so that positions and buffers follow the current route; the maps are
        // emptied first so groups from an earlier layout leave no entries behind.
        CondensedGraph = getRouteContainer().getPipeGroups();
        PosToPipeGroup.clear();
        BufferMap.clear();
        for (var pipeGroup : CondensedGraph.vertexSet()) {
            for (long posId : pipeGroup.vertexSet()) {
                PosToPipeGroup.put(posId, pipeGroup);
            }
        }

        // For each serialized buffer, check if the index has a pipe group
        // if it does, check if the buffer map has that group. if it does, add this stored amount to it.
        // otherwise set this as the base buffer
        for (var buffer : serializedBuffers) {
            // A saved buffer whose anchor no longer lies in any group is dropped together with its
            // stored amount.
            var group = PosToPipeGroup.get(buffer.getAnchor());
            if (group == null) continue;

            // Working on a copy leaves the saved object untouched; its old pathable links point
            // into a previous layout, so they are cleared and rebuilt below.
            var newBuffer = buffer.copy();
            newBuffer.PathableBuffers.clear();
            newBuffer.Group = group;

            // When two saved buffers land in one group, their amounts add into the buffer kept
            // first, so 400 and 250 become 650, saturating instead of overflowing.
            if (BufferMap.containsKey(group)) {
                var currentBuffer = BufferMap.get(group);
                currentBuffer.Stored = longSumPositive(currentBuffer.Stored, newBuffer.Stored);
                newBuffer.PathableBuffers.add(currentBuffer);
                continue;
            }

            BufferMap.put(group, newBuffer);
            newBuffer.PathableBuffers.add(newBuffer);
        }

        // Groups without a saved buffer get an empty one anchored at their first position, and
        // Group is reassigned for every buffer so it points at the current subgraph.
        for (var pipeGroup : CondensedGraph.vertexSet()) {
            long anchor = pipeGroup.vertexSet().iterator().next();
            var buffer = BufferMap.computeIfAbsent(pipeGroup, key -> new BufferGroup<>(0, 0, anchor));
            buffer.Group = PosToPipeGroup.get(anchor);
        }

        // The depth-first walk starts at the group itself, so each pathable set holds its own
        // buffer plus every downstream one; with groups A→B→C, A reaches {A,B,C} and C reaches
        // only {C}.
        for (var subGraph : CondensedGraph.vertexSet()) {
            var targetBuffer = BufferMap.get(subGraph);
            var dfs = new DepthFirstIterator<>(CondensedGraph, subGraph);
            while (dfs.hasNext()) {
                var g = dfs.next();
                targetBuffer.PathableBuffers.add(BufferMap.get(g));
            }
        }

    }

    @Override
    public void loadCaches(Level level) {
        var route = getRouteContainer();
        // Rebuilds, for each group, its components and the receivers it may push into, using the
        // route's per-position caches.
        for (var pipeGroupEntry : BufferMap.reference2ObjectEntrySet()) {
            var graphGroup = pipeGroupEntry.getKey();
            var pipeGroup = pipeGroupEntry.getValue();
            pipeGroup.CacheFrame.clear();
            pipeGroup.PipeComponents.clear();

            for (long posId : graphGroup.vertexSet()) {
                var componentCache = route.PosToPipeComponentCache.get(posId);
                // Every non-null component capability is kept; postTick and initBufferAllowances
                // later read only the ones that are buffers.
                if (componentCache.getCapability() != null) pipeGroup.PipeComponents.add(componentCache.Cache);

                var validConnections = route.PosToValidExternalConnectionMap.get(posId);
                // Positions without valid external sides add no receivers.
                if (validConnections == null || validConnections.isEmpty()) continue;

                var externalConnections = route.PosToExternalCaches.get(posId);
                if (externalConnections == null) {
                    PipeGraphAPI.LOGGER.error("Caches are empty, this shouldn't be called. Yet it was so, may need a bug report");
                    continue;
                }

                var pipeCache = route.PosToPipeConnectionCache.get(posId);
                if (pipeCache == null) {
                    PipeGraphAPI.LOGGER.error("Pipe Caches is empty, this shouldn't be called. Yet it was so, may need a bug report");
                    continue;
                }

                var pipeCap = pipeCache.getCapability();
                if (pipeCap == null) continue;

                for (var externalConnection : externalConnections) {
                    var capability = externalConnection.getCapability();
                    var context = externalConnection.Cache.context();
                    Objects.requireNonNull(context, "Context was null in load caches of a pipe " + externalConnection.Cache.pos().toShortString());
                    // The context is the receiver's side facing the pipe, so its opposite is the
                    // pipe's own side toward the receiver.
                    var opposite = context.getOpposite();
                    var logic = pipeCap.getLogic(opposite);
                    var closed = pipeCap.isClosed(opposite);

                    // A receiver is kept only if that pipe side is a valid connection, is not
                    // closed and its logic allows input.
                    if (!validConnections.contains(opposite) || closed || !logic.isIn()) continue;
                    pipeGroup.CacheFrame.add(externalConnection.Cache);
                }
            }
        }
    }

    public @Nullable BufferGroup<TCapability> getBufferAt(long posId) {
        Graph<Long, EdgeData> pipeGroup = PosToPipeGroup.get(posId);
        // Null when the position belongs to no group.
        if (pipeGroup == null) return null;
        return BufferMap.get(pipeGroup);
    }

    /**
     * Leaves the pending set as it is, so a save before the next rebuild keeps it.
     */
    public Set<BufferGroup<TCapability>> getAllBuffers() {
        // Live buffers come first, then pending ones; the HashSet holds a given object only once.
        var set = new HashSet<>(BufferMap.values());
        set.addAll(_serializedBuffers);
        return set;
    }

    @Override
    public void preTick(PipeNetwork<TGraph, TCapability> network, ServerLevel level) {
        // Clearing these flags makes the first initBufferAllowances call of each tick recompute
        // acceptance.
        for (var value : BufferMap.values()) {
            value.IsInitialized = false;
        }
    }

    @Override
    public void postTick(PipeNetwork<TGraph, TCapability> network, ServerLevel level) {
        // Nothing is collected or distributed until rebuild has set the READY state.
        if (state() != PipeGraphState.READY) return;
        // Collect values
        for (var buffer : BufferMap.values()) {
            // ComponentStored is recounted here from the buffer components, since
            // initBufferAllowances may not have run this tick.
            buffer.ComponentStored = 0;
            buffer.DistributedThisFrame = 0;

            for (var pipeComponent : buffer.PipeComponents) {
                if (pipeComponent.getCapability() instanceof IPipeComponent.Buffer componentBuffer) {
                    buffer.ComponentStored = longSumPositive(buffer.ComponentStored, componentBuffer.getStored());
                }
            }

            // Every receiver of every group this buffer reaches is recorded, so one receiver can
            // map to several buffers that may each feed it.
            for (var path : buffer.PathableBuffers) {
                for (var cache : path.CacheFrame) {
                    if (cache == null) {
                        PipeGraphAPI.LOGGER.error("Cache was null in a buffer group");
                        continue;
                    }
                    // Receivers in chunks that are not ticking with entities loaded are skipped.
                    if (!level.isPositionTickingWithEntitiesLoaded(ChunkPos.containing(cache.pos()).pack())) continue;
                    TCapability c = cache.getCapability();
                    if (c == null) continue;
                    _receiverGroup.computeIfAbsent(c, key -> new ObjectArraySet<>()).add(buffer);
                }
            }
        }

        prevDistributed = distribute(_receiverGroup);
        _receiverGroup.clear();
    }

    public abstract long distribute(Object2ObjectOpenHashMap<TCapability, ObjectArraySet<BufferGroup<?>>> receiverGroup);

    /**
     * Scratch set that removes duplicate receivers within one buffer's pass; it is cleared after
     * each buffer.
     */
    HashSet<TCapability> uniqueValues = new HashSet<>();

    /**
     * Returns the pathable buffers of the group at posId, with AcceptanceBuffer computed for each
     * at most once per tick; returns an empty set when the graph is not READY or the position has
     * no buffer.
     */
    public ObjectArraySet<BufferGroup<TCapability>> initBufferAllowances(ServerLevel level, long posId, @Nullable TransactionContext transaction) {
        if (state() != PipeGraphState.READY) return ObjectArraySet.of();

        var target = BufferMap.get(PosToPipeGroup.get(posId));
        if (target == null) {
            PipeGraphAPI.LOGGER.warn("Null buffer group at " + BlockPos.of(posId).toShortString());
            return ObjectArraySet.of();
        }

        // Already computed this tick, so the set is returned without probing receivers again.
        if (target.IsInitialized) return target.PathableBuffers;

        ProfilerFiller profiler = Profiler.get();
        // Demand probes run inside a nested transaction that is closed without commit, so their
        // inserts are rolled back.
        try (var testTransaction = Transaction.open(transaction)) {
            profiler.push("pipe_graph:buffered_pipe." + getClass().getSimpleName().toLowerCase());
            for (var b : target.PathableBuffers) {
                if (b.IsInitialized) continue;
                b.IsInitialized = true;

                // Demand starts at the subclass minimum, then adds each buffer component's demand
                // and each distinct receiver's probed demand.
                long sum = getMinimumBuffer();

                b.ComponentStored = 0;
                for (var pipeComponent : b.PipeComponents) {
                    if (pipeComponent.getCapability() instanceof IPipeComponent.Buffer componentBuffer) {
                        sum = longSumPositive(sum, componentBuffer.getDemand());
                        b.ComponentStored = longSumPositive(b.ComponentStored, componentBuffer.getStored());
                    }
                }


                for (var cache : b.CacheFrame) {
                    if (!level.isPositionTickingWithEntitiesLoaded(ChunkPos.containing(cache.pos()).pack())) continue;

                    var capability = cache.getCapability();
                    if (capability == null) continue;

                    // A receiver reached through several cache entries is counted once.
                    if (!uniqueValues.add(capability)) continue;
                    profiler.push(capability.getClass()::getName);
                    var demand = getDemand(capability, testTransaction);
                    if (demand > 0) sum = longSumPositive(sum, demand);
                    profiler.pop();
                }

                // Acceptance is demand minus what is already held, floored at zero: minimum 0,
                // component demand 100, receiver demand 500, Stored 200 and ComponentStored 50
                // give 600 - 250 = 350.
                b.AcceptanceBuffer = Math.max(0L, sum - b.Stored - b.ComponentStored);

                uniqueValues.clear();
            }
            profiler.pop();
        }
        return target.PathableBuffers;
    }

    protected abstract long getMinimumBuffer();

    /**
     * Adds with saturation: if the sum wraps below zero the result is Long.MAX_VALUE, so
     * Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE; a negative starting sum is added plainly.
     */
    public static long longSumPositive(long currentSum, long amount) {
        if (currentSum < 0) return currentSum + amount;
        if (currentSum + amount < 0) return Long.MAX_VALUE;
        return currentSum + amount;
    }

    @Override
    public void copyDataFrom(TGraph otherGraph) {
        super.copyDataFrom(otherGraph);
        // Both graphs' buffers wait in the pending set until the next rebuild merges them by
        // anchor, summing any amounts that land in one group.
        _serializedBuffers.addAll(getAllBuffers());
        _serializedBuffers.addAll(otherGraph.getAllBuffers());
    }
}
