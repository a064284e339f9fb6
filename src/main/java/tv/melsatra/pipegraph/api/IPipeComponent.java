/*
 * Capability that blocks expose so pipes can find them as components, and Buffer adds demand and
 * stored amounts. The capability takes a Void context, so queries carry no side.
 */
package tv.melsatra.pipegraph.api;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

import tv.melsatra.pipegraph.PipeGraphAPI;

public interface IPipeComponent
{
    BlockCapability<IPipeComponent, Void> BLOCK = BlockCapability.createVoid(
            Identifier.fromNamespaceAndPath(PipeGraphAPI.MOD_ID, "component"),
            IPipeComponent.class
    );

    public interface Buffer extends IPipeComponent
    {
        long getDemand();

        long getStored();
    }
}
