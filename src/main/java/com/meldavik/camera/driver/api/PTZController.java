package com.meldavik.camera.driver.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;

import java.util.Optional;

/**
 * Interface that supports setting and getting the position of a PTZ device.
 */
public interface PTZController extends ConfigurableController
{
  /**
   * Retrieves current PTZ device position
   * 
   * @return PTZPosition
   */
  PTZPosition getPosition();

  /**
     * Retrieves the PTZ device's position limits
     * 
     * @return PTZLimits
     */
    PTZLimits getPositionLimits();

  /**
   * Sets the PTZ device to the specified position
   * 
   * @param absolutePTZPosition
   */
  void setPosition(PTZPosition absolutePTZPosition);

  /**
   * Retrieves the PTZ device's velocity limits
   * 
   * @return PTZLimits
   */
  PTZLimits getVelocityLimits();

  /**
     * Sets the PTZ device velocities
     * 
     * @param ptPan
     * @param ptTilt
     * @param zoomVelocity
     */
  void setVelocity(Optional<Integer> ptPan, Optional<Integer> ptTilt, Optional<Integer> zoomVelocity);

  /**
    * Retrieves the PTZ device's set pan velocity
    * 
    * @return integer
    */
  int getPanVelocity();

  /**
    * Retrieves the PTZ device's set tilt velocity
    * 
    * @return integer
    */
  int getTiltVelocity();

  /**
    * Retrieves the PTZ device's set zoom velocity
    * 
    * @return integer
    */
  int getZoomVelocity();

  /**
    * Retrieves a list of the PTZ device's PTZ Patterns
    * 
    * @return List<PTZPattern>
    */
  ImmutableList<PTZPattern> getPTZPatterns();

  /**
   * Retrieves a list of the PTZ device's PTZ Presets
   * 
   * @return List<PTZPreset>
   */
  ImmutableList<PTZPreset> getPTZPresets();

  /**
    * Triggers the PTZ Preset with the given index on the device
    * 
    * @param presetIndex
    * @throws NoSuchPresetException
    */
  void triggerPresetByIndex(int presetIndex) throws NoSuchPresetException;

  /**
    * Moves the field of view by the given x and y amount
    * 
    * @param x
    * @param y
    */
  void fieldOfViewPanTilt(int x, int y);

  /**
   * Creates a PTZ Preset with the given index at the current position and other properties
   * 
   * @param presetIndex int that is an id for the preset
   * @return presetToken of the created preset
   */
  String createPreset(Integer presetIndex);

  /**
   * Removes an existing preset
   * 
   * @param presetToken ID assigned to the preset
   */
  void deletePreset(String presetToken);

  /**
   * Sets an existing preset to the current position
   * 
   * @param presetToken ID assigned to the preset
   */
  void repositionPreset(String presetToken);

  /**
   * If the device has a limited number of presets that it can add, this method should return the allowable range of values
   * that an index can be set to. If no value is returned, the device can have any preset index.
   *
   * @return a range if the camera restricts the range, or empty.
   */

  default Optional<Range<Integer>> getPresetIndexRange()
  {
    // No restriction by default. Drivers whose devices allow only a limited set of preset indexes
    // override this so callers can validate an index before createPreset.
    return Optional.empty();
  }

  default boolean supportsPTZPresets()
  {
    return getCapabilities().contains(Capabilities.GET_PTZ_PRESETS);
  }

  default boolean supportsPTZPatterns()
  {
    return getCapabilities().contains(Capabilities.GET_PTZ_PATTERNS);
  }

  default boolean supportsPanTiltVelocity()
  {
    return getCapabilities().contains(Capabilities.SET_PAN_TILT_VELOCITY);
  }

  default boolean supportsZoomVelocity()
  {
    return getCapabilities().contains(Capabilities.SET_ZOOM_VELOCITY);
  }

  default boolean supportsAbsolutPositioning()
  {
    return getCapabilities().contains(Capabilities.SET_POSITION);
  }

  /**
   * Finds a preset by its id among {@link #getPTZPresets()}.
   */
  default Optional<PTZPreset> getPreset(String id)
  {
    return getPTZPresets().stream().filter(p -> p.getId().equals(id)).findFirst();
  }

  /**
   * Finds a pattern by its name among {@link #getPTZPatterns()}.
   */
  default Optional<PTZPattern> getPattern(String name)
  {
    return getPTZPatterns().stream().filter(p -> p.getName().equals(name)).findFirst();
  }

  /**
   * Triggers the preset with the given id.
   *
   * @throws NoSuchPresetException if there is none
   */
  default void triggerPreset(String id)
  {
    getPreset(id).orElseThrow(() -> new NoSuchPresetException("No such preset: " + id)).trigger();
  }

  /**
   * Triggers the preset marked as the home preset.
   *
   * @throws NoSuchPresetException if there is none
   */
  default void gotoHomePreset()
  {
    getPTZPresets().stream().filter(PTZPreset::isHomePreset).findFirst()
        .orElseThrow(() -> new NoSuchPresetException("No home preset")).trigger();
  }

  /**
   * Triggers the pattern with the given name.
   *
   * @throws IllegalArgumentException if there is none
   */
  default void triggerPattern(String name)
  {
    getPattern(name).orElseThrow(() -> new IllegalArgumentException("No such pattern: " + name)).trigger();
  }

  /**
   * Stops patterns with a plain velocity command that sets pan and tilt to zero.
   */
  default void stopRunningPatterns()
  {
      // Zoom is passed as empty, not zero, so setVelocity implementations must accept empty
      // values. Drivers that need a different stop command override this method.
      setVelocity(Optional.of(0),Optional.of(0),Optional.empty());
  }
}
