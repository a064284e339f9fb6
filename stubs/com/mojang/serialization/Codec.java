// Stand-in for DataFixerUpper's Codec: turns a value into a serialized form T through DynamicOps,
// and back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public interface Codec<A>
{
    Codec<Long> LONG = new Codec<>()
    {
        @Override
        public <T> DataResult<Pair<Long, T>> decode(DynamicOps<T> ops, T input)
        {
            return ops.getLongValue(input).map(value -> Pair.of(value, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Long input, DynamicOps<T> ops, T prefix)
        {
            // The prefix is ignored in this stub, while DataFixerUpper's primitive codecs merge
            // the written value into prefix.
            return DataResult.success(ops.createLong(input));
        }
    };

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input)
    {
        return encode(input, ops, ops.empty());
    }

    /**
     * Keeps every element that decoded, fully or in part. The errors of the others come back beside
     * that partial list.
     */
    default Codec<List<A>> listOf()
    {
        var element = this;
        return new Codec<>()
        {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input)
            {
                return ops.getList(input).flatMap(items -> {
                    List<A> values = new ArrayList<>();
                    var errors = new ArrayList<String>();
                    items.accept(item -> {
                        var result = element.decode(ops, item);
                        result.resultOrPartial().ifPresent(pair -> values.add(pair.getFirst()));
                        result.error().ifPresent(errors::add);
                    });
                    var decoded = Pair.of(values, ops.empty());
                    return errors.isEmpty() ? DataResult.success(decoded) : DataResult.error(() -> String.join("; ", errors), decoded);
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix)
            {
                var builder = ops.listBuilder();
                input.forEach(value -> builder.add(element.encodeStart(ops, value)));
                return builder.build(prefix);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from)
    {
        var base = this;
        return new Codec<>()
        {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input)
            {
                return base.decode(ops, input).map(pair -> Pair.of(to.apply(pair.getFirst()), pair.getSecond()));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix)
            {
                return base.encode(from.apply(input), ops, prefix);
            }
        };
    }

    /**
     * A decode that failed in part reports its error to onError and succeeds with the part that
     * decoded.
     */
    default Codec<A> promotePartial(Consumer<String> onError)
    {
        var base = this;
        return new Codec<>()
        {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input)
            {
                var result = base.decode(ops, input);
                result.error().ifPresent(onError);
                return result.resultOrPartial().map(DataResult::success).orElse(result);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix)
            {
                return base.encode(input, ops, prefix);
            }
        };
    }

    default MapCodec<A> fieldOf(String name)
    {
        return MapCodec.field(name, this, Optional.empty());
    }

    /**
     * A missing field decodes as defaultValue.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue)
    {
        // This stub always writes the field on encode, while DataFixerUpper leaves it out when the
        // value equals defaultValue.
        return MapCodec.field(name, this, Optional.of(defaultValue));
    }
}
