/*
 * Unchecked exception whose message is the camera's own error text for a parameter it does not
 * support.
 */
package com.meldavik.camera.driver.arecont;

import com.meldavik.camera.driver.api.exception.DriverException;

/**
 * The camera answered a parameter request with "Error: ...", meaning it does not support it. The
 * message is the camera's text. Unchecked.
 */
public class ArecontException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public ArecontException(String message)
   {
      super(message);
   }
}
