// Stand-in for NeoForge's BlockCapability (host): names a capability of type T that blocks expose
// for a context C, such as the side asked from.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.Identifier;

public record BlockCapability<T, C>(Identifier name, Class<T> typeClass)
{
    public static <T> BlockCapability<T, Void> createVoid(Identifier name, Class<T> typeClass)
    {
        return new BlockCapability<>(name, typeClass);
    }
}
