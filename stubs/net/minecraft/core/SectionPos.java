// Stand-in for Minecraft's SectionPos (host): a chunk section is 16 blocks wide.
package net.minecraft.core;

public final class SectionPos
{
    public static int blockToSectionCoord(int blockCoord)
    {
        return blockCoord >> 4;
    }

    private SectionPos()
    {
    }
}
