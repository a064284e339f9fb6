// Stand-in for Minecraft's ServerLevel (host): answers capabilities from the providers put at each
// position, tells the capability caches there when a position is invalidated, and knows which chunks
// tick.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level
{
    private final Map<BlockCapability<?, ?>, Long2ObjectOpenHashMap<Function<?, ?>>> providers = new HashMap<>();
    private final Long2ObjectOpenHashMap<List<BooleanSupplier>> invalidationListeners = new Long2ObjectOpenHashMap<>();
    private final LongOpenHashSet chunksNotTicking = new LongOpenHashSet();

    @SuppressWarnings("unchecked")
    public <T, C> @Nullable T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context)
    {
        var atPositions = providers.get(capability);
        var provider = atPositions == null ? null : (Function<C, T>) atPositions.get(pos.asLong());
        return provider == null ? null : provider.apply(context);
    }

    public <T> @Nullable T getCapability(BlockCapability<T, Void> capability, BlockPos pos)
    {
        return getCapability(capability, pos, null);
    }

    public boolean isPositionTickingWithEntitiesLoaded(long chunkPos)
    {
        return !chunksNotTicking.contains(chunkPos);
    }

    /**
     * Puts the provider of a capability at pos, or takes it away when provider is null.
     */
    public <T, C> void setCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable Function<C, @Nullable T> provider)
    {
        var atPositions = providers.computeIfAbsent(capability, key -> new Long2ObjectOpenHashMap<>());
        if (provider == null) atPositions.remove(pos.asLong());
        else atPositions.put(pos.asLong(), provider);
    }

    public void setChunkTicking(long chunkPos, boolean ticking)
    {
        if (ticking) chunksNotTicking.remove(chunkPos);
        else chunksNotTicking.add(chunkPos);
    }

    /**
     * The listener answers whether it is still wanted; those that are not are dropped at the next
     * invalidation.
     */
    public void addInvalidationListener(BlockPos pos, BooleanSupplier listener)
    {
        invalidationListeners.computeIfAbsent(pos.asLong(), key -> new ArrayList<>()).add(listener);
    }

    public void invalidateCapabilities(BlockPos pos)
    {
        var listeners = invalidationListeners.remove(pos.asLong());
        if (listeners == null) return;
        listeners.removeIf(listener -> !listener.getAsBoolean());
        invalidationListeners.computeIfAbsent(pos.asLong(), key -> new ArrayList<>()).addAll(listeners);
    }
}
