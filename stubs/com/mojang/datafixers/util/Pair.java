// Stand-in for DataFixerUpper's Pair: two values, as codecs return a decoded value with the rest of the input.
package com.mojang.datafixers.util;

public record Pair<F, S>(F getFirst, S getSecond)
{
    public static <F, S> Pair<F, S> of(F first, S second)
    {
        return new Pair<>(first, second);
    }
}
