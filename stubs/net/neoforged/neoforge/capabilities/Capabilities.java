// Stand-in for NeoForge's Capabilities (host): the energy capability, asked from a side.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

import org.jspecify.annotations.Nullable;

/**
 * Only energy here; NeoForge also defines item and fluid capabilities.
 */
public final class Capabilities
{
    public static final class Energy
    {
        public static final BlockCapability<EnergyHandler, @Nullable Direction> BLOCK = new BlockCapability<>(Identifier.fromNamespaceAndPath("neoforge", "energy_handler"), EnergyHandler.class);

        private Energy()
        {
        }
    }

    private Capabilities()
    {
    }
}
