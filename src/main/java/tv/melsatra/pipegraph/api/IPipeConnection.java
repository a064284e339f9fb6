package tv.melsatra.pipegraph.api;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

import tv.melsatra.pipegraph.PipeGraphAPI;

public interface IPipeConnection
{
    /**
     * Looked up without a side; behaviour for each side comes from the Direction arguments below.
     */
    BlockCapability<IPipeConnection, Void> BLOCK = BlockCapability.createVoid(
            Identifier.fromNamespaceAndPath(PipeGraphAPI.MOD_ID, "pipe_connection"),
            IPipeConnection.class
    );
    long WeightUnit = 1_000L;

    /**
     * The underlying capability used for pipe interactions
     */
    BlockCapability<?, Direction> cap();

    /**
     * Whether a connection can be made on a given side
     */
    boolean canConnect(Direction dir);

    /**
     * The logic of a pipe connection
     * */
    PipeConnectionType getLogic(Direction dir);

    /**
     * Sets the IO state of a specific side.
     */
    void setSide(Direction dir, PipeConnectionType type);

    /**
     * The weight of this connection.
     */
    long weight();

    // Never closed by default, controlled by implementation
    default boolean isClosed(Direction dir)
    {
        // Implementations override this to block a single side without clearing its type.
        return false;
    }
}
