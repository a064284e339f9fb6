// Stand-in for DataFixerUpper's RecordCodecBuilder: one field of a record codec, with the getter that
// reads it from the record; Instance groups fields, and their apply builds the record's codec.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

public record RecordCodecBuilder<O, F>(Function<O, F> getter, MapCodec<F> codec) implements Products.Field<RecordCodecBuilder.Mu<O>, F>
{
    public static <O> Codec<O> create(Function<Instance<O>, ? extends Products.Field<Mu<O>, O>> builder)
    {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends Products.Field<Mu<O>, O>> builder)
    {
        return ((RecordCodecBuilder<?, O>) builder.apply(new Instance<>())).codec();
    }

    public static final class Mu<O>
    {
        private Mu()
        {
        }
    }

    /**
     * DataFixerUpper's Instance groups up to sixteen fields and has point and more; in this stub
     * group takes only two to five.
     */
    public static final class Instance<O>
    {
        private Instance()
        {
        }

        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2)
        {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3)
        {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4> Products.P4<Mu<O>, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4)
        {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5)
        {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }
    }
}
