/*
 * Tests the public pipe API on a row of TestWorld blocks. Placing pipes builds and joins graphs,
 * and a pipe that bridges graphs merges them into the largest. Breaking a pipe keeps, splits or
 * drops its graph. None faces and one-way faces shape the directed route edges, and the connection
 * type enum cycles, combines and reverses in a fixed table. JUnit makes a new instance for each
 * test, so each test starts with its own world and empty network.
 */
package tv.melsatra.pipegraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tv.melsatra.pipegraph.TestWorld.at;
import static tv.melsatra.pipegraph.TestWorld.id;
import static tv.melsatra.pipegraph.api.PipeConnectionType.Extract;
import static tv.melsatra.pipegraph.api.PipeConnectionType.Insert;
import static tv.melsatra.pipegraph.api.PipeConnectionType.None;
import static tv.melsatra.pipegraph.api.PipeConnectionType.Transfer;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import tv.melsatra.pipegraph.api.PipeGraphState;

class PipeGraphAPITest
{
    private final TestWorld world = new TestWorld();

    @Test
    void placedPipesJoinOneGraphThatGetGraphFinds()
    {
        world.place(0);
        var graph = world.graph(0);
        assertNotNull(graph);
        // A lone pipe forms a graph of size 1.
        assertEquals(1, graph.size());

        world.place(1);
        assertSame(graph, world.graph(1));
        var route = graph.getRouteContainer().RouteGraph;
        // Two Transfer faces meeting give an edge in each direction of the directed route graph.
        assertTrue(route.containsEdge(id(0), id(1)) && route.containsEdge(id(1), id(0)));
        // Adding a pipe that is already in the network returns its existing graph.
        assertSame(graph, world.add(1));
        assertNull(world.graph(5));
    }

    @Test
    void breakingAPipeKeepsSplitsOrDropsItsGraph()
    {
        for (int x = 0; x < 4; x++) world.place(x);
        var network = world.network();
        var graph = world.graph(0);

        // Removing an end pipe keeps the same graph object, which shrinks to 3.
        PipeGraphAPI.removePipe(world.level, at(3), world.attachment);
        assertSame(graph, world.graph(2));
        assertEquals(3, graph.size());
        assertNull(world.graph(3));
        // The removed pipe's packed position also leaves the position set that ChunkToPos keeps
        // for its chunk.
        assertEquals(Set.of(id(0), id(1), id(2)), network.ChunkToPos().get(ChunkPos.pack(at(0))));

        // Cutting pipe 1 out of 0-1-2 leaves two pieces in distinct graphs, and IdToGraph holds
        // exactly those two.
        PipeGraphAPI.removePipe(world.level, at(1), world.attachment);
        var left = world.graph(0);
        var right = world.graph(2);
        assertNotNull(left);
        assertNotNull(right);
        assertNotSame(left, right);
        assertEquals(Set.of(left.id(), right.id()), network.IdToGraph().keySet());

        // Removing the only pipe of a graph removes that graph's entry.
        PipeGraphAPI.removePipe(world.level, at(0), world.attachment);
        assertEquals(Set.of(right.id()), network.IdToGraph().keySet());
    }

    @Test
    void aPipeTouchingSeveralGraphsMergesThemIntoTheLargest()
    {
        for (int x = 0; x < 3; x++) world.place(x);
        // The gap at x 3 keeps pipe 4 apart, so there is a three-pipe graph and a one-pipe graph.
        world.place(4);
        var large = world.graph(0);
        var small = world.graph(4);

        // Pipe 3 touches both graphs: the larger graph absorbs it and the smaller one, reaching 5
        // pipes, while the smaller graph is marked INVALID and leaves IdToGraph.
        world.place(3);
        assertSame(large, world.graph(4));
        assertEquals(5, large.size());
        assertEquals(Set.of(large.id()), world.network().IdToGraph().keySet());
        assertEquals(PipeGraphState.INVALID, small.state());
    }

    @Test
    void placingAndBreakingFailWithoutAPipeOrOnAClient()
    {
        // No pipe capability at x 0, so addPipe returns null and creates no graph.
        assertNull(world.add(0));
        assertTrue(world.network().IdToGraph().isEmpty());

        // A plain Level is not a ServerLevel, and then addPipe throws IllegalArgumentException
        // while removePipe throws IllegalStateException.
        var client = new Level();
        assertThrows(IllegalArgumentException.class, () -> PipeGraphAPI.addPipe(client, at(0), world.attachment));
        assertThrows(IllegalStateException.class, () -> PipeGraphAPI.removePipe(client, at(0), world.attachment));
    }

    @Test
    void noneFacesKeepPipesApartAndOneWayFacesGiveOneEdge()
    {
        // A None face on either side is enough to keep neighbours apart: pipe 0's east face here,
        // pipe 3's west face below.
        world.pipeBlock(0).setSide(Direction.EAST, None);
        world.add(0);
        world.place(1);
        assertNotSame(world.graph(0), world.graph(1));
        world.pipeBlock(3).setSide(Direction.WEST, None);
        world.add(3);
        world.place(2);
        assertNotSame(world.graph(2), world.graph(3));

        // The Insert face of pipe 10, and later of pipe 21, pushes into its neighbour.
        world.pipeBlock(10).setSide(Direction.EAST, Insert);
        // With Insert on one side and Transfer on the other, only the edge leaving the Insert face
        // exists, as assertOneWay checks.
        world.add(10);
        world.place(11);
        world.place(20);
        world.pipeBlock(21).setSide(Direction.WEST, Insert);
        world.add(21);
        assertOneWay(10, 11);
        assertOneWay(21, 20);

        // clean derives the same edges again.
        world.level.invalidateCapabilities(at(10));
        world.level.invalidateCapabilities(at(21));
        // A tick at x 10 with no energy runs clean over the two invalidated positions.
        world.tick(10, 0);
        assertOneWay(10, 11);
        assertOneWay(21, 20);
    }

    private void assertOneWay(int from, int to)
    {
        // containsEdge on the directed route graph checks one direction only, so the edge back is
        // tested separately.
        var route = world.graph(from).getRouteContainer().RouteGraph;
        assertTrue(route.containsEdge(id(from), id(to)));
        assertFalse(route.containsEdge(id(to), id(from)));
    }

    @Test
    void connectionModesCycleCombineAndReverse()
    {
        var mode = None;
        for (var next : List.of(Transfer, Insert, Extract, None)) {
            // cycle(true) steps None, Transfer, Insert, Extract and back to None; cycle(false)
            // steps the same ring backwards.
            assertEquals(next, mode.cycle(true));
            assertEquals(mode, next.cycle(false));
            mode = next;
        }

        // Transfer yields the other side's type, equal types keep it, and opposed one-way types or
        // None give None.
        assertEquals(Insert, Transfer.composite(Insert));
        assertEquals(Extract, Extract.composite(Transfer));
        assertEquals(Insert, Insert.composite(Insert));
        assertEquals(None, Insert.composite(Extract));
        assertEquals(None, None.composite(Insert));

        // reverse swaps Insert and Extract and keeps None and Transfer.
        assertEquals(List.of(None, Transfer, Extract, Insert), List.of(None.reverse(), Transfer.reverse(), Insert.reverse(), Extract.reverse()));
        // Energy goes in through Transfer and Insert faces and out through Transfer and Extract
        // faces.
        assertEquals(List.of(false, true, true, false), List.of(None.isIn(), Transfer.isIn(), Insert.isIn(), Extract.isIn()));
        assertEquals(List.of(false, true, false, true), List.of(None.isOut(), Transfer.isOut(), Insert.isOut(), Extract.isOut()));
    }
}
