// Stand-in for Minecraft's Level (host): keeps the data attached to it. A Level that is not a
// ServerLevel is a client's.
package net.minecraft.world.level;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

public class Level
{
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    /**
     * Made from the type's default on first use, then kept with the level.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type)
    {
        var attachment = type.get();
        return (T) attachments.computeIfAbsent(attachment, key -> attachment.defaultValue().get());
    }
}
