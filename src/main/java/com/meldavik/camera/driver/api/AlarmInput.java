/*
 * An alarm input: an IODevice that passes its id, idle state and state up unchanged and always
 * reports its type as ALARM.
 */
package com.meldavik.camera.driver.api;

/**
 * An alarm input of a device.
 */
public class AlarmInput extends IODevice
{
   public AlarmInput(String id, IOIdleState idle, IOState state)
   {
      super(id, idle, state);
   }

   @Override
   public Type getType()
   {
      return Type.ALARM;
   }
}
