/*
 * Tracks pipe networks in a level and keeps three indexes consistent: which graph owns each pipe
 * position, which pipe positions sit in each chunk, and the graphs themselves. addPipe and
 * removePipe change topology at once. addPipe folds neighbouring graphs into the largest one;
 * removePipe deletes an emptied graph or splits a disconnected one into its connected parts. clean
 * later replays journalled pipe and handler positions whose blocks are ticking, re-deriving edges
 * and external faces, and retries merges that canMerge refused. Links are resolved from the two
 * facing connection types into Insert, Extract, Transfer or None and stored as directed EdgeData
 * edges through addEdge. load rebuilds caches after deserialization, and preTick and postTick
 * forward the tick to each live graph.
 */
package tv.melsatra.pipegraph.graph;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArraySet;
import it.unimi.dsi.fastutil.longs.LongLongPair;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.jgrapht.Graph;
import org.jgrapht.Graphs;
import org.jgrapht.graph.AsSubgraph;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;
import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.PipeGraphAPI;
import tv.melsatra.pipegraph.api.EdgeData;
import tv.melsatra.pipegraph.api.IPipeConnection;
import tv.melsatra.pipegraph.api.IPipeGraphFactory;
import tv.melsatra.pipegraph.api.PipeConnectionType;
import tv.melsatra.pipegraph.api.PipeGraphState;
import tv.melsatra.pipegraph.utils.PipeUtils;

