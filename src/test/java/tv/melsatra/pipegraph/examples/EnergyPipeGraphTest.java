/*
 * Tests the energy graph's buffer groups: how much a group accepts, which faces energy leaves by,
 * that energy follows edge direction only, and how stored amounts add up on merges and stay with
 * the anchor on splits. It also covers the saturating sum, the order consume draws in, and
 * rollback and equality of resource buffer groups. Buffers are reached through getBufferAt and
 * changed directly. preTick, postTick or initBufferAllowances are called by hand, so each step of
 * a tick can be checked on its own.
 */
package tv.melsatra.pipegraph.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tv.melsatra.pipegraph.TestWorld.at;
import static tv.melsatra.pipegraph.TestWorld.id;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

import tv.melsatra.pipegraph.PipeGraphAPI;
import tv.melsatra.pipegraph.TestWorld;
import tv.melsatra.pipegraph.TestWorld.Fluid;
import tv.melsatra.pipegraph.api.IPipeComponent;
import tv.melsatra.pipegraph.api.PipeConnectionType;
import tv.melsatra.pipegraph.api.PipeGraphState;

class EnergyPipeGraphTest
{
    private final TestWorld world = new TestWorld();

    @Test
    void aGroupAcceptsWhatItsReceiversAndComponentsWantLessWhatItStores()
    {
        // A one-element array lets the capability lambda read a value the test changes later.
        var componentStored = new long[1];
        // A component at pipe 0 with a demand of 50; the amount it stores comes from the array.
        world.level.setCapability(IPipeComponent.BLOCK, at(0), context -> new IPipeComponent.Buffer()
        {
            @Override
            public long getDemand()
            {
                return 50;
            }

            @Override
            public long getStored()
            {
                return componentStored[0];
            }
        });
        var receiver = world.pipesAndReceiver();
        componentStored[0] = 100;
        var graph = world.graph(0);
        var buffer = graph.getBufferAt(id(0));

        // Acceptance is the receiver's room of 1000 plus the demand of 50, less the component's
        // 100 and the buffer's Stored, floored at 0: Stored 0 gives 950, 400 gives 550, and 1600
        // gives 0.
        for (long stored : List.of(0L, 400L, 1_600L)) {
            buffer.Stored = stored;
            // preTick runs before each call because a second call in the same tick gets an
            // allowance of 0, as checked below.
            world.network().preTick(world.level);
            var buffers = graph.initBufferAllowances(world.level, id(1), null);
            assertEquals(List.of(buffer), List.copyOf(buffers));
            assertEquals(Math.max(0, 950 - stored), buffer.AcceptanceBuffer);
        }
        buffer.Stored = 0;
        // No preTick before this call, so even with Stored back at 0 the allowance is 0.
        graph.initBufferAllowances(world.level, id(1), null);
        assertEquals(0, buffer.AcceptanceBuffer);
        // Setting allowances moves no energy to receivers.
        assertEquals(0, receiver.stored);

        // A position outside the graph gets no buffers, and neither does an INVALID graph.
        assertTrue(graph.initBufferAllowances(world.level, id(9), null).isEmpty());
        graph.setState(PipeGraphState.INVALID);
        assertTrue(graph.initBufferAllowances(world.level, id(0), null).isEmpty());
    }

    @Test
    void committedEnergyGoesOutOfTheInAndTransferFacesOnly()
    {
        var pipe = world.pipeBlock(0);
        // West is Insert, up is Extract, down is None and north is closed; east and south stay
        // Transfer.
        pipe.setSide(Direction.WEST, PipeConnectionType.Insert);
        pipe.setSide(Direction.UP, PipeConnectionType.Extract);
        pipe.setSide(Direction.DOWN, PipeConnectionType.None);
        pipe.closed.add(Direction.NORTH);
        var transfer = world.receiver(at(1), 100);
        var insert = world.receiver(at(-1), 100);
        // Receivers above, below and north, at z -1, face the Extract, None and closed sides.
        var refused = List.of(world.receiver(new BlockPos(0, 65, 0), 100), world.receiver(new BlockPos(0, 63, 0), 100), world.receiver(new BlockPos(0, 64, -1), 100));
        world.add(0);
        var buffer = world.graph(0).getBufferAt(id(0));

        // The transaction closes without commit, so the snapshot restores Stored to 0.
        try (var transaction = Transaction.open(null)) {
            buffer.Journal.updateSnapshots(transaction);
            buffer.Stored = 500;
        }
        assertEquals(0, buffer.Stored);

        // The east Transfer receiver and the west Insert receiver each fill to 100; the Extract,
        // None and closed sides get nothing.
        world.tick(0, 500);
        assertEquals(List.of(100, 100), List.of(transfer.stored, insert.stored));
        refused.forEach(receiver -> assertEquals(0, receiver.stored));

        // Both receivers are full, so postTick leaves 500; once the east receiver is emptied, 100
        // leaves the buffer and 400 remains.
        buffer.Stored = 500;
        world.network().postTick(world.level);
        assertEquals(500, buffer.Stored);
        transfer.stored = 0;
        world.network().postTick(world.level);
        assertEquals(400, buffer.Stored);
    }

