/*
 * Tests PipeNetwork's tick cycle of preTick, clean and postTick. preTick rebuilds, drops or
 * invalidates graphs by state and shape. clean re-reads faces, closed sides and receivers at
 * invalidated positions, and changes in chunks that do not tick wait in the journal. Merges
 * refused by canMerge are kept as conflicted edges and retried. A saved and loaded network moves
 * energy as before. ChoosyGraph is a minimal graph whose canMerge reads a supplied flag, placed in
 * networks that choosyNetwork builds by hand.
 */
package tv.melsatra.pipegraph.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tv.melsatra.pipegraph.TestWorld.at;
import static tv.melsatra.pipegraph.TestWorld.id;

import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLongPair;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

import org.junit.jupiter.api.Test;

import tv.melsatra.pipegraph.TestWorld;
import tv.melsatra.pipegraph.api.PipeConnectionType;
import tv.melsatra.pipegraph.api.PipeGraphState;
import tv.melsatra.pipegraph.example.EnergyExample;

class PipeNetworkTest
{
    private final TestWorld world = new TestWorld();
    private final ServerLevel level = world.level;

    @Test
    void preTickRebuildsInvalidGraphsAndDropsRemovedOnes()
    {
        var receiver = world.pipesAndReceiver();
        var network = world.network();
        var graph = world.graph(0);

        // preTick rebuilds an INVALID graph, which returns to READY.
        graph.setState(PipeGraphState.INVALID);
        network.preTick(level);
        assertEquals(PipeGraphState.READY, graph.state());

        graph.getBufferAt(id(0)).Stored = 100;
        // A graph marked REMOVE hands out nothing on postTick, so the receiver stays at 0 despite
        // 100 stored, and the next preTick drops the graph.
        graph.setState(PipeGraphState.REMOVE);
        network.postTick(level);
        assertEquals(0, receiver.stored);
        network.preTick(level);
        assertFalse(network.IdToGraph().containsKey(graph.id()));

        world.place(10);
        world.place(11);
        var cut = world.graph(10);
        // With both directed edges removed by hand the graph is no longer connected, and preTick
        // marks it INVALID.
        cut.getRouteContainer().RouteGraph.removeEdge(id(10), id(11));
        cut.getRouteContainer().RouteGraph.removeEdge(id(11), id(10));
        network.preTick(level);
        assertEquals(PipeGraphState.INVALID, cut.state());
    }

    @Test
    void cleanFollowsAPipesFaces()
    {
        world.place(0);
        var middle = world.place(1);
        world.place(2);
        var graph = world.graph(0);

        // setSide invalidates position 1, which enters the journal at once because its chunk
        // ticks.
        world.setSide(middle, 1, Direction.EAST, PipeConnectionType.None);
        assertTrue(graph.getRouteContainer().Journal.pipePositions().contains(id(1)));
        // The tick's clean applies the journal: the graph splits at the None face, pipes 0 and 1
        // stay together, and the journal empties.
        world.tick(0, 0);
        assertSame(world.graph(0), world.graph(1));
        assertNotSame(world.graph(1), world.graph(2));
        assertTrue(world.graph(0).getRouteContainer().Journal.pipePositions().isEmpty());

        // Setting the face back to Transfer merges the pieces into one graph again, with the edge
        // from 1 to 2.
        world.setSide(middle, 1, Direction.EAST, PipeConnectionType.Transfer);
        world.tick(0, 0);
        assertSame(world.graph(0), world.graph(2));
        assertEquals(1, world.network().IdToGraph().size());
        assertTrue(world.graph(0).getRouteContainer().RouteGraph.containsEdge(id(1), id(2)));

        // A closed side cuts the link even though its type is still Transfer.
        middle.closed.add(Direction.EAST);
        world.level.invalidateCapabilities(at(1));
        world.tick(0, 0);
        assertNotSame(world.graph(1), world.graph(2));
    }

