/*
 * In-memory camera that implements the camera, PTZ and focus/iris interfaces on one object and
 * hands itself out as both controllers. Setters only store values in fields and getters read them
 * back, so nothing moves and stored velocities never change positions. It exposes the single video
 * source given at construction and advertises every Capabilities value. It reports fixed limit
 * pairs and has no presets or patterns. Snapshots, stream setting changes and preset editing throw
 * UnsupportedOperationException.
 */
package com.meldavik.camera.driver.fake;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;

import java.nio.ByteBuffer;
import java.util.Optional;

class FakeCameraDriver implements CameraDevice, FocusIrisController, PTZController {
  private final String cameraId;
  /**
   * Always a one-element list holding the constructor's video source.
   */
  private ImmutableList<VideoDataSource> dataSrcs;
  /**
   * All position and velocity fields start at zero and change only through their matching setters.
   */
  private int panPosition;
  private int tiltPosition;
  private int zoomPosition;
  private int focusPosition;
  private int irisPosition;
  private int panVelocity;
  private int tiltVelocity;
  private int zoomVelocity;
  private int focusVelocity;
  private int irisVelocity;

  /**
   * cameraId and the video source are stored without null checks.
   */
  FakeCameraDriver(String cameraId, FakeVideoDataSource fakeVideoDataSource) {
    this.cameraId = cameraId;
    this.dataSrcs = ImmutableList.of(fakeVideoDataSource);
  }

  @Override
  public ImmutableSet<Capabilities> getCapabilities() {
    // Copies every Capabilities constant, so a capability check against this fake always succeeds.
    return ImmutableSet.copyOf(Capabilities.values());
  }

  @Override
  public String getId() {
    return cameraId;
  }

  @Override
  public boolean isOnline() {
    return true;
  }

  @Override
  public PTZPosition getPosition() {
    // All three axes are always present, so callers never see an empty axis here.
    return new PTZPosition(
        Optional.of(panPosition), Optional.of(tiltPosition), Optional.of(zoomPosition));
  }

  @Override
  public void setPosition(PTZPosition position) {
    // An empty axis keeps its current value; for example, x=5 with empty y and z sets pan to 5 and
    // leaves tilt and zoom as they were.
    panPosition = position.getX().orElse(panPosition);
    tiltPosition = position.getY().orElse(tiltPosition);
    zoomPosition = position.getZ().orElse(zoomPosition);
  }

  @Override
  public PTZLimits getVelocityLimits() {
    // Each axis gets the constant pair 1 and -1, the same as getPositionLimits; setPosition and
    // setVelocity do not check against these values.
    return PTZLimits.builder().panLimits(1, -1).zoomLimits(1, -1).tiltLimits(1, -1).build();
  }

  @Override
  public void setVelocity(
      Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {
    // Same keep-if-empty rule as setPosition; these velocities are only reported back by the
    // getters.
    this.panVelocity = panVelocity.orElse(this.panVelocity);
    this.tiltVelocity = tiltVelocity.orElse(this.tiltVelocity);
    this.zoomVelocity = zoomVelocity.orElse(this.zoomVelocity);
  }

  @Override
  public int getPanVelocity() {
    return panVelocity;
  }

  @Override
  public int getTiltVelocity() {
    return tiltVelocity;
  }

  @Override
  public int getZoomVelocity() {
    return zoomVelocity;
  }

  @Override
  public void setFocusVelocity(int velocity) {
    this.focusVelocity = velocity;
  }

  @Override
  public int getFocusVelocity() {
    return this.focusVelocity;
  }

  @Override
  public void setFocusPosition(int position) {
    // Focus and iris setters accept any int and do not compare it with the LimitPair values
    // returned below.
    this.focusPosition = position;
  }

  @Override
  public int getFocusPosition() {
    return this.focusPosition;
  }

  @Override
  public void setIrisVelocity(int velocity) {
    this.irisVelocity = velocity;
  }

  @Override
  public int getIrisVelocity() {
    return this.irisVelocity;
  }

  @Override
  public void setIrisPosition(int position) {
    this.irisPosition = position;
  }

  @Override
  public int getIrisPosition() {
    return this.irisPosition;
  }

  @Override
  public ImmutableList<PTZPattern> getPTZPatterns() {
    return ImmutableList.of();
  }

  @Override
  public ImmutableList<PTZPreset> getPTZPresets() {
    return ImmutableList.of();
  }

  @Override
  public void fieldOfViewPanTilt(int panValue, int tiltValue) {}

  @Override
  public ImmutableList<VideoDataSource> getVideoDataSources() {
    return dataSrcs;
  }

  @Override
  public PTZLimits getPositionLimits() {
    return PTZLimits.builder().panLimits(1, -1).zoomLimits(1, -1).tiltLimits(1, -1).build();
  }

  @Override
  public LimitPair getFocusVelocityLimits() {
    return new LimitPair(1, -1);
  }

  @Override
  public LimitPair getFocusPositionLimits() {
    return new LimitPair(1, -1);
  }

  @Override
  public LimitPair getIrisVelocityLimits() {
    return new LimitPair(1, -1);
  }

  @Override
  public LimitPair getIrisPositionLimits() {
    return new LimitPair(1, -1);
  }


  @Override
  public PTZController getPTZController() {
    // Returns this same object, so calls through the controller share state with this camera's own
    // getters.
    return this;
  }

  @Override
  public FocusIrisController getFocusIrisController() {
    return this;
  }

  @Override
  public void triggerPresetByIndex(int presetIndex) throws NoSuchPresetException {}

  @Override
  public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
    // Fails regardless of whether a resolution is requested.
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
    // No stream reports settings, and setStreamSettings below rejects every change.
    return ImmutableMap.of();
  }

  @Override
  public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting<?>> settingsMap) {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public String createPreset(Integer presetIndex) {
    // Preset creation, deletion and repositioning all throw, which is consistent with
    // getPTZPresets always being empty.
    throw new UnsupportedOperationException();
  }

  @Override
  public void deletePreset(String presetName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void repositionPreset(String presetName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getFriendlyName() {
    // For example, cameraId "uuid:abc" gives "FakeDriver-uuid:abc".
    return String.format("FakeDriver-%s", cameraId);
  }

}
