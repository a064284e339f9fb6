package tv.melsatra.pipegraph.api;

public enum PipeGraphState
{
    INVALID, // The Network has no initialized pipe graphs
    BUILDING, // The pipe graph is in the constructing phase, don't read or write to graph!
    READY, // The network is ready to do work
    REMOVE, // PipeNetwork is flagged for removal
}