public record PipeNetwork<TGraph extends PipeGraph<TCap, TGraph>, TCap>(
    Object2ObjectOpenHashMap<UUID, @Nullable TGraph> IdToGraph,
    Long2ObjectOpenHashMap<@Nullable UUID> PosToId,
    Long2ObjectOpenHashMap<@Nullable LongArraySet> ChunkToPos,
    IPipeGraphFactory<TGraph,TCap> graphFactory
) {

    /**
     * Saves the three maps under id_to_graph, pos_to_id and chunk_to_pos. The factory is not
     * encoded, so the caller supplies it and the decoder puts it into each rebuilt network.
     * CodecUtils.tupleOf is handed PipeGraphAPI.LOGGER::error as its error callback.
     */
    public static <TGraph extends PipeGraph<TCapability, TGraph>, TCapability> MapCodec<PipeNetwork<TGraph, TCapability>> mapCodec(Codec<TGraph> graphCodec, IPipeGraphFactory<TGraph, TCapability> graphFactory) {
        return RecordCodecBuilder.mapCodec(builder ->
            builder.group(
                    CodecUtils.tupleOf(UUIDUtil.CODEC, graphCodec, Object2ObjectOpenHashMap::new, PipeGraphAPI.LOGGER::error).fieldOf("id_to_graph").forGetter(PipeNetwork::IdToGraph),
                    CodecUtils.tupleOf(Codec.LONG, UUIDUtil.CODEC, Long2ObjectOpenHashMap::new, PipeGraphAPI.LOGGER::error).fieldOf("pos_to_id").forGetter(PipeNetwork::PosToId),
                    CodecUtils.ChunkToPositionCodec.fieldOf("chunk_to_pos").forGetter(PipeNetwork::ChunkToPos))
                .apply(builder, (idToGraph,posToId, chunkToPos) -> new PipeNetwork<>(idToGraph, posToId, chunkToPos, graphFactory))
        );
    }

    /**
     * Attachment type whose default value is an empty network bound to the given factory and which
     * persists through mapCodec, so a level without saved data starts with no graphs.
     */
    public static <TGraph extends PipeGraph<TCap, TGraph>, TCap>
    AttachmentType.Builder<PipeNetwork<TGraph, TCap>> builder(Codec<TGraph> graphCodec, IPipeGraphFactory<TGraph, TCap> graphFactory){
        return AttachmentType.<PipeNetwork<TGraph, TCap>>builder(() -> new PipeNetwork<>(new Object2ObjectOpenHashMap<>(), new Long2ObjectOpenHashMap<>(), new Long2ObjectOpenHashMap<>(), graphFactory)).serialize(mapCodec(graphCodec, graphFactory));
    }

    public @Nullable TGraph getPipeGraph(BlockPos pos) {
        return getPipeGraph(pos.asLong());
    }

    /**
     * Resolves in two steps, position to UUID and then UUID to graph; returns null when the
     * position belongs to no graph or its UUID has no graph in IdToGraph.
     */
    public @Nullable TGraph getPipeGraph(long posId) {
        var id = PosToId.get(posId);
        if (id == null) return null;
        return IdToGraph.get(id);
    }

    /**
     * Joins the pipe at pos to the network and returns its graph, or null when the block exposes
     * no IPipeConnection. A position already mapped returns its current graph without relinking.
     * Otherwise a scratch graph collects this pipe plus an edge set to each neighbour that is in a
     * graph, exposes a connection and has a non-None face toward it, and all graphs touched this
     * way are folded into one.
     */
    public @Nullable TGraph addPipe(ServerLevel level, BlockPos pos) {
        var connectionCapability = level.getCapability(IPipeConnection.BLOCK, pos, null);
        if (connectionCapability == null) {
            PipeGraphAPI.LOGGER.error("There is no capability at block position [{}]", pos.toShortString());
            return null;
        }
        var posId = pos.asLong();
        var graph = getPipeGraph(posId);
        if (graph != null) return graph;
        var graphs = new HashSet<TGraph>();
        // Scratch graph keyed by packed positions; its vertices and edges are copied into the
        // surviving route graph later, so no live graph is touched while neighbours are examined.
        var temp = new SimpleDirectedWeightedGraph<Long, EdgeData>(EdgeData.class);

        temp.addVertex(posId);

        for (var dir : PipeGraphAPI.DirectionCache) {
            // A None face on this pipe means no link in that direction, whatever the neighbour
            // offers.
            if (connectionCapability.getLogic(dir) == PipeConnectionType.None) continue;
            var relative = pos.relative(dir);
            var relativePosId = relative.asLong();
            var id = PosToId.get(relativePosId);
            if (id == null) continue;
            var g = IdToGraph.get(id);
            if (g == null) continue;

            var otherConnection = level.getCapability(IPipeConnection.BLOCK, relative, null);
            if (otherConnection == null) continue;

            // The neighbour's touching face is the opposite direction, e.g. for dir EAST the
            // neighbour's WEST logic is read.
            var otherLogic = otherConnection.getLogic(dir.getOpposite());
            if (otherLogic == PipeConnectionType.None) continue;

            graphs.add(g);
            temp.addVertex(relativePosId);

            final PipeConnectionType logic = connectionCapability.getLogic(dir);
            // Example: this face Transfer with neighbour face X gives X.reverse(); this face
            // Insert or Extract survives only when the neighbour is Transfer or exactly its
            // reverse.
            final PipeConnectionType commonLogic = getCommonLogic(logic, otherLogic);

            // Each edge carries the weight of its source side. Insert runs from this pipe into the
            // neighbour, Extract runs from the neighbour into this pipe, and Transfer gets both edges.
            switch (commonLogic) {
                case Insert:
                    addEdge(temp, posId, relativePosId, logic, otherLogic, connectionCapability.weight());
                    break;
                case Extract:
                    addEdge(temp, relativePosId, posId, otherLogic, logic, otherConnection.weight());
                    break;
                case Transfer:
                    addEdge(temp, posId, relativePosId, logic, otherLogic, connectionCapability.weight());
                    addEdge(temp, relativePosId, posId, otherLogic, logic, otherConnection.weight());
                    break;
                case None:
                    // Reached when the two faces do not pair up; no edge is added, yet the
                    // neighbour's graph is still merged and its vertex stays in the scratch graph.
                    PipeGraphAPI.LOGGER.warn("how? `addPipe` for clarity");
            }
        }

        TGraph newGraph = null;
        // Keeps the graph with the largest size() as survivor; with ties the one iterated last
        // wins, and HashSet iteration order is unspecified.
        for (TGraph otherGraph : graphs) {
            if(newGraph != null && otherGraph.size() < newGraph.size()) continue;
            newGraph = otherGraph;
        }

        if(newGraph == null) {
            // No neighbouring graph: a fresh graph with a random UUID is created and registered
            // below.
            newGraph = graphFactory.create(UUID.randomUUID());
        } else {
            // Removed from the set so the merge loop below absorbs only the other graphs.
            graphs.remove(newGraph);
        }

        var uuid = newGraph.id();

        IdToGraph.put(uuid, newGraph);
        var route = newGraph.getRouteContainer();
        // Graphs.addGraph copies every vertex and edge of the scratch graph into the route graph;
        // an edge already present there is not added twice.
        Graphs.addGraph(route.RouteGraph, temp);
        // Each absorbed graph hands over its vertices, edges and data, is emptied, dropped from
        // IdToGraph, given its removal callback and marked INVALID.
        for (var g : graphs) {
            var otherRouteGraph = g.getRouteContainer().RouteGraph;
            Graphs.addGraph(route.RouteGraph, otherRouteGraph);
            newGraph.copyDataFrom(g);
            g.getRouteContainer().removeAllNodes();
            IdToGraph.remove(g.id());
            g.onGraphRemove(level, g.id());
            g.setState(PipeGraphState.INVALID);
        }

        // Rewrites ownership for every vertex, including those taken from absorbed graphs. The
        // chunk key comes from blockToSectionCoord of x and z, e.g. block x=35, z=-1 lands in
        // chunk (2, -1); y plays no part.
        for (long pipePosId : route.RouteGraph.vertexSet()) {
            PosToId.put(pipePosId, uuid);

            long chunkPosId = ChunkPos.pack(SectionPos.blockToSectionCoord(BlockPos.getX(pipePosId)), SectionPos.blockToSectionCoord(BlockPos.getZ(pipePosId)));

            ChunkToPos.computeIfAbsent(chunkPosId, key -> new LongArraySet()).add(pipePosId);
        }

        // Caches are built on the final merged graph first, then the graph rebuilds, then it
        // receives the form callback with a copied vertex set, and only after that the pipe-added
        // callback.
        route.buildCaches(this, level, false);
        newGraph.rebuild(level);
        newGraph.onGraphForm(level, newGraph.id(), new LongArraySet(route.RouteGraph.vertexSet()), route.RouteGraph.edgeSet());
        newGraph.onPipeAdded(pos, connectionCapability);

        return newGraph;
    }

    /**
     * Resolves the link type as seen from the 'from' face. None on 'from' always gives None.
     * Insert or Extract keep their own type when the other face is Transfer or their reverse, and
     * otherwise give None. Transfer takes the reverse of the other face, so it adapts to what the
     * neighbour offers. The only caller rules out None on 'to' beforehand.
     */
    private static PipeConnectionType getCommonLogic(PipeConnectionType from, PipeConnectionType to) {
        return switch (from) {
            case PipeConnectionType.None -> PipeConnectionType.None;
            case PipeConnectionType.Insert, PipeConnectionType.Extract -> {
                if (to == PipeConnectionType.Transfer || to == from.reverse()) yield from;
                yield PipeConnectionType.None;
            }
            case PipeConnectionType.Transfer -> to.reverse();
        };
    }

    /**
     * Detaches one pipe. An unknown position returns at once. The owning graph is marked INVALID
     * as soon as it is found; if its route does not hold the vertex nothing else happens.
     * Otherwise the graph is notified, the vertex and both index entries go, and the graph is
     * deleted when empty, kept when still connected, or replaced by one graph per connected
     * component.
     */
    public void removePipe(ServerLevel level, long posId) {
        var pipeGraph = getPipeGraph(posId);
        
        if (pipeGraph == null) return;

        var originalId = pipeGraph.id();
        pipeGraph.setState(PipeGraphState.INVALID);
        var pipeRoute = pipeGraph.getRouteContainer();

        if (!pipeRoute.RouteGraph.containsVertex(posId)) return;

        // The callback runs before the vertex is removed, so the route still contains the pipe at
        // that point.
        pipeGraph.onPipeRemoved(level, posId);
        pipeRoute.remove(posId);
        PosToId.remove(posId);
        removeFromChunkPosMapping(posId);

        if (pipeRoute.RouteGraph.vertexSet().isEmpty()) {
            IdToGraph.remove(originalId);
            pipeGraph.onGraphRemove(level, originalId);
            return;
        }

        // Still one piece: the same UUID and graph object stay, so no ownership entries change.
        if (pipeRoute.Inspector.isConnected()) {
            return;
        }

        // splitUpGraph remaps PosToId for the remaining vertices under new UUIDs; ChunkToPos needs
        // no change because the positions stay where they are.
        splitUpGraph(level, pipeGraph, pipeRoute);
        IdToGraph.remove(originalId);
    }

    /**
     * Removes the position from its chunk bucket and drops the bucket once empty, so this path
     * leaves no chunk key without pipes.
     */
    private void removeFromChunkPosMapping(long posId) {
        long chunkId = ChunkPos.pack(SectionPos.blockToSectionCoord(BlockPos.getX(posId)), SectionPos.blockToSectionCoord(BlockPos.getZ(posId)));

        var positions = ChunkToPos.get(chunkId);
        if (positions != null) {
            positions.remove(posId);
            if (positions.isEmpty()) {
                ChunkToPos.remove(chunkId);
            }
        }
    }

    /**
     * Used after deserialization: each graph builds its caches with the flag set to true and then
     * rebuilds; null entries are skipped.
     */
    public void load(ServerLevel level) {
        for (var graph : IdToGraph.values()) {

            if (graph == null) continue;

            graph.getRouteContainer().buildCaches(this, level, true);
            graph.rebuild(level);
        }
    }

    /**
     * Graphs in REMOVE, as left by a merge in tryMergingGraphs, are taken out of IdToGraph through
     * the iterator so the loop can keep going.
     */
    public void preTick(ServerLevel level) {
        var iterator = IdToGraph.values().iterator();
        while (iterator.hasNext()) {
            var graph = iterator.next();
            if (graph == null) continue;
            if (graph.state() == PipeGraphState.REMOVE) iterator.remove();
            graph.preTick_internal(this, level);
        }
    }

    /**
     * Null entries and graphs awaiting removal get no postTick.
     */
    public void postTick(ServerLevel level) {
        for (var graph : IdToGraph.values()) {
            if (graph == null || graph.state() == PipeGraphState.REMOVE) continue;
            graph.postTick(this, level);
        }
    }
    
    /**
     * Replays the change journals in three passes. Ticking pipe positions have their edges
     * re-derived against neighbours, which may absorb neighbouring graphs or split this one;
     * ticking handler positions refresh the faces that touch a non-pipe handler; finally graphs
     * holding conflicts retry merging. Positions in non-ticking chunks stay journalled for a later
     * call.
     */
    public void clean(ServerLevel level) {
        final var wipedIds = new ObjectArraySet<UUID>();

        // Snapshot of the values, because splitting and absorbing inside the loop add and remove
        // IdToGraph entries.
        List<TGraph> iterable = List.copyOf(IdToGraph.values());

        for (var pipeGraph : iterable) {
            var route = pipeGraph.getRouteContainer();

            // Only READY graphs with pending pipe changes are processed; a graph already absorbed
            // or split earlier in this pass is skipped through wipedIds even though its emptied
            // instance is still in the snapshot.
            if (pipeGraph.state() != PipeGraphState.READY || route.Journal.pipePositions().isEmpty() || wipedIds.contains(pipeGraph.id())) continue;

            // Copied first because entries are removed from the journal while iterating.
            var pipeChangeSet = new LongArraySet(route.Journal.pipePositions());

            boolean mutatedPipes = false;
            for (var pipePosId : pipeChangeSet.toLongArray()) {
                // Non-ticking positions stay in the journal and are retried on a later clean.
                if (!PipeUtils.isBlockTicking(level, pipePosId)) continue;

                cleanupPipeConnectionCache(pipeGraph, pipePosId, route, wipedIds, level);

                mutatedPipes = true;
                route.Journal.pipePositions().remove(pipePosId);
            }

            // Nothing was ticking, so the graph is left exactly as it was.
            if (!mutatedPipes) continue;

            // Edge removal can disconnect the route. The pieces get fresh UUIDs and the original
            // id goes into wipedIds; since splitUpGraph already removed that entry, the cleanup
            // loop below gets null for it and skips the callback.
            if (!route.Inspector.isConnected()) {
                var originalId = pipeGraph.id();
                splitUpGraph(level, pipeGraph, route);
                wipedIds.add(originalId);
                continue;
            }

            // Points every vertex, including any taken from absorbed neighbours, at this graph and
            // re-registers it before caches are rebuilt and the form callback runs.
            for (long posId : route.RouteGraph.vertexSet()) {
                PosToId.put(posId, pipeGraph.id());
            }

            IdToGraph.put(pipeGraph.id(), pipeGraph);
            route.buildCaches(this, level, false);
            pipeGraph.rebuild(level);
            pipeGraph.onGraphForm(level, pipeGraph.id(), new LongArraySet(route.RouteGraph.vertexSet()), route.RouteGraph.edgeSet());
        }

        // Absorbed neighbours are removed only here, after the snapshot loop, and get their
        // removal callback; ids whose entry a split already removed return null and are skipped.
        for (var wipedId : wipedIds) {
            TGraph pipeGraph = IdToGraph.remove(wipedId);
            if (pipeGraph == null) continue;
            pipeGraph.onGraphRemove(level, pipeGraph.id());
        }

        // Handle external updates, external possible being another pipe or external
        for (var pipeGraph : IdToGraph.values()) {
            if (pipeGraph == null) continue;
            var route = pipeGraph.getRouteContainer();
            if (pipeGraph.state() != PipeGraphState.READY || route.Journal.handlerPositions().isEmpty()) continue;

            // Copied first since positions are removed from the journal inside the loop.
            var handlerChangeSet = new LongArraySet(route.Journal.handlerPositions());

            boolean hasChanged = false;
            for (var pipePosId : handlerChangeSet.toLongArray()) {
                if (!PipeUtils.isBlockTicking(level, pipePosId)) continue;

                // No external caches at the position clears its entry; otherwise the entry becomes
                // the faces that reach a non-pipe handler, as computed by getDirections.
                var externals = route.PosToExternalCaches.get(pipePosId);
                if (externals == null) {
                    route.PosToValidExternalConnectionMap.remove(pipePosId);
                } else {
                    var directions = getDirections(externals);
                    route.PosToValidExternalConnectionMap.put(pipePosId, directions);
                }
                
                route.Journal.handlerPositions().remove(pipePosId);

                hasChanged = true;
            }

            // Caches are rebuilt at most once per graph, however many handler positions changed.
            if (!hasChanged) continue;

            route.buildCaches(this, level, false);
            pipeGraph.rebuild(level);
        }

        // Faces recorded while canMerge refused are retried; a graph absorbed here is left in REMOVE.
        for (var pipeGraph : IdToGraph.values()) {
            // tryMergingGraphs can put other graphs into REMOVE while this loop runs; they fail
            // the READY test here and stay in the map until preTick drops them.
            if (pipeGraph == null || pipeGraph.state() != PipeGraphState.READY || pipeGraph.getRouteContainer().ConflictedEdges.isEmpty()) continue;
            tryMergingGraphs(pipeGraph, level);
        }
    }

    /**
     * Collects the faces of a pipe that touch an external handler. Wrappers whose cached
     * capability is gone, and those whose position is itself a pipe in this network, are ignored;
     * each remaining cache contributes the opposite of its context direction, e.g. context UP is
     * stored as DOWN.
     */
    private ObjectArraySet<Direction> getDirections(ObjectArraySet<PipeRoute<TCap>.CacheWrapper> externals) {
        var directions = new ObjectArraySet<Direction>();
        for (var wrapper : externals) {
            var external = wrapper.Cache;
            if (external.getCapability() == null) continue;
            var isPipe = PosToId.containsKey(external.pos().asLong());

            if (isPipe) continue;

            // A cache with no context direction cannot be turned into a face, so it is logged and
            // skipped.
            if (external.context() == null) {
                PipeGraphAPI.LOGGER.warn("Null direction???");
                continue;
            }

            directions.add(external.context().getOpposite());
        }

        return directions;
    }

    /**
     * Re-derives the edges between one journalled pipe and its neighbours in each direction of
     * PipeGraphAPI.DirectionCache. If the cached capability is gone the vertex is removed. For a
     * ticking neighbour the edge pair is dropped when either side is missing, closed or None. When
     * canMerge refuses, the pair is stored as a conflict in both graphs and dropped. Otherwise a
     * different neighbour graph is absorbed and queued in wipedIds, and the edges are rewritten
     * from the combined logic.
     */
    private void cleanupPipeConnectionCache(TGraph pipeGraph, long pipePosId, PipeRoute<TCap> route, ObjectArraySet<UUID> wipedIds, ServerLevel level) {
        var cache = route.PosToPipeConnectionCache.get(pipePosId);
        if (cache == null) {
            PipeGraphAPI.LOGGER.error("We have a broken cache but how? At {}", BlockPos.of(pipePosId).toShortString());
            return;
        }

        route.PosToPipeComponentCache.get(pipePosId).getCapability();

        var cap = cache.getCapability();
        if (cap == null) {
            route.remove(pipePosId);
            return;
        }
        
        var pos = new BlockPos.MutableBlockPos();

        for (var dir : PipeGraphAPI.DirectionCache) {
            pos.set(pipePosId);
            pos.move(dir);
            long otherId = pos.asLong();
            // Non-ticking neighbours are left untouched, edges included, rather than treated as
            // missing.
            if (!PipeUtils.isBlockTicking(level, otherId)) continue;

            var logic = cap.getLogic(dir);
            var otherGraph = getPipeGraph(otherId);

            // removeEdge returns null when no such edge exists, so clearing both directions works
            // even if no edge was there.
            if (otherGraph == null || logic == PipeConnectionType.None || cap.isClosed(dir)) {
                route.RouteGraph.removeEdge(pipePosId, otherId);
                route.RouteGraph.removeEdge(otherId, pipePosId);
                continue;
            }

            var otherCache = otherGraph.getRouteContainer().PosToPipeConnectionCache.get(otherId);
            if (otherCache == null) {
                PipeGraphAPI.LOGGER.error("Capability Cache null at [{}]", BlockPos.of(otherId).toShortString());
                continue;
            }

            PipeConnectionType commonLogic = logic;
            var otherCap = otherCache.getCapability();
            PipeConnectionType otherLogic = otherCap == null ? PipeConnectionType.None : otherCap.getLogic(dir.getOpposite());

            if (otherCap == null || otherCap.isClosed(dir.getOpposite())) {
                route.RouteGraph.removeEdge(pipePosId, otherId);
                route.RouteGraph.removeEdge(otherId, pipePosId);
                continue;
            }

            // Merging is refused: the same pair object is stored in both graphs' ConflictedEdges
            // so either side can retry it in tryMergingGraphs, and no edge is kept meanwhile.
            if (!pipeGraph.canMerge(otherGraph)) {
                var edgeConflict = LongLongPair.of(pipePosId, otherId);
                pipeGraph.getRouteContainer().ConflictedEdges.add(edgeConflict);
                otherGraph.getRouteContainer().ConflictedEdges.add(edgeConflict);

                route.RouteGraph.removeEdge(pipePosId, otherId);
                route.RouteGraph.removeEdge(otherId, pipePosId);
                continue;
            }

            if (otherLogic == PipeConnectionType.None) {
                route.RouteGraph.removeEdge(pipePosId, otherId);
                route.RouteGraph.removeEdge(otherId, pipePosId);
                continue;
            }

            // A Transfer neighbour keeps this side's logic; Transfer here takes the reverse of the
            // neighbour's face; identical one-way faces cancel to None; any other pair keeps this
            // side's logic.
            if (otherLogic != PipeConnectionType.Transfer) {
                if (logic == PipeConnectionType.Transfer) {
                    commonLogic = otherLogic.reverse();
                } else if (logic == otherLogic) {
                    commonLogic = PipeConnectionType.None;
                }
            }

            // A different neighbour graph is absorbed: its data and whole route graph are copied
            // in, its route is emptied, and its id is queued so the caller removes it after its
            // loop.
            if (otherGraph != pipeGraph) {
                pipeGraph.copyDataFrom(otherGraph);
                route.Inspector.connectedSets();
                otherGraph.getRouteContainer().Inspector.connectedSets();
                Graphs.addGraph(route.RouteGraph, otherGraph.getRouteContainer().RouteGraph);
                otherGraph.getRouteContainer().removeAllNodes();
                wipedIds.add(otherGraph.id());
            }

            long capWeight = cap.weight();
            long otherWeight = otherCap.weight();

            // Unlike addPipe, the one-way cases also delete the opposite edge, so a pair that was
            // Transfer becomes one-directional.
            switch (commonLogic) {
                case Insert:
                    addEdge(route.RouteGraph, pipePosId, otherId, logic, otherLogic, capWeight);
                    route.RouteGraph.removeEdge(otherId, pipePosId);
                    break;
                case Extract:
                    addEdge(route.RouteGraph, otherId, pipePosId, otherLogic, logic, otherWeight);
                    route.RouteGraph.removeEdge(pipePosId, otherId);
                    break;
                case Transfer:
                    addEdge(route.RouteGraph, pipePosId, otherId, logic, otherLogic, capWeight);
                    addEdge(route.RouteGraph, otherId, pipePosId, otherLogic, logic, otherWeight);
                    break;
                case None:
                    route.RouteGraph.removeEdge(pipePosId, otherId);
                    route.RouteGraph.removeEdge(otherId, pipePosId);
                    break;
            }
        }
    }

    /**
     * Replaces a disconnected graph with one new graph per connected set. Each gets a random UUID,
     * the vertices and edges of its set, data copied from the old graph, fresh caches and a form
     * callback, and its positions are remapped in PosToId. Only afterwards is the old graph
     * notified, unregistered and emptied.
     */
    private void splitUpGraph(ServerLevel level, TGraph pipeGraph, PipeRoute<TCap> route) {
        for (var set : route.Inspector.connectedSets()) {
            var uuid = UUID.randomUUID();

            // AsSubgraph is a view over the old route limited to this set; it is copied out before
            // the old route is emptied at the end.
            var subGraph = new AsSubgraph<>(route.RouteGraph, set);
            var newGraph = graphFactory.create(uuid);
            var newRoute = newGraph.getRouteContainer();
            Graphs.addGraph(newRoute.RouteGraph, subGraph);

            IdToGraph.put(uuid, newGraph);

            // Every piece copies its data from the same old graph.
            newGraph.copyDataFrom(pipeGraph);
            newRoute.buildCaches(this, level, false);
            newGraph.rebuild(level);
            newGraph.onGraphForm(level, newGraph.id(), new LongArraySet(newRoute.RouteGraph.vertexSet()), newRoute.RouteGraph.edgeSet());

            for (long l : set) {
                PosToId.put(l, uuid);
            }
        }

        pipeGraph.onGraphRemove(level, pipeGraph.id());
        IdToGraph.remove(pipeGraph.id());
        route.removeAllNodes();
    }

    /**
     * Retries the conflicts recorded for pipeGraph. A pair where either position has lost its
     * graph is discarded. Pairs that are not ticking, lack a capability, have no matching
     * direction or are still refused by canMerge stay for a later call. An accepted pair leaves
     * pipeGraph's set, and also the other graph's set unless a face is closed; unless a face is
     * None, the edge pair is rewritten and a separate other graph is emptied into pipeGraph.
     */
    public void tryMergingGraphs(TGraph pipeGraph, ServerLevel level) {
        ObjectIterator<LongLongPair> iterator = pipeGraph.getRouteContainer().ConflictedEdges.iterator();
        while (iterator.hasNext()) {
            var mergeConflict = iterator.next();
            long posIdA = mergeConflict.leftLong();
            var graphA = getPipeGraph(posIdA);
            long posIdB = mergeConflict.rightLong();
            var graphB = getPipeGraph(posIdB);
            if (graphA == null || graphB == null) {
                iterator.remove();
                continue;
            }

            if (!PipeUtils.isBlockTicking(level, posIdA)) continue;
            if (!PipeUtils.isBlockTicking(level, posIdB)) continue;

            var tempPos = new BlockPos.MutableBlockPos();
            var connectionA = level.getCapability(IPipeConnection.BLOCK, tempPos.set(posIdA));
            var connectionB = level.getCapability(IPipeConnection.BLOCK, tempPos.set(posIdB));
            if (connectionA == null || connectionB == null) continue;

            // For adjacent positions the offset is a unit vector, e.g. B one block below A gives
            // (0,-1,0) and DOWN; null means no matching direction and the pair stays queued.
            var directionFromMainToOther = Direction.getNearest(BlockPos.getX(posIdB) - BlockPos.getX(posIdA), BlockPos.getY(posIdB) - BlockPos.getY(posIdA), BlockPos.getZ(posIdB) - BlockPos.getZ(posIdA), null);
            if (directionFromMainToOther == null) continue;

            long mainId, otherId;
            TGraph mainGraph, otherGraph;
            IPipeConnection mainConnection, otherConnection;
            // Orients the pair so 'main' is the end owned by pipeGraph; when that is B the
            // direction measured from A is flipped, e.g. DOWN becomes UP.
            if (pipeGraph == graphA) {
                mainId = posIdA;
                otherId = posIdB;
                mainGraph = graphA;
                otherGraph = graphB;
                mainConnection = connectionA;
                otherConnection = connectionB;
            } else {
                mainId = posIdB;
                otherId = posIdA;
                mainGraph = graphB;
                otherGraph = graphA;
                mainConnection = connectionB;
                otherConnection = connectionA;
                directionFromMainToOther = directionFromMainToOther.getOpposite();
            }

            if (!mainGraph.canMerge(otherGraph)) {
                continue;
            }

            // From here on the pair leaves pipeGraph's conflicts even if nothing ends up connected
            // below.
            iterator.remove();

            if (mainConnection.isClosed(directionFromMainToOther) || otherConnection.isClosed(directionFromMainToOther.getOpposite())) {
                continue;
            }

            otherGraph.getRouteContainer().ConflictedEdges.remove(mergeConflict);

            var mainRoute = mainGraph.getRouteContainer();
            var otherRoute = otherGraph.getRouteContainer();

            var otherLogic = otherConnection.getLogic(directionFromMainToOther.getOpposite());
            var logic = mainConnection.getLogic(directionFromMainToOther);
            var commonLogic = logic;

            if (logic == PipeConnectionType.None || otherLogic == PipeConnectionType.None) {
                continue;
            }

            // When both ends already share a graph, only the edge pair is rewritten.
            if (graphA != graphB) {
                Graphs.addGraph(mainRoute.RouteGraph, otherRoute.RouteGraph);
            }

            if (otherLogic != PipeConnectionType.Transfer) {
                if (logic == PipeConnectionType.Transfer) {
                    commonLogic = otherLogic.reverse();
                } else if (logic == otherLogic) {
                    commonLogic = PipeConnectionType.None;
                }
            }

            var routeGraph = mainRoute.RouteGraph;
            switch (commonLogic) {
                case Insert:
                    addEdge(routeGraph, mainId, otherId, logic, otherLogic, mainConnection.weight());
                    routeGraph.removeEdge(otherId, mainId);
                    break;
                case Extract:
                    addEdge(routeGraph, otherId, mainId, otherLogic, logic, otherConnection.weight());
                    routeGraph.removeEdge(mainId, otherId);
                    break;
                case Transfer:
                    addEdge(routeGraph, mainId, otherId, logic, otherLogic, mainConnection.weight());
                    addEdge(routeGraph, otherId, mainId, otherLogic, logic, otherConnection.weight());
                    break;
                case None:
                    routeGraph.removeEdge(mainId, otherId);
                    routeGraph.removeEdge(otherId, mainId);
                    break;
            }

            // Moves PosToId ownership and chunk buckets for the other graph's positions to
            // mainGraph before the other route is emptied.
            if (graphA != graphB) {
                mainGraph.copyDataFrom(otherGraph);

                for (long posId : otherRoute.RouteGraph.vertexSet()) {
                    PosToId.put(posId, mainGraph.id());

                    long chunkPosId = ChunkPos.pack(SectionPos.blockToSectionCoord(BlockPos.getX(posId)), SectionPos.blockToSectionCoord(BlockPos.getZ(posId)));

                    ChunkToPos.computeIfAbsent(chunkPosId, key -> new LongArraySet()).add(posId);
                }

                otherRoute.removeAllNodes();
                otherGraph.onGraphRemove(level, otherGraph.id());

                otherGraph.setState(PipeGraphState.REMOVE);
            }

            // onPipeMerge receives otherGraph even when both ends were already in the same graph.
            mainRoute.buildCaches(this, level, false);
            mainGraph.rebuild(level);
            mainGraph.onPipeMerge(level, otherGraph);
        }
    }

    /**
     * Adds a new EdgeData from sourceId to targetId; when the simple graph rejects it because that
     * directed edge already exists, the existing edge's two connection types and weight are
     * updated in place instead, so repeated calls act as an upsert. Both vertices must already be
     * in the graph.
     */
    private static void addEdge(Graph<Long, EdgeData> graph, long sourceId, long targetId, PipeConnectionType srcLogic, PipeConnectionType dstLogic, long weight) {
        if (!graph.addEdge(sourceId, targetId, new EdgeData(sourceId, targetId, srcLogic, dstLogic, weight))) {
            var edge = graph.getEdge(sourceId, targetId);
            edge.setSrcConnectionType(srcLogic);
            edge.setDstConnectionType(dstLogic);
            edge.setWeight(weight);
        }
    }
}
