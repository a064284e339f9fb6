// Stand-in for NeoForge's BlockCapabilityCache (host): keeps the capability found at a position and
// asks again after the level invalidates that position, telling the listener while isValid holds.
package net.neoforged.neoforge.capabilities;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

public final class BlockCapabilityCache<T, C>
{
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private @Nullable T cached;
    private boolean fresh;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context)
    {
        this.capability = capability;
        this.level = level;
        this.pos = pos;
        this.context = context;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context, BooleanSupplier isValid, Runnable invalidationListener)
    {
        var cache = new BlockCapabilityCache<>(capability, level, pos, context);
        level.addInvalidationListener(pos, () -> {
            if (!isValid.getAsBoolean()) return false;
            cache.fresh = false;
            invalidationListener.run();
            return true;
        });
        return cache;
    }

    public @Nullable T getCapability()
    {
        // Asks the level even when pos is not loaded, unlike NeoForge's cache, which keeps null
        // for an unloaded position.
        if (!fresh) {
            cached = level.getCapability(capability, pos, context);
            fresh = true;
        }
        return cached;
    }

    public BlockPos pos()
    {
        return pos;
    }

    public C context()
    {
        return context;
    }
}
