// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline), written from its callers.
package com.meldavik.stargate.media.pipeline;

/**
 * Base of a transform: subclasses implement {@link #writeBuffer(WrappedBuffer)} and push what they
 * produce on. Starting and stopping do nothing unless overridden.
 */
public abstract class AbstractTransform extends AbstractSource implements Transform
{
   @Override
   public void start()
   {
   }

   @Override
   public void stop()
   {
   }
}
