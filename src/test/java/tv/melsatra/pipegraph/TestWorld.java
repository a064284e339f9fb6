package tv.melsatra.pipegraph;

import com.mojang.serialization.Codec;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.resource.Resource;

import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.api.IPipeConnection;
import tv.melsatra.pipegraph.api.PipeConnectionType;
import tv.melsatra.pipegraph.example.EnergyExample;
import tv.melsatra.pipegraph.examples.EnergyPipeGraph;
import tv.melsatra.pipegraph.graph.PipeNetwork;

/**
 * A level with the energy network attached, as the calling mod registers it, and the blocks the tests
 * put in it, all in one row along x.
 */
public final class TestWorld
{
    public final ServerLevel level = new ServerLevel();
    private final AttachmentType<PipeNetwork<EnergyPipeGraph, EnergyHandler>> type = EnergyPipeGraph.NetworkBuilder.build();
    public final Supplier<AttachmentType<PipeNetwork<EnergyPipeGraph, EnergyHandler>>> attachment = () -> type;

    public static BlockPos at(int x)
    {
        return new BlockPos(x, 64, 0);
    }

    public static long id(int x)
    {
        return at(x).asLong();
    }

    public PipeNetwork<EnergyPipeGraph, EnergyHandler> network()
    {
        return level.getData(attachment);
    }

    /**
     * Puts a pipe block at x, every face Transfer, without placing it in the network.
     */
    public Pipe pipeBlock(int x)
    {
        var pipe = new Pipe();
        level.setCapability(IPipeConnection.BLOCK, at(x), context -> pipe);
        return pipe;
    }

    public @Nullable EnergyPipeGraph add(int x)
    {
        return PipeGraphAPI.addPipe(level, at(x), attachment);
    }

    public Pipe place(int x)
    {
        var pipe = pipeBlock(x);
        add(x);
        return pipe;
    }

    public @Nullable EnergyPipeGraph graph(int x)
    {
        return PipeGraphAPI.getGraph(level, at(x), attachment);
    }

    public EnergyExample.Receiver receiver(BlockPos pos, int capacity)
    {
        var receiver = new EnergyExample.Receiver(capacity);
        level.setCapability(Capabilities.Energy.BLOCK, pos, side -> receiver);
        level.invalidateCapabilities(pos);
        return receiver;
    }

    /**
     * Pipes 0 and 1, and beside pipe 1 a receiver of 1000, which the network finds in the first tick.
     */
    public EnergyExample.Receiver pipesAndReceiver()
    {
        place(0);
        place(1);
        var receiver = receiver(at(2), 1_000);
        tick(0, 0);
        return receiver;
    }

    /**
     * Sets a face of the pipe at x and tells the level, as the pipe's block does.
     */
    public void setSide(Pipe pipe, int x, Direction dir, PipeConnectionType type)
    {
        pipe.setSide(dir, type);
        level.invalidateCapabilities(at(x));
    }

    public void tick(int x, long energy)
    {
        EnergyExample.tick(level, attachment, at(x), energy);
    }

    /**
     * A resource told apart by its id; id 0 is empty.
     */
    public record Fluid(long id) implements Resource
    {
        public static final Codec<Fluid> CODEC = Codec.LONG.xmap(Fluid::new, Fluid::id);
        public static final StreamCodec<RegistryFriendlyByteBuf, Fluid> STREAM_CODEC = StreamCodec.of((buffer, fluid) -> buffer.writeLong(fluid.id), buffer -> new Fluid(buffer.readLong()));

        @Override
        public boolean isEmpty()
        {
            return id == 0;
        }
    }

    public static class Pipe extends EnergyExample.Pipe
    {
        public final Set<Direction> closed = EnumSet.noneOf(Direction.class);

        @Override
        public boolean isClosed(Direction dir)
        {
            return closed.contains(dir);
        }
    }
}