    @Test
    void energyFlowsDownstreamOnly()
    {
        world.place(0);
        // Pipe 1's Insert face gives only the edge from 1 to 2, so pipes 0 and 1 share one group
        // and pipe 2 is a second one.
        world.pipeBlock(1).setSide(Direction.EAST, PipeConnectionType.Insert);
        world.add(1);
        world.place(2);
        var upstream = world.receiver(at(-1), 1_000);
        var downstream = world.receiver(at(3), 1_000);
        world.tick(0, 0);
        var graph = world.graph(0);
        assertEquals(2, graph.getRouteContainer().getPipeGroups().vertexSet().size());
        assertEquals(graph.getBufferAt(id(0)), graph.getBufferAt(id(1)));

        // Energy in pipe 2's group reaches only the receiver at x 3, never the one at x -1.
        graph.getBufferAt(id(2)).Stored = 100;
        world.network().postTick(world.level);
        assertEquals(List.of(0, 100), List.of(upstream.stored, downstream.stored));

        // With the upstream receiver full, energy put in at pipe 0 runs down through 1 and 2, and
        // the downstream receiver reaches 200.
        upstream.stored = upstream.capacity;
        graph.getBufferAt(id(0)).Stored = 100;
        world.network().postTick(world.level);
        assertEquals(200, downstream.stored);
    }

    @Test
    void buffersAddUpWhenGraphsJoinAndStayWithTheirAnchorWhenSplit()
    {
        world.place(0);
        world.place(2);
        // Two separate graphs hold 300 and 200; pipe 1 bridges them and the merged buffer holds
        // their sum of 500.
        world.graph(0).getBufferAt(id(0)).Stored = 300;
        world.graph(2).getBufferAt(id(2)).Stored = 200;
        world.place(1);
        assertEquals(500, world.graph(1).getBufferAt(id(1)).Stored);

        for (int x = 3; x < 6; x++) world.place(x);
        // getAnchor returns a packed block position, compared with id values below.
        long anchor = world.graph(0).getBufferAt(id(0)).getAnchor();
        // The anchor is pipe 0 or 2, so the cut leaves it in the piece of pipe 0.
        PipeGraphAPI.removePipe(world.level, at(anchor == id(2) ? 3 : 2), world.attachment);
        // The piece without the anchor, pipe 5's, starts with a new buffer of 0.
        assertEquals(500, world.graph(0).getBufferAt(anchor).Stored);
        assertEquals(0, world.graph(5).getBufferAt(id(5)).Stored);
    }

    @Test
    void sumsSaturateAndConsumeDrawsOnComponentsFirst()
    {
        // On overflow the sum clamps to Long.MAX_VALUE; otherwise it is the plain sum, and a
        // negative result such as -5 + 3 = -2 passes through.
        assertEquals(Long.MAX_VALUE, BufferedPipeGraph.longSumPositive(Long.MAX_VALUE, 1));
        assertEquals(5, BufferedPipeGraph.longSumPositive(2, 3));
        assertEquals(-2, BufferedPipeGraph.longSumPositive(-5, 3));

        // The arguments are AcceptanceBuffer, Stored and Anchor, as the stream codec's toString in
        // CodecTest shows, so 50 is stored.
        var buffer = new BufferGroup<Object>(0, 50, 0);
        buffer.ComponentStored = 30;
        // The group lists itself as pathable so that consume can draw on it.
        buffer.PathableBuffers.add(buffer);
        assertEquals(80, buffer.getTotalStored());
        // consume takes the 30 in ComponentStored first, then 30 of the 50 in Stored, and records
        // 60 as DistributedThisFrame; a second request for 60 gets only the 20 left.
        assertEquals(60, buffer.consume(60));
        assertEquals(List.of(0L, 20L, 60L), List.of(buffer.ComponentStored, buffer.Stored, buffer.DistributedThisFrame));
        assertEquals(20, buffer.consume(60));
    }

    @Test
    void resourceBuffersRollBackFilterAndAmount()
    {
        // The arguments are AcceptanceBuffer 0, Filter Fluid(1), Stored 10 and Anchor 5, matching
        // the order assertResourceGroup checks in CodecTest.
        var group = new ResourceBufferGroup<Fluid, ResourceHandler<Fluid>>(0, new Fluid(1), 10, 5);
        try (var outer = Transaction.open(null)) {
            try (var inner = Transaction.open(outer)) {
                group.Journal.updateSnapshots(inner);
                group.Filter = new Fluid(2);
                group.Stored = 99;
                // The inner commit hands the changes to the outer transaction, and the outer
                // closing without commit rolls back both Filter and Stored.
                inner.commit();
            }
            assertEquals(99, group.Stored);
        }
        assertEquals(new Fluid(1), group.Filter);
        assertEquals(10, group.Stored);

        // A Buffered entry is empty when its resource is empty or its amount is 0, and the amount
        // holds values beyond the int range.
        assertTrue(new ResourceBufferGroup.Buffered<>(new Fluid(0), 5).isEmpty());
        assertTrue(new ResourceBufferGroup.Buffered<>(new Fluid(1), 0).isEmpty());
        assertFalse(new ResourceBufferGroup.Buffered<>(new Fluid(1), 5_000_000_000L).isEmpty());
        // Groups that differ in everything but the anchor are equal, and groups that differ only
        // in the anchor are not.
        assertEquals(group, new ResourceBufferGroup<>(7, new Fluid(3), 1, 5));
        assertNotEquals(group, new ResourceBufferGroup<>(0, new Fluid(1), 10, 6));
    }
}
