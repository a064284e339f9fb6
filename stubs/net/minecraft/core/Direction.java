// Stand-in for Minecraft's Direction (host): the six faces of a block, each with its unit step.
package net.minecraft.core;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

import org.jspecify.annotations.Nullable;

public enum Direction implements StringRepresentable
{
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    public static final StringRepresentableCodec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);

    final int stepX;
    final int stepY;
    final int stepZ;

    Direction(int stepX, int stepY, int stepZ)
    {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /**
     * Opposite faces are declared in pairs, so flipping the lowest bit of the ordinal gives them.
     */
    public Direction getOpposite()
    {
        return values()[ordinal() ^ 1];
    }

    @Override
    public String getSerializedName()
    {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The direction whose step points most along (x, y, z), or fallback when none points along it.
     */
    public static @Nullable Direction getNearest(int x, int y, int z, @Nullable Direction fallback)
    {
        var nearest = fallback;
        long best = 0;
        for (var direction : values()) {
            long dot = (long) x * direction.stepX + (long) y * direction.stepY + (long) z * direction.stepZ;
            if (dot > best) {
                best = dot;
                nearest = direction;
            }
        }
        return nearest;
    }
}
