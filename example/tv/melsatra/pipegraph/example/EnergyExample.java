/*
 * Runs a small simulated server: four pipes along x at height 64 form one energy network, a
 * receiver of capacity 1000 stands at x 4, and five ticks each put 100 energy in at pipe 0. Every
 * tick keeps a fixed order: the network's preTick, the generator filling the buffers' allowances
 * inside one committed transaction, then clean and postTick. Pipe reports the energy capability
 * and starts with every face set to Transfer. Receiver keeps its stored amount in a snapshot
 * journal, so a transaction closed without commit rolls it back.
 */
package tv.melsatra.pipegraph.example;

import java.util.EnumMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import tv.melsatra.pipegraph.PipeGraphAPI;
import tv.melsatra.pipegraph.api.IPipeConnection;
import tv.melsatra.pipegraph.api.PipeConnectionType;
import tv.melsatra.pipegraph.examples.EnergyPipeGraph;
import tv.melsatra.pipegraph.graph.PipeNetwork;

/**
 * Plays the calling mod and the game: four pipes in a line carry a generator's 100 energy a tick,
 * put in at the first pipe, to a receiver beside the last one.
 */
public final class EnergyExample
{
    public static void main(String[] args)
    {
        var level = new ServerLevel();
        var networkType = EnergyPipeGraph.NetworkBuilder.build();
        // The supplier returns the same built type on each call, so every getData and addPipe call
        // refers to one attachment type.
        Supplier<AttachmentType<PipeNetwork<EnergyPipeGraph, EnergyHandler>>> attachment = () -> networkType;

        for (int x = 0; x < 4; x++) {
            var pipe = new Pipe();
            // The connection capability is set before addPipe, because the tests show addPipe
            // returns null and builds no graph where no pipe capability is present.
            level.setCapability(IPipeConnection.BLOCK, new BlockPos(x, 64, 0), context -> pipe);
            PipeGraphAPI.addPipe(level, new BlockPos(x, 64, 0), attachment);
        }
        var receiver = new Receiver(1_000);
        var receiverPos = new BlockPos(4, 64, 0);
        level.setCapability(Capabilities.Energy.BLOCK, receiverPos, side -> receiver);
        // Invalidating the position beside pipe 3 lets the network's clean pick up the receiver as
        // an external connection.
        level.invalidateCapabilities(receiverPos);

        var generatorPos = new BlockPos(0, 64, 0);
        for (int tick = 1; tick <= 5; tick++) {
            tick(level, attachment, generatorPos, 100);
            System.out.println("tick " + tick + ": the receiver holds " + receiver.stored + " of " + receiver.capacity);
        }
    }

    /**
     * One server tick of the mod: a generator at pos puts energy into the buffers its pipe's graph
     * can take, then the network hands them out.
     */
    public static void tick(ServerLevel level, Supplier<AttachmentType<PipeNetwork<EnergyPipeGraph, EnergyHandler>>> attachment, BlockPos pos, long energy)
    {
        // preTick runs before energy is offered; the tests show it rebuilds INVALID graphs to
        // READY and drops graphs marked REMOVE.
        var network = level.getData(attachment);
        network.preTick(level);
        // getGraph gives null where no pipe stands, and then the tick skips the input but still
        // runs clean and postTick.
        var graph = PipeGraphAPI.getGraph(level, pos, attachment);
        if (graph != null) {
            // A null parent opens a root transaction, the same value TransactionUtils.ROOT holds.
            try (var transaction = Transaction.open(null)) {
                // The returned buffers carry an AcceptanceBuffer for this tick; the tests show the
                // result is empty for a position outside the graph or for an INVALID graph.
                for (var buffer : graph.initBufferAllowances(level, pos.asLong(), transaction)) {
                    // Each buffer takes at most what is left: with 100 energy and a buffer that
                    // accepts 60, it stores 60 and the next buffer is offered 40.
                    long amount = Math.min(energy, buffer.AcceptanceBuffer);
                    // The snapshot must come before Stored changes; the tests show that Stored set
                    // to 500 in a transaction closed without commit is back at 0 afterwards.
                    buffer.Journal.updateSnapshots(transaction);
                    buffer.Stored += amount;
                    energy -= amount;
                }
                // Without this commit, closing the transaction would revert every Stored change
                // made in the loop.
                transaction.commit();
            }
        }
        // clean runs after the input, and postTick then hands the stored energy out to receivers.
        network.clean(level);
        network.postTick(level);
    }

    /**
     * A pipe block's connection, Transfer on every face until set otherwise.
     */
    public static class Pipe implements IPipeConnection
    {
        /**
         * Filled for all six directions in the constructor, so getLogic never returns null for a
         * Direction.
         */
        private final EnumMap<Direction, PipeConnectionType> sides = new EnumMap<>(Direction.class);

        public Pipe()
        {
            for (var dir : Direction.values()) {
                sides.put(dir, PipeConnectionType.Transfer);
            }
        }

        @Override
        public BlockCapability<?, Direction> cap()
        {
            return Capabilities.Energy.BLOCK;
        }

        @Override
        public boolean canConnect(Direction dir)
        {
            // Only None refuses a connection; Insert and Extract still connect, but give an edge
            // in one direction only.
            return sides.get(dir) != PipeConnectionType.None;
        }

        @Override
        public PipeConnectionType getLogic(Direction dir)
        {
            return sides.get(dir);
        }

        @Override
        public void setSide(Direction dir, PipeConnectionType type)
        {
            sides.put(dir, type);
        }

        @Override
        public long weight()
        {
            return WeightUnit;
        }
    }

    /**
     * A machine that takes energy until it holds its capacity.
     */
    public static class Receiver extends SnapshotJournal<Integer> implements EnergyHandler
    {
        public final int capacity;
        public int stored;

        public Receiver(int capacity)
        {
            this.capacity = capacity;
        }

        @Override
        public int insert(int amount, TransactionContext transaction)
        {
            // Takes only the free space: with capacity 1000 and 950 stored, an offer of 100 yields
            // 50, and a full receiver yields 0.
            int taken = Math.min(amount, capacity - stored);
            // The snapshot is taken before stored changes, so an aborted transaction restores the
            // old amount.
            updateSnapshots(transaction);
            stored += taken;
            return taken;
        }

        @Override
        protected Integer createSnapshot()
        {
            // The snapshot is the whole state, the stored count boxed as an Integer.
            return stored;
        }

        @Override
        protected void revertToSnapshot(Integer snapshot)
        {
            stored = snapshot;
        }
    }
}
