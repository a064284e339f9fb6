// Stand-in for NeoForge's NeoForgeStreamCodecs (host): an enum constant is sent as its ordinal.
package net.neoforged.neoforge.network.codec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class NeoForgeStreamCodecs
{
    public static <E extends Enum<E>> StreamCodec<FriendlyByteBuf, E> enumCodec(Class<E> enumClass)
    {
        return StreamCodec.of((buffer, value) -> buffer.writeInt(value.ordinal()), buffer -> enumClass.getEnumConstants()[buffer.readInt()]);
    }

    private NeoForgeStreamCodecs()
    {
    }
}
