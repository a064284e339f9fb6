// Stand-in for NeoForge's ResourceHandler (host): something that holds resources of type T.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;

public interface ResourceHandler<T extends Resource>
{
}
