/*
 * Unchecked driver exception for refused or missing credentials. All four constructors pass
 * straight to DriverException, with an optional message and cause.
 */
package com.meldavik.camera.driver.api.exception;

/**
 * The device refused the credentials, or asked for some and got none.
 */
public class UnAuthorizedException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public UnAuthorizedException()
   {
      super();
   }

   public UnAuthorizedException(String message)
   {
      super(message);
   }

   public UnAuthorizedException(Throwable cause)
   {
      super(cause);
   }

   public UnAuthorizedException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
