/*
 * Defaults shared by the controller interfaces. An implementation that overrides neither method
 * offers no capabilities and always counts as configured.
 */
package com.meldavik.camera.driver.api;

import com.google.common.collect.ImmutableSet;

/**
 * What the PTZ and the focus/iris controllers have in common. One camera class may implement both
 * controllers, so these defaults live in one shared parent.
 */
public interface ConfigurableController
{
   /**
    * @return the capabilities this controller offers; none by default
    */
   default ImmutableSet<Capabilities> getCapabilities()
   {
      // Returns an empty immutable set, the same on every call; implementations override this to
      // list what they support.
      return ImmutableSet.of();
   }

   /**
    * @return whether the device is set up for this controller to be used; true by default
    */
   default boolean isConfigured()
   {
      return true;
   }
}
