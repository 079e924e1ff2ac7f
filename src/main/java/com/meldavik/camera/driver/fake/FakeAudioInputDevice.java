/*
 * Fake audio input device assembled through a builder whose setters delegate to
 * AudioInputDevice.BaseBuilder but return this concrete Builder, so chained calls keep access to
 * add(FakeAudioDataSource) and build().
 */
package com.meldavik.camera.driver.fake;

import com.meldavik.camera.driver.api.AudioInputDevice;

public class FakeAudioInputDevice extends AudioInputDevice {

  protected FakeAudioInputDevice(Builder builder) {
    super(builder);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder extends AudioInputDevice.BaseBuilder<Builder> {
    public Builder withId(String id) {
      super.withId(id);
      return this;
    }

    public Builder withNumberOfChannels(int channels) {
      super.withNumberOfChannels(channels);
      return this;
    }

    public Builder withName(String name) {
      super.withName(name);
      return this;
    }

    public Builder add(FakeAudioDataSource src) {
      super.add(src);
      return this;
    }

    /**
     * Builds from the builder's current state; with the constructor protected, other callers get
     * an instance this way.
     */
    public FakeAudioInputDevice build() {
      return new FakeAudioInputDevice(this);
    }
  }
}
