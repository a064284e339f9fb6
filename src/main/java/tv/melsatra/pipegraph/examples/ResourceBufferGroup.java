/*
 * Holds one buffer for a single resource kind, keyed by a packed position (Anchor), with a Codec
 * for saved data and a StreamCodec for the network. Both codecs read and write AcceptanceBuffer,
 * Filter, Stored and Anchor in that order, and both rebuild the object through the four-argument
 * constructor. The journal, graph, flag and sets declared below those fields are in neither codec,
 * and copy() does not carry them either. Equality and hash use only Anchor, so sets such as
 * PathableBuffers treat two groups at the same anchor as one entry whatever they hold.
 * GroupJournal snapshots Filter and Stored so that a transaction can roll them back.
 */
package tv.melsatra.pipegraph.examples;

import com.google.common.primitives.Ints;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;

import org.jgrapht.Graph;
import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.api.EdgeData;

public final class ResourceBufferGroup<TResource extends Resource, THandler extends ResourceHandler<TResource>> {
    public long AcceptanceBuffer;
    public TResource Filter;
    public long Stored;
    public long Anchor;

    /**
     * Builds groups whose handler type is fixed to ResourceHandler<T>; the fields are saved under
     * "buffer", "filter", "stored" and "anchor", and decoding passes them to the constructor in
     * that order.
     */
    public static <T extends Resource> Codec<ResourceBufferGroup<T, ResourceHandler<T>>> codec(Codec<T> resourceCodec) {
        return RecordCodecBuilder.create(builder -> builder.group(
            Codec.LONG.fieldOf("buffer").forGetter(ResourceBufferGroup::getAcceptanceBuffer),
            resourceCodec.fieldOf("filter").forGetter(s -> s.Filter),
            Codec.LONG.fieldOf("stored").forGetter(ResourceBufferGroup::getStored),
            Codec.LONG.fieldOf("anchor").forGetter(ResourceBufferGroup::getAnchor)
        ).apply(builder, ResourceBufferGroup::new));
    }

    /**
     * Writes three longs and the resource in the order buffer, filter, stored, anchor, and reads
     * them back in that same order into the constructor, so both sides must agree on this order.
     */
    public static <T extends Resource> StreamCodec<RegistryFriendlyByteBuf, ResourceBufferGroup<T, ResourceHandler<T>>> streamCodec(StreamCodec<RegistryFriendlyByteBuf, T> resourceStreamCodec) {
        return StreamCodec.composite(
                ByteBufCodecs.LONG, ResourceBufferGroup::getAcceptanceBuffer,
                resourceStreamCodec, s -> s.Filter,
                ByteBufCodecs.LONG, ResourceBufferGroup::getStored,
                ByteBufCodecs.LONG, ResourceBufferGroup::getAnchor,
                ResourceBufferGroup::new
        );
    }

    /**
     * Only the four persistent values are set here; the journal and runtime caches start fresh for
     * every instance, including decoded ones.
     */
    public ResourceBufferGroup(long acceptanceBuffer, TResource filter, long stored, long anchor) {
        this.AcceptanceBuffer = acceptanceBuffer;
        this.Filter = filter;
        this.Stored = stored;
        this.setAnchor(anchor);
    }

    /**
     * The copy shares the same Filter reference and equals this group, since Anchor is the same,
     * but it gets an empty journal and empty caches and IsInitialized starts false.
     */
    public ResourceBufferGroup<TResource, THandler> copy() {
        return new ResourceBufferGroup<>(this.AcceptanceBuffer, this.Filter, this.Stored, this.getAnchor());
    }

    public long getAnchor() {
        return this.Anchor;
    }

    public long getStored() {
        return this.Stored;
    }

    public long getAcceptanceBuffer() {
        return this.AcceptanceBuffer;
    }

    public void setAnchor(long anchor) {
        this.Anchor = anchor;
    }

    // Journal
    public GroupJournal Journal = new GroupJournal();

    // Runtime Cache
    public transient @Nullable Graph<Long, EdgeData> Group;
    public transient boolean IsInitialized = false;
    /**
     * Other groups reachable from this one; membership is decided by Anchor alone through equals
     * and hashCode.
     */
    public transient ObjectArraySet<ResourceBufferGroup<TResource, THandler>> PathableBuffers = new ObjectArraySet<>();
    /**
     * Elements may be null, and an ArraySet holds at most one null entry.
     */
    public transient ObjectArraySet<@Nullable BlockCapabilityCache<THandler, Direction>> CacheFrame = new ObjectArraySet<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResourceBufferGroup<?, ?> that = (ResourceBufferGroup<?, ?>) o;
        // Filter, Stored and AcceptanceBuffer are ignored, so a group keeps the same identity
        // while its contents change.
        return this.Anchor == that.Anchor;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.Anchor);
    }

    @Override
    public String toString() {
        // Anchor is decoded with BlockPos.of, so it is read as a packed block position.
        return "AcceptanceBuffer=%d, Stored=[%s%d], Anchor=[%s]".formatted(
                AcceptanceBuffer,
                Filter,
                Stored,
                BlockPos.of(Anchor).toShortString()
        );
    }

    public record Buffered<T extends Resource>(T resource, long amount) {
        public boolean isEmpty() {
            // saturatedCast clamps the long into int range, so 5_000_000_000 becomes
            // Integer.MAX_VALUE instead of wrapping to some other int.
            return ResourceHandlerUtil.isEmpty(this.resource(), Ints.saturatedCast(this.amount));
        }

        @Override
        public String toString() {
            return this.resource + " x " + this.amount;
        }
    }

    /**
     * An inner class, so each journal reads and restores the fields of the group that created it.
     */
    public class GroupJournal extends SnapshotJournal<Buffered<TResource>> {
        @Override
        protected Buffered<TResource> createSnapshot() {
            // Only Filter and Stored are captured; AcceptanceBuffer and Anchor are not restored on
            // revert.
            return new Buffered<>(ResourceBufferGroup.this.Filter, ResourceBufferGroup.this.Stored);
        }

        @Override
        protected void revertToSnapshot(Buffered<TResource> snapshot) {
            ResourceBufferGroup.this.Filter = snapshot.resource;
            ResourceBufferGroup.this.Stored = snapshot.amount;
        }
    }
}
