// Stand-in for NeoForge's AttachmentType (host): data kept with a level, made from a default and saved
// through its serializer.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public record AttachmentType<T>(Supplier<T> defaultValue, @Nullable MapCodec<T> serializer)
{
    public static <T> Builder<T> builder(Supplier<T> defaultValue)
    {
        return new Builder<>(defaultValue);
    }

    /**
     * Only the serializer can be set here; NeoForge's builder also sets copy and sync behaviour.
     */
    public static final class Builder<T>
    {
        private final Supplier<T> defaultValue;
        private @Nullable MapCodec<T> serializer;

        private Builder(Supplier<T> defaultValue)
        {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> serializer)
        {
            this.serializer = serializer;
            return this;
        }

        public AttachmentType<T> build()
        {
            return new AttachmentType<>(defaultValue, serializer);
        }
    }
}
