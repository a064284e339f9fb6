// Stand-in for NeoForge's Resource (host): a kind of thing that can be moved, such as an item or a fluid.
package net.neoforged.neoforge.transfer.resource;

public interface Resource
{
    boolean isEmpty();
}
