/*
 * Unchecked driver exception for a preset id or index that does not exist.
 */
package com.meldavik.camera.driver.api.exception;

/**
 * There is no preset of the given id or index.
 */
public class NoSuchPresetException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public NoSuchPresetException(String message)
   {
      super(message);
   }
}
