package com.meldavik.camera.driver.api;

import java.util.Optional;

/**
 * Base class for audio sources. The type is fixed here; format, rate, sample size, channels and
 * receiver handling are left to subclasses.
 */
public abstract class AudioDataSource implements DataSource
{

   /**
    * Every subclass inherits AUDIO, so callers can use getType to choose audio handling without
    * checking the concrete class.
    */
   @Override
   public DataSourceType getType()
   {
      return DataSourceType.AUDIO;
   }

   /**
    * Get the audio format used by the media source.
    * 
    * @return the audio format
    */
   public abstract AudioFormat getAudioFormat();

   /**
    * Get the sampling rate of the audio data.
    * @return the sampling rate in Hz
    */
   public abstract int getSampleRate();

   /**
    * Get the size of an audio sample value in bits.
    * @return the size of an audio sample value
    */
   public abstract int getSampleSize();

   /**
    * Get the number of audio channels.
    * @return the number of audio channels
    */
   public abstract int getNumberOfChannels();

   /**
    * Sets an audio receiver for the media source. May be {@code null} to clear all current audio receivers.
    * 
    * @param audioReceiver the new audio receiver to use
    */
   public abstract void setAudioReceiver(AudioReceiver audioReceiver);

   /**
    * Gets the current audio receiver if {@link #setAudioReceiver(AudioReceiver)} has been called , and an empty
    * {@code Optional} otherwise.
    *
    * @return the current audio receiver
    */
   public abstract Optional<AudioReceiver> getAudioReceiver();

   /**
    * Clears the current audio receiver.
    *
    */
   public abstract void clearAudioReceiver();
}
