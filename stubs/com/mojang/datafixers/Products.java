// Stand-in for DataFixerUpper's Products: the grouped fields of a record codec, which apply joins
// into the codec of the record that a constructor builds from their values.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class Products
{
    /**
     * A field of the record that M stands for, holding a T.
     */
    public interface Field<M, T>
    {
    }

    public record P2<M, T1, T2>(Field<M, T1> t1, Field<M, T2> t2)
    {
        public <T3> P3<M, T1, T2, T3> and(Field<M, T3> t3)
        {
            return new P3<>(t1, t2, t3);
        }

        /**
         * The instance argument is ignored in this stub, which builds the record codec directly;
         * in DataFixerUpper the function is applied through that instance.
         */
        public <R> Field<M, R> apply(RecordCodecBuilder.Instance<?> instance, BiFunction<T1, T2, R> function)
        {
            return record(values -> function.apply((T1) values[0], (T2) values[1]), t1, t2);
        }
    }

    public record P3<M, T1, T2, T3>(Field<M, T1> t1, Field<M, T2> t2, Field<M, T3> t3)
    {
        /**
         * As in P2, instance is ignored here, unlike DataFixerUpper.
         */
        public <R> Field<M, R> apply(RecordCodecBuilder.Instance<?> instance, Function3<T1, T2, T3, R> function)
        {
            return record(values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2]), t1, t2, t3);
        }
    }

    public record P4<M, T1, T2, T3, T4>(Field<M, T1> t1, Field<M, T2> t2, Field<M, T3> t3, Field<M, T4> t4)
    {
        /**
         * As in P2, instance is ignored here, unlike DataFixerUpper.
         */
        public <R> Field<M, R> apply(RecordCodecBuilder.Instance<?> instance, Function4<T1, T2, T3, T4, R> function)
        {
            return record(values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3]), t1, t2, t3, t4);
        }
    }

    public record P5<M, T1, T2, T3, T4, T5>(Field<M, T1> t1, Field<M, T2> t2, Field<M, T3> t3, Field<M, T4> t4, Field<M, T5> t5)
    {
        /**
         * As in P2, instance is ignored here, unlike DataFixerUpper.
         */
        public <R> Field<M, R> apply(RecordCodecBuilder.Instance<?> instance, Function5<T1, T2, T3, T4, T5, R> function)
        {
            return record(values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4]), t1, t2, t3, t4, t5);
        }
    }

    /**
     * Decodes the fields in order and hands their values to constructor; encodes each field through
     * its getter.
     */
    private static <M, R> Field<M, R> record(Function<Object[], R> constructor, Field<M, ?>... fields)
    {
        var builders = (List<RecordCodecBuilder<Object, Object>>) (List<?>) List.of(fields);
        var codec = new MapCodec<R>()
        {
            @Override
            public <T> DataResult<R> decode(DynamicOps<T> ops, Map<String, T> input)
            {
                var values = DataResult.success(new ArrayList<>());
                for (var builder : builders) {
                    values = values.flatMap(list -> builder.codec().decode(ops, input).map(value -> {
                        list.add(value);
                        return list;
                    }));
                }
                return values.map(list -> constructor.apply(list.toArray()));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(R input, DynamicOps<T> ops, DataResult<Map<String, T>> fields)
            {
                for (var builder : builders) {
                    fields = builder.codec().encode(builder.getter().apply(input), ops, fields);
                }
                return fields;
            }
        };
        return (Field<M, R>) (Field<?, ?>) new RecordCodecBuilder<R, R>(Function.identity(), codec);
    }

    private Products()
    {
    }
}
