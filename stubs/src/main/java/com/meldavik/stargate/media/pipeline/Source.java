// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline), written from its callers.
package com.meldavik.stargate.media.pipeline;

/**
 * The producing end of a pipeline link: once started, it writes its buffers to the sink it is
 * linked to.
 */
public interface Source
{
   void setLinkOut(Sink sink);

   void start();

   void stop();
}
