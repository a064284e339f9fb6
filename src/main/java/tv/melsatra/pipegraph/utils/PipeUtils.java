/*
 * Tells whether a packed chunk position is ticking with entities loaded; isBlockTicking shifts a
 * packed block's x and z to chunk coordinates, packs them, and asks isChunkTicking.
 */
package tv.melsatra.pipegraph.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class PipeUtils
{
    /**
     * Whether the chunk that holds the packed block position ticks.
     */
    public static boolean isBlockTicking(ServerLevel level, long posId)
    {
        return isChunkTicking(level, ChunkPos.pack(SectionPos.blockToSectionCoord(BlockPos.getX(posId)), SectionPos.blockToSectionCoord(BlockPos.getZ(posId))));
    }

    public static boolean isChunkTicking(ServerLevel level, long chunkPos)
    {
        return level.isPositionTickingWithEntitiesLoaded(chunkPos);
    }

    private PipeUtils()
    {
    }
}
