/*
 * Static entry points that reach a per-level PipeNetwork through a NeoForge data attachment and
 * hand lookup, insertion and removal of pipe positions to it. Insertion and removal accept any
 * Level but throw unless it is a ServerLevel, so callers must run them on the server side.
 */
package tv.melsatra.pipegraph;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import tv.melsatra.pipegraph.graph.PipeGraph;
import tv.melsatra.pipegraph.graph.PipeNetwork;

public final class PipeGraphAPI
{
    /**
     * Shared copy of Direction.values(), since each values() call allocates a new array. Loops
     * over all six sides can reuse it, but nobody may write into it because every user sees the
     * same array.
     */
    public static final Direction[] DirectionCache = Direction.values();

    public static String MOD_ID = "pipe_graph";
    public static final Logger LOGGER = LogUtils.getLogger();

    public static <TGraph extends PipeGraph<TCap, TGraph>, TCap> @Nullable
    TGraph getGraph(ServerLevel level, BlockPos pos, Supplier<AttachmentType<PipeNetwork<TGraph, TCap>>> attachment)
    {
        // The return is marked Nullable, so callers must handle a position that no graph holds.
        return level.getData(attachment).getPipeGraph(pos);
    }

    public static <TGraph extends PipeGraph<TCap, TGraph>, TCap> @Nullable
    TGraph addPipe(Level level, BlockPos pos, Supplier<AttachmentType<PipeNetwork<TGraph, TCap>>> attachment)
    {
        if (level instanceof ServerLevel serverLevel) {
            return level.getData(attachment).addPipe(serverLevel, pos);
        }
        throw new IllegalArgumentException("level must be a ServerLevel");
    }

    public static <TGraph extends PipeGraph<TCap, TGraph>, TCap> void removePipe(
            Level level, BlockPos pos, Supplier<AttachmentType<PipeNetwork<TGraph, TCap>>> attachment
    ) {
        if (level instanceof ServerLevel serverLevel) {
            // The position is passed packed into a long with BlockPos.asLong, unlike addPipe,
            // which takes the BlockPos itself.
            level.getData(attachment).removePipe(serverLevel, pos.asLong());
        } else {
            throw new IllegalStateException("level is not ServerLevel");
        }
    }

    private PipeGraphAPI()
    {
    }

}
