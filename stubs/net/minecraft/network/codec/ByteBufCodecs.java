// Stand-in for Minecraft's ByteBufCodecs (host): a long as eight bytes.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

public final class ByteBufCodecs
{
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);

    private ByteBufCodecs()
    {
    }
}
