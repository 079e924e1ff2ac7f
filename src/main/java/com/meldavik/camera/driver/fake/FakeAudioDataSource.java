/*
 * Bridges a media pipeline Source to an AudioReceiver. initialize() attaches an inner Sink as the
 * source's link out, and start() and stop() drive the source. Each buffer the source writes is
 * wrapped into an AudioData and handed to whichever receiver is set at that moment. The receiver
 * slot is shared between the thread calling the sink and callers of setAudioReceiver and
 * clearAudioReceiver. Format, sample rate and channel count are fixed at construction and only
 * reported back, and initialize() has to link the sink before any frame can reach a receiver.
 */
package com.meldavik.camera.driver.fake;

import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeAudioDataSource extends AudioDataSource {
  private static final Logger LOG = LoggerFactory.getLogger(FakeAudioDataSource.class);
  private String id;
  private Source source;
  /**
   * Empty until setAudioReceiver gets a non-null value; the sink reads it again for every frame.
   */
  private Optional<AudioReceiver> audioReceiver;
  private int audioChannels;
  private int audioSampleRate;
  private AudioFormat audioFormat;

  /**
   * Receives each buffer from the source; frames that arrive while no receiver is set are dropped.
   */
  class AudioDataSink implements Sink {
    @Override
    public boolean writeBuffer(WrappedBuffer frameBuffer) {
      synchronized (audioReceiver) {
        try {
          if (audioReceiver.isPresent()) {
            AudioReceiver receiver = audioReceiver.get();
            // Wraps the buffer's read view as an NIO buffer and attaches the buffer's time
            // reference, or null when it carries none.
            receiver.newDataFrame(
                new AudioData()
                    .setData(frameBuffer.getBufferForRead().nioBuffer())
                    .setDateTime(frameBuffer.getTimeReferenceOpt().orElse(null)));
          }
        } catch (RuntimeException ex) {
          LOG.warn("Caught exception from downstream :{}", ex);
        }
      }

      // Returns true whether or not a receiver consumed the frame.
      return true;
    }

    @Override
    public void stop() {}
  }

  /**
   * A null id, format or source throws NullPointerException, while sample rate and channel count
   * are stored without range checks.
   */
  public FakeAudioDataSource(
      String id, Source src, AudioFormat audioFormat, int audioSampleRate, int audioChannels) {
    this.audioReceiver = Optional.empty();

    LOG.info("Creating new fake audio data source for {}", id);
    this.id = Objects.requireNonNull(id);
    this.audioSampleRate = audioSampleRate;
    this.audioFormat = Objects.requireNonNull(audioFormat);
    this.audioChannels = audioChannels;
    this.source = Objects.requireNonNull(src);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public AudioFormat getAudioFormat() {
    return audioFormat;
  }

  @Override
  public int getSampleRate() {
    return audioSampleRate;
  }

  @Override
  public int getSampleSize() {
    // Reports zero regardless of the format given at construction.
    return 0;
  }

  @Override
  public int getNumberOfChannels() {
    return audioChannels;
  }

  @Override
  public void setAudioReceiver(AudioReceiver audioReceiver) {
    // A null receiver is stored as empty, so passing null has the same effect as
    // clearAudioReceiver.
    this.audioReceiver = Optional.ofNullable(audioReceiver);
  }

  @Override
  public Optional<AudioReceiver> getAudioReceiver() {
    return audioReceiver;
  }

  @Override
  public void clearAudioReceiver() {
    audioReceiver = Optional.empty();
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public void initialize() {
    // Every call links a new sink instance to the source.
    source.setLinkOut(new AudioDataSink());
  }

  @Override
  public void start() {
    source.start();
  }

  @Override
  public void stop() {
    source.stop();
  }

  @Override
  public boolean isSessionHealthy() {
    return true;
  }
}
