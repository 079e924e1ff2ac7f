/*
 * Unchecked driver exception for a device this driver cannot handle; every constructor passes
 * straight to DriverException.
 */
package com.meldavik.camera.driver.api.exception;

/**
 * The device is not one this driver can handle.
 */
public class DeviceNotSupportedException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public DeviceNotSupportedException()
   {
      super();
   }

   public DeviceNotSupportedException(String message)
   {
      super(message);
   }

   public DeviceNotSupportedException(Throwable cause)
   {
      super(cause);
   }

   public DeviceNotSupportedException(String message, Throwable cause)
   {
      super(message, cause);
   }

   /**
    * The message is formatted with String.format, so placeholders are %s, not {}. A call with a
    * single String binds to the one-argument constructor instead.
    */
   public DeviceNotSupportedException(String format, Object... args)
   {
      super(format, args);
   }
}
