/*
 * Holds a buffered amount for one group of pipe positions, identified by an anchor position that
 * alone decides equality and hashing. The codecs persist only the acceptance buffer, the stored
 * amount and the anchor. The transient fields hold per-run state, such as the graph section,
 * capability caches and components, and must be rebuilt after loading. Stored and AcceptanceBuffer
 * each have a SnapshotJournal, so a NeoForge transaction can roll them back. consume draws first
 * from the component-held amount, then from Stored, and adds what it drew to DistributedThisFrame
 * on each pathable buffer.
 */
package tv.melsatra.pipegraph.examples;

import com.google.common.primitives.Ints;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;

import org.jgrapht.Graph;
import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.api.EdgeData;
import tv.melsatra.pipegraph.api.IPipeComponent;

public final class BufferGroup<TCap>
{
    /**
     * Returns a new codec on each call so that each caller binds its own generic type. The field
     * order matches the constructor arguments: buffer, stored, anchor.
     */
    public static <T> Codec<BufferGroup<T>> codec()
    {
        return RecordCodecBuilder.create(builder -> builder.group(
                Codec.LONG.fieldOf("buffer").forGetter(BufferGroup::getAcceptanceBuffer),
                Codec.LONG.fieldOf("stored").forGetter(BufferGroup::getStored),
                Codec.LONG.fieldOf("anchor").forGetter(BufferGroup::getAnchor)
        ).apply(builder, BufferGroup::new));
    }

    public static <T> StreamCodec<ByteBuf, BufferGroup<T>> streamCodec()
    {
        return StreamCodec.composite(
                ByteBufCodecs.LONG, BufferGroup::getAcceptanceBuffer,
                ByteBufCodecs.LONG, BufferGroup::getStored,
                ByteBufCodecs.LONG, BufferGroup::getAnchor,
                BufferGroup::new
        );
    }

    public long AcceptanceBuffer;
    /**
     * Neither codec writes this, so it is zero after decoding until something refills it.
     */
    public transient long ComponentStored;
    public long Stored;
    public transient long DistributedThisFrame;

    public long Anchor;

    /**
     * The lambdas read and write this object's field, so a journal snapshot records Stored and a
     * rollback writes the saved value back.
     */
    public LongJournal Journal = new LongJournal(() -> Stored, value -> Stored = value);
    public LongJournal AcceptanceJournal = new LongJournal(() -> AcceptanceBuffer, value -> AcceptanceBuffer = value);

    public transient @Nullable Graph<Long, EdgeData> Group;
    public transient boolean IsInitialized = false;
    public transient ObjectArraySet<BufferGroup<TCap>> PathableBuffers = new ObjectArraySet<>();
    public transient ObjectArraySet<BlockCapabilityCache<TCap, Direction>> CacheFrame = new ObjectArraySet<>();
    public transient ObjectArraySet<BlockCapabilityCache<IPipeComponent, @Nullable Void>> PipeComponents = new ObjectArraySet<>();

    public BufferGroup(long acceptanceBuffer, long stored, long anchor)
    {
        AcceptanceBuffer = acceptanceBuffer;
        Stored = stored;
        this.setAnchor(anchor);
    }

    /**
     * The copy carries only the persisted fields, and its transient sets, graph and journals start
     * fresh. It equals the original because it shares the anchor.
     */
    public BufferGroup<TCap> copy()
    {
        return new BufferGroup<TCap>(AcceptanceBuffer, Stored, getAnchor());
    }

    public long getAnchor()
    {
        return Anchor;
    }

    public long getTotalStored()
    {
        return BufferedPipeGraph.longSumPositive(Stored, ComponentStored);
    }

    public long getStored()
    {
        return Stored;
    }

    /**
     * Example: with ComponentStored 30, Stored 50 and an amount of 60, 30 comes from components
     * and then min(50, 30) = 30 from Stored. That leaves 0 and 20 and returns 60. Any shortfall
     * just lowers the result, and saturatedCast caps each part at Integer.MAX_VALUE.
     */
    public int consume(int amount)
    {
        final var componentHandled = Ints.saturatedCast(Math.min(ComponentStored, amount));
        ComponentStored -= componentHandled;
        final var storedHandled = Ints.saturatedCast(Math.min(Stored, amount - componentHandled));
        Stored -= storedHandled;
        final var result = componentHandled + storedHandled;
        for (final var pathableBuffer : PathableBuffers)
        {
            pathableBuffer.DistributedThisFrame += result;
        }
        return result;
    }

    public long getComponentStored()
    {
        return ComponentStored;
    }

    public long getAcceptanceBuffer()
    {
        return AcceptanceBuffer;
    }

    public void setAnchor(long anchor)
    {
        Anchor = anchor;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BufferGroup<?> that = (BufferGroup<?>) o;
        // Only the anchor counts, so two groups with the same anchor collide in sets such as
        // PathableBuffers even when their amounts differ.
        return Anchor == that.Anchor;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(Anchor);
    }

    @Override
    public String toString()
    {
        return "AcceptanceBuffer=%d, Stored=%d, Anchor=[%s]".formatted(
                AcceptanceBuffer, Stored,
                BlockPos.of(Anchor).toShortString()
        );
    }

    /**
     * Adapts a long field to SnapshotJournal through a getter and setter pair, boxing each
     * snapshot as a Long.
     */
    public static class LongJournal extends SnapshotJournal<Long>
    {
        private final LongSupplier snapshotTaker;
        private final LongConsumer revert;

        public LongJournal(LongSupplier snapshotTaker, LongConsumer revert)
        {
            this.snapshotTaker = snapshotTaker;
            this.revert = revert;
        }

        @Override
        protected Long createSnapshot()
        {
            return snapshotTaker.getAsLong();
        }

        @Override
        protected void revertToSnapshot(Long snapshot)
        {
            revert.accept(snapshot);
        }
    }
}
