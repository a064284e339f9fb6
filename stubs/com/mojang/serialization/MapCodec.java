// Stand-in for DataFixerUpper's MapCodec: reads and writes some named fields of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public abstract class MapCodec<A>
{
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /**
     * Adds this codec's fields, encoded, to the map in fields.
     */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, DataResult<Map<String, T>> fields);

    /**
     * Unlike DataFixerUpper's optionalFieldOf with a default, encoding here writes the field even
     * when its value equals the fallback.
     */
    static <A> MapCodec<A> field(String name, Codec<A> codec, Optional<A> fallback)
    {
        return new MapCodec<>()
        {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input)
            {
                var value = input.get(name);
                if (value == null) return fallback.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No key " + name));
                return codec.decode(ops, value).map(Pair::getFirst);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, DataResult<Map<String, T>> fields)
            {
                // Once fields holds an error, flatMap skips this field, so only the first failing
                // field is reported, while DataFixerUpper's record builder gathers the errors of
                // every field.
                return fields.flatMap(map -> codec.encodeStart(ops, input).map(value -> {
                    map.put(name, value);
                    return map;
                }));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter)
    {
        return new RecordCodecBuilder<>(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from)
    {
        var base = this;
        return new MapCodec<>()
        {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input)
            {
                return base.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, DataResult<Map<String, T>> fields)
            {
                return base.encode(from.apply(input), ops, fields);
            }
        };
    }

    public Codec<A> codec()
    {
        var fields = this;
        return new Codec<>()
        {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input)
            {
                return ops.getMap(input).flatMap(map -> fields.decode(ops, map)).map(value -> Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix)
            {
                return fields.encode(input, ops, DataResult.success(new LinkedHashMap<>())).flatMap(map -> ops.mergeToMap(prefix, map));
            }
        };
    }
}
