// Stand-in for Minecraft's StringRepresentable (host): a constant saved by its serialized name.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public interface StringRepresentable
{
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> StringRepresentableCodec<E> fromEnum(Supplier<E[]> values)
    {
        return new StringRepresentableCodec<>(values.get());
    }

    final class StringRepresentableCodec<E extends Enum<E> & StringRepresentable> implements Codec<E>
    {
        private final Map<String, E> byName = new HashMap<>();

        private StringRepresentableCodec(E[] values)
        {
            for (var value : values) {
                byName.put(value.getSerializedName(), value);
            }
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input)
        {
            return ops.getStringValue(input).flatMap(name -> {
                var value = byName.get(name);
                return value == null ? DataResult.error(() -> "Unknown name: " + name) : DataResult.success(Pair.of(value, ops.empty()));
            });
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix)
        {
            // Always writes the serialized name, unlike Minecraft's enum codec, which writes the
            // ordinal instead when the ops are compressed.
            return DataResult.success(ops.createString(input.getSerializedName()));
        }
    }
}
