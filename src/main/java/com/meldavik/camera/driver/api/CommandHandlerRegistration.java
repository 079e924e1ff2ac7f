/*
 * Handle to a registered command handler: gives its string consumer and can remove it.
 */
package com.meldavik.camera.driver.api;

import java.util.function.Consumer;

public interface CommandHandlerRegistration
{
   void unregister();
   Consumer<String> getConsumer();
}
