package tv.melsatra.pipegraph.api;

import java.util.UUID;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.graph.PipeGraph;

/**
 * Factory interface to allow custom PipeGraph to load in their own properties.
 * */
@FunctionalInterface
public interface IPipeGraphFactory<TGraph extends @Nullable PipeGraph<TCapability, TGraph>, TCapability>
{
    /**
     * Called with the graph's id and must never return null, even though the type bound allows a
     * nullable graph.
     */
    @NonNull TGraph create(UUID id);
}
