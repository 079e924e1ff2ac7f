/*
 * Unchecked driver exception for creating a preset at an index another preset already holds.
 */
package com.meldavik.camera.driver.api.exception;

/**
 * A preset cannot be created at the given index, because another one holds it.
 */
public class PresetIndexConflictException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public PresetIndexConflictException(String message)
   {
      super(message);
   }
}
