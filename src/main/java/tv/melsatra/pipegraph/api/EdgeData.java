/*
 * Mutable record of one weighted edge between two pipe positions, which are stored as packed
 * BlockPos longs, with a connection type at each end. The endpoints are fixed once built, while
 * the connection types and the weight can be changed in place, so every holder of the same
 * instance sees those updates. CODEC and STREAM_CODEC give the disk and network forms.
 */
package tv.melsatra.pipegraph.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class EdgeData
{
    private final long src;
    private final long dst;
    private PipeConnectionType srcConnectionType;
    private PipeConnectionType dstConnectionType;
    private long weight;

    /**
     * On disk, a missing src_type or dst_type falls back to Transfer, so data without them still
     * decodes; src, dst and weight are required.
     */
    public static final Codec<EdgeData> CODEC = RecordCodecBuilder.create(
            builder -> builder.group(
                    Codec.LONG.fieldOf("src").forGetter(EdgeData::src),
                    Codec.LONG.fieldOf("dst").forGetter(EdgeData::dst),
                    PipeConnectionType.CODEC.optionalFieldOf("src_type", PipeConnectionType.Transfer).forGetter(EdgeData::srcConnectionType),
                    PipeConnectionType.CODEC.optionalFieldOf("dst_type", PipeConnectionType.Transfer).forGetter(EdgeData::dstConnectionType),
                    Codec.LONG.fieldOf("weight").forGetter(EdgeData::weight)
            ).apply(builder, EdgeData::new)
    );

    /**
     * The network form writes all five fields in this fixed order with no defaults, so both sides
     * must agree on the order.
     */
    public static final StreamCodec<FriendlyByteBuf, EdgeData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.LONG, EdgeData::src,
            ByteBufCodecs.LONG, EdgeData::dst,
            PipeConnectionType.STREAM_CODEC, EdgeData::srcConnectionType,
            PipeConnectionType.STREAM_CODEC, EdgeData::dstConnectionType,
            ByteBufCodecs.LONG, EdgeData::weight,
            EdgeData::new
    );

    public EdgeData(long src, long dst, PipeConnectionType srcConnectionType, PipeConnectionType dstConnectionType, long weight)
    {
        this.src = src;
        this.dst = dst;
        this.srcConnectionType = srcConnectionType;
        this.dstConnectionType = dstConnectionType;
        this.weight = weight;
    }

    @Override
    public String toString()
    {
        // For example, an edge from 0,64,0 to 1,64,0 with weight 1000 and Transfer at both ends
        // renders as "[0, 64, 0] (transfer) --[1000]-- [1, 64, 0] (transfer)".
        return "[%s] (%s) --[%d]-- [%s] (%s)".formatted(
                BlockPos.of(src).toShortString(),
                srcConnectionType.getSerializedName(),
                weight,
                BlockPos.of(dst).toShortString(),
                dstConnectionType.getSerializedName()
        );
    }

    public long src() {return src;}

    public long dst() {return dst;}

    public void setSrcConnectionType(PipeConnectionType type)
    {
        srcConnectionType = type;
    }

    public void setDstConnectionType(PipeConnectionType type)
    {
        dstConnectionType = type;
    }

    public PipeConnectionType srcConnectionType() {return srcConnectionType;}

    public PipeConnectionType dstConnectionType() {return dstConnectionType;}

    public void setWeight(long weight)
    {
        this.weight = weight;
    }

    public long weight() {return weight;}
}