    @Test
    void changesInChunksThatDoNotTickWait()
    {
        world.place(0);
        var middle = world.place(1);
        world.place(2);
        var graph = world.graph(0);
        long chunk = ChunkPos.pack(at(1));

        // While the chunk does not tick, the invalidation is not recorded.
        level.setChunkTicking(chunk, false);
        world.setSide(middle, 1, Direction.EAST, PipeConnectionType.None);
        assertTrue(graph.getRouteContainer().Journal.pipePositions().isEmpty());

        // An invalidation recorded while the chunk ticked stays in the journal once it stops, and
        // clean leaves the graph whole.
        level.setChunkTicking(chunk, true);
        level.invalidateCapabilities(at(1));
        level.setChunkTicking(chunk, false);
        world.tick(0, 0);
        assertTrue(graph.getRouteContainer().Journal.pipePositions().contains(id(1)));
        assertSame(world.graph(1), world.graph(2));

        // When the chunk ticks again, the next clean applies the waiting change.
        level.setChunkTicking(chunk, true);
        world.tick(0, 0);
        assertNotSame(world.graph(1), world.graph(2));

        // Pipes 15 and 16 start apart because of the None face; x 15 lies in chunk 0 and x 16 in
        // chunk 1.
        var border = world.pipeBlock(15);
        border.setSide(Direction.EAST, PipeConnectionType.None);
        world.add(15);
        world.place(16);
        // Opening the face while the neighbour's chunk does not tick merges nothing.
        level.setChunkTicking(ChunkPos.pack(at(16)), false);
        world.setSide(border, 15, Direction.EAST, PipeConnectionType.Transfer);
        world.tick(0, 0);
        assertNotSame(world.graph(15), world.graph(16));
    }

    @Test
    void cleanFollowsAReceiverThatComesAndGoes()
    {
        var receiver = world.pipesAndReceiver();
        var valid = world.graph(0).getRouteContainer().PosToValidExternalConnectionMap;
        // The receiver at x 2 is recorded as the east connection of pipe 1, and the first tick
        // with energy delivers 100.
        assertEquals(Set.of(Direction.EAST), valid.get(id(1)));
        world.tick(0, 100);
        assertEquals(100, receiver.stored);

        // Once the receiver's capability is cleared and pipe -1 is added, pipe 1 has no valid
        // connection and later ticks deliver nothing more.
        level.setCapability(Capabilities.Energy.BLOCK, at(2), null);
        level.invalidateCapabilities(at(2));
        world.place(-1);
        assertTrue(valid.get(id(1)).isEmpty());
        world.tick(0, 100);
        world.tick(0, 100);
        assertEquals(100, receiver.stored);
        assertTrue(valid.get(id(1)).isEmpty());
    }

    @Test
    void refusedMergesAreRecordedKeptAndRetried()
    {
        // A one-element array lets the test flip the flag that canMerge reads.
        var allowed = new boolean[1];
        var network = refusedPair(() -> allowed[0]);
        var a = network.getPipeGraph(at(0));
        var b = network.getPipeGraph(at(1));

        // The refused merge is recorded as the pair (0, 1) in both graphs, and they stay separate.
        tick(network);
        var conflict = LongLongPair.of(id(0), id(1));
        assertTrue(a.getRouteContainer().ConflictedEdges.contains(conflict));
        assertTrue(b.getRouteContainer().ConflictedEdges.contains(conflict));
        assertNotSame(a, b);

        // Once merging is allowed, the next tick merges the pair, clears the conflicts and marks
        // the absorbed graph REMOVE, and the tick after that drops it.
        allowed[0] = true;
        tick(network);
        var merged = network.getPipeGraph(at(0));
        assertSame(merged, network.getPipeGraph(at(1)));
        assertTrue(merged.getRouteContainer().ConflictedEdges.isEmpty());
        // The test does not fix which graph survives, so it checks whichever one was absorbed.
        assertEquals(PipeGraphState.REMOVE, (merged == a ? b : a).state());
        tick(network);
        assertEquals(Set.of(merged.id()), network.IdToGraph().keySet());
    }

    @Test
    void aRetriedConflictAcrossAFaceSetToNoneMergesNothing()
    {
        var allowed = new boolean[1];
        var network = refusedPair(() -> allowed[0]);
        var a = network.getPipeGraph(at(0));
        var b = network.getPipeGraph(at(1));

        // With pipe 1's west face set to None, the retried conflict finds no connection, and each
        // graph keeps its single pipe.
        world.pipeBlock(1).setSide(Direction.WEST, PipeConnectionType.None);
        level.invalidateCapabilities(at(1));
        allowed[0] = true;
        tick(network);
        assertSame(a, network.getPipeGraph(at(0)));
        assertSame(b, network.getPipeGraph(at(1)));
        assertEquals(Set.of(id(0)), a.getRouteContainer().RouteGraph.vertexSet());
        assertEquals(Set.of(id(1)), b.getRouteContainer().RouteGraph.vertexSet());
    }

