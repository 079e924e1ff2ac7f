/*
 * Unchecked driver exception for a relay id that does not exist.
 */
package com.meldavik.camera.driver.api.exception;

/**
 * There is no relay of the given id.
 */
public class NoSuchRelayException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public NoSuchRelayException(String message)
   {
      super(message);
   }
}
