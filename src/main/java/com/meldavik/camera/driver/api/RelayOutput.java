/*
 * A relay output: an IODevice that passes its id, idle state and state up unchanged and always
 * reports its type as RELAY.
 */
package com.meldavik.camera.driver.api;

/**
 * A relay output of a device.
 */
public class RelayOutput extends IODevice
{
   public RelayOutput(String id, IOIdleState idle, IOState state)
   {
      super(id, idle, state);
   }

   @Override
   public Type getType()
   {
      return Type.RELAY;
   }
}
