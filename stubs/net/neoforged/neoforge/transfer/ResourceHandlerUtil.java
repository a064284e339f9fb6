// Stand-in for NeoForge's ResourceHandlerUtil (host).
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;

public final class ResourceHandlerUtil
{
    /**
     * An empty resource, or no amount of it, is nothing.
     */
    public static boolean isEmpty(Resource resource, int amount)
    {
        return resource.isEmpty() || amount <= 0;
    }

    private ResourceHandlerUtil()
    {
    }
}
