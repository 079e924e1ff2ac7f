// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline), written from its callers.
package com.meldavik.stargate.media.pipeline;

/**
 * Base of a source: keeps the sink it is linked to and pushes buffers into it.
 */
public abstract class AbstractSource implements Source
{
   private volatile Sink linkOut;

   @Override
   public void setLinkOut(Sink sink)
   {
      this.linkOut = sink;
   }

   protected Sink getLinkOut()
   {
      return linkOut;
   }

   /**
    * Hands a buffer to the linked sink; a buffer is dropped while nothing is linked.
    *
    * @return whether the sink accepted it
    */
   protected boolean pushBuffer(WrappedBuffer buffer)
   {
      Sink sink = linkOut;
      return sink != null && sink.writeBuffer(buffer);
   }
}