    /**
     * Pipes 0 and 1 in two graphs that refused to merge when pipe 0 opened its face to pipe 1.
     */
    private PipeNetwork<ChoosyGraph, EnergyHandler> refusedPair(BooleanSupplier allowed)
    {
        var network = choosyNetwork(allowed);
        var pipe = world.pipeBlock(0);
        // The east face starts as None so the pipes join as two graphs; opening it and
        // invalidating makes clean attempt the merge, which canMerge refuses while the flag is
        // false.
        pipe.setSide(Direction.EAST, PipeConnectionType.None);
        network.addPipe(level, at(0));
        world.pipeBlock(1);
        network.addPipe(level, at(1));
        pipe.setSide(Direction.EAST, PipeConnectionType.Transfer);
        level.invalidateCapabilities(at(0));
        tick(network);
        return network;
    }

    @Test
    void aConflictWithoutAGraphIsDropped()
    {
        var network = choosyNetwork(() -> false);
        world.pipeBlock(0);
        network.addPipe(level, at(0));
        var a = network.getPipeGraph(at(0));
        // No graph holds id(1), so the tick drops this conflict.
        a.getRouteContainer().ConflictedEdges.add(LongLongPair.of(id(0), id(1)));
        tick(network);
        assertTrue(a.getRouteContainer().ConflictedEdges.isEmpty());
    }

    private static PipeNetwork<ChoosyGraph, EnergyHandler> choosyNetwork(BooleanSupplier allowed)
    {
        // Built from empty maps and a factory that makes each new graph a ChoosyGraph reading the
        // flag.
        return new PipeNetwork<ChoosyGraph, EnergyHandler>(new Object2ObjectOpenHashMap<>(), new Long2ObjectOpenHashMap<>(), new Long2ObjectOpenHashMap<>(), id -> new ChoosyGraph(id, allowed));
    }

    private void tick(PipeNetwork<ChoosyGraph, EnergyHandler> network)
    {
        // The same order as EnergyExample.tick, without the energy input.
        network.preTick(level);
        network.clean(level);
        network.postTick(level);
    }

    @Test
    void aLoadedNetworkTicksAsBeforeTheSave()
    {
        var receiver = world.pipesAndReceiver();
        // After this tick the receiver holds 100.
        world.tick(0, 100);
        var codec = world.attachment.get().serializer().codec();
        var saved = codec.encodeStart(JsonOps.INSTANCE, world.network()).result().orElseThrow();
        var loaded = codec.decode(JsonOps.INSTANCE, saved).result().orElseThrow().getFirst();

        loaded.load(level);
        // A new attachment type whose default is the loaded network, so getData in
        // EnergyExample.tick yields it; its tick brings the receiver to 200.
        var type = AttachmentType.builder(() -> loaded).build();
        EnergyExample.tick(level, () -> type, at(0), 100);
        assertEquals(200, receiver.stored);
    }

    /**
     * A graph of the calling mod that merges only while it is allowed to.
     */
    static final class ChoosyGraph extends PipeGraph<EnergyHandler, ChoosyGraph>
    {
        private final BooleanSupplier allowed;

        ChoosyGraph(UUID id, BooleanSupplier allowed)
        {
            // Routes over the energy block capability, like the energy graph.
            super(id, new PipeRoute<>(Capabilities.Energy.BLOCK));
            this.allowed = allowed;
        }

        @Override
        public boolean canMerge(ChoosyGraph newGraph)
        {
            // The flag is read on each call, so a refused merge can succeed on a later tick.
            return allowed.getAsBoolean();
        }

        @Override
        public void rebuild(Level level)
        {
            // Rebuilding only marks the graph READY, and the tick hooks below do nothing, so these
            // graphs move no energy.
            setState(PipeGraphState.READY);
        }

        @Override
        public void preTick(PipeNetwork<ChoosyGraph, EnergyHandler> network, ServerLevel level)
        {
        }

        @Override
        public void postTick(PipeNetwork<ChoosyGraph, EnergyHandler> network, ServerLevel level)
        {
        }
    }
}
