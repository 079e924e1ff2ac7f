/*
 * Unchecked driver exception for a failed or impossible event subscription.
 */
package com.meldavik.camera.driver.api.exception;

/**
 * Subscribing for the events of a device failed, or the device offers none.
 */
public class EventSubscriptionException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public EventSubscriptionException(String message)
   {
      super(message);
   }

   public EventSubscriptionException(String message, Throwable cause)
   {
      super(message, cause);
   }

   /**
    * Uses String.format placeholders, unlike the {} placeholders of SubscriptionException in the
    * axis package.
    */
   public EventSubscriptionException(String format, Object... args)
   {
      super(format, args);
   }
}
