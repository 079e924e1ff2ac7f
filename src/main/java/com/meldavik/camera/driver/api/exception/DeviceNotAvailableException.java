/*
 * Unchecked driver exception for a device that cannot be reached, carrying either a message or the
 * underlying cause.
 */
package com.meldavik.camera.driver.api.exception;

/**
 * The device cannot be reached.
 */
public class DeviceNotAvailableException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public DeviceNotAvailableException(String message)
   {
      super(message);
   }

   public DeviceNotAvailableException(Throwable cause)
   {
      super(cause);
   }
}
