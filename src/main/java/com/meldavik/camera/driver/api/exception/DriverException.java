/*
 * Base of the unchecked exceptions the driver code throws. It only decides how the message is
 * built, and passes the message and any cause on to RuntimeException.
 */
package com.meldavik.camera.driver.api.exception;

/**
 * The base of the exceptions a driver throws. Unchecked. The constructors that take a format and
 * arguments build the message with {@link String#format(String, Object...)}.
 */
public class DriverException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public DriverException()
   {
      super();
   }

   public DriverException(String message)
   {
      super(message);
   }

   public DriverException(Throwable cause)
   {
      super(cause);
   }

   public DriverException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public DriverException(String format, Object... args)
   {
      // With format "Port %d" and argument 7 the message is "Port 7". If the format and arguments
      // disagree, String.format throws its own exception and this one is never built.
      super(String.format(format, args));
   }

   /**
    * The cause comes first, so this varargs form cannot be mistaken for the (String, Throwable)
    * constructor.
    */
   public DriverException(Throwable cause, String format, Object... args)
   {
      super(String.format(format, args), cause);
   }
}
