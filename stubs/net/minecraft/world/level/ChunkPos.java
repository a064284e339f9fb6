// Stand-in for Minecraft's ChunkPos (host): a chunk's x and z, packed into one long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public record ChunkPos(int x, int z)
{
    public static long pack(int x, int z)
    {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static long pack(BlockPos pos)
    {
        return containing(pos).pack();
    }

    public static ChunkPos containing(BlockPos pos)
    {
        return new ChunkPos(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public long pack()
    {
        return pack(x, z);
    }
}
