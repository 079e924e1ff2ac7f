// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline), written from its callers.
package com.meldavik.stargate.media.pipeline;

/**
 * The receiving end of a pipeline link.
 */
public interface Sink
{
   /**
    * Takes one buffer.
    *
    * @return whether the buffer was accepted
    */
   boolean writeBuffer(WrappedBuffer buffer);

   void stop();
}
