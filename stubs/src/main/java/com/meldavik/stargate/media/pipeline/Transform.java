// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline), written from its callers.
package com.meldavik.stargate.media.pipeline;

/**
 * A pipeline element in the middle: a sink for what comes in and a source for what goes out.
 */
public interface Transform extends Source, Sink
{
}
