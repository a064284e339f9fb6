// Stand-in for Minecraft's UUIDUtil (host): a UUID is saved as its text form.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.UUID;

public final class UUIDUtil
{
    /**
     * Reads and writes the UUID as its text, unlike Minecraft's UUIDUtil.CODEC, which stores it as
     * an array of four ints.
     */
    public static final Codec<UUID> CODEC = new Codec<>()
    {
        @Override
        public <T> DataResult<Pair<UUID, T>> decode(DynamicOps<T> ops, T input)
        {
            return ops.getStringValue(input).flatMap(text -> {
                try {
                    return DataResult.success(Pair.of(UUID.fromString(text), ops.empty()));
                } catch (IllegalArgumentException e) {
                    return DataResult.error(() -> "Not a UUID: " + text);
                }
            });
        }

        @Override
        public <T> DataResult<T> encode(UUID input, DynamicOps<T> ops, T prefix)
        {
            return DataResult.success(ops.createString(input.toString()));
        }
    };

    private UUIDUtil()
    {
    }
}
