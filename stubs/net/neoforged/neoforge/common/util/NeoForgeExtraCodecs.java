// Stand-in for NeoForge's NeoForgeExtraCodecs (host): a set is saved as a list.
package net.neoforged.neoforge.common.util;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Set;

public final class NeoForgeExtraCodecs
{
    public static <T> Codec<Set<T>> setOf(Codec<T> codec)
    {
        return codec.listOf().xmap(Set::copyOf, List::copyOf);
    }

    private NeoForgeExtraCodecs()
    {
    }
}
