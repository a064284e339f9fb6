// Stand-in for Minecraft's BlockPos (host): a block position, packed into one long with x in the top
// 26 bits, z in the next 26 and y in the low 12.
package net.minecraft.core;

/**
 * Unlike Minecraft's BlockPos, which gets equals and hashCode by coordinates from Vec3i, this stub
 * keeps Object's, so two instances at the same coordinates are not equal.
 */
public class BlockPos
{
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos of(long packed)
    {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public static int getX(long packed)
    {
        return (int) (packed >> 38);
    }

    public static int getY(long packed)
    {
        return (int) (packed << 52 >> 52);
    }

    public static int getZ(long packed)
    {
        return (int) (packed << 26 >> 38);
    }

    public long asLong()
    {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public int getX()
    {
        return x;
    }

    public int getZ()
    {
        return z;
    }

    public BlockPos relative(Direction direction)
    {
        return new BlockPos(x + direction.stepX, y + direction.stepY, z + direction.stepZ);
    }

    public String toShortString()
    {
        return x + ", " + y + ", " + z;
    }

    public static class MutableBlockPos extends BlockPos
    {
        public MutableBlockPos()
        {
            super(0, 0, 0);
        }

        public MutableBlockPos set(long packed)
        {
            x = getX(packed);
            y = getY(packed);
            z = getZ(packed);
            return this;
        }

        public MutableBlockPos move(Direction direction)
        {
            x += direction.stepX;
            y += direction.stepY;
            z += direction.stepZ;
            return this;
        }
    }
}
