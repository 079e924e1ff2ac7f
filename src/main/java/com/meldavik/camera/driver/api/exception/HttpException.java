/*
 * Keeps the status code and reason of a failed HTTP exchange as fields, next to a message built
 * from them.
 */
package com.meldavik.camera.driver.api.exception;

/**
 * The device answered an HTTP request with an error status.
 */
public class HttpException extends DriverException
{
   private static final long serialVersionUID = 1L;

   private final int status;
   private final String reason;

   public HttpException(int status, String reason)
   {
      // Status 404 with reason "Not Found" gives "HTTP 404 Not Found"; a null reason prints as
      // "null".
      super(String.format("HTTP %d %s", status, reason));
      this.status = status;
      this.reason = reason;
   }

   public HttpException(int status, String reason, Throwable cause, String message)
   {
      // The extra message follows a colon, as in "HTTP 500 Server Error: timeout", while getReason
      // still returns only the reason.
      super(String.format("HTTP %d %s: %s", status, reason, message), cause);
      this.status = status;
      this.reason = reason;
   }

   public int getStatus()
   {
      return status;
   }

   public String getReason()
   {
      return reason;
   }
}
