/*
 * An unchecked exception, so methods can throw it without declaring it; it carries only a message.
 */
package com.meldavik.camera.driver.api;

/**
 * No driver of the requested id can be created by a factory.
 */
public class DriverNotFoundException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public DriverNotFoundException(String message)
   {
      super(message);
   }
}
