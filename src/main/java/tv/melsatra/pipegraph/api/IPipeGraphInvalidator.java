package tv.melsatra.pipegraph.api;

/**
 * Callback that invalidates a pipe graph.
 */
@FunctionalInterface
public interface IPipeGraphInvalidator
{
    /**
     * Takes no arguments, so the callback must already know its target graph.
     */
    void invalidate();
}
