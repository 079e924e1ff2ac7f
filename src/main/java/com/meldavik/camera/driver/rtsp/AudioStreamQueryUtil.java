package com.meldavik.camera.driver.rtsp;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.util.RtspControlUri;

import java.net.URI;
import java.util.Map;

/**
 * Utility to query the audio stream being streamed to determine properties
 * as needed by the {@link RtspAudioDataSource}
 */
public abstract class AudioStreamQueryUtil {

    /**
     * Represents the audio track information queried
     */
    public static class AudioConfiguration {

        /**
         * The {@link AudioFormat} of audio stream
         */
        public AudioFormat audioFormat;

        /**
         * The sample-rate of the audio stream
         */
        public int sampleRate = 8000;

        /**
         * The size of each sample in bits
         */
        public int sampleSize = 8;

        /**
         * The number of channels in the audio stream
         */
        public int numberOfChannels = 1;

    }

    /**
     * Queries the audio configuration
     *
     * @param query
     *            the stream being streamed via an {@link RtspStreamer}
     * @return the configuration of the audio portion of the stream
     */
    public static AudioConfiguration queryAudioConfig(RtspStreamer query) {
        // The first audio control in the map's iteration order wins, and later audio tracks are
        // ignored.
        Map<URI, RtspControlUri> uris = query.getControlUris();
        for (RtspControlUri uri : uris.values()) {
            MediaType mediaType = uri.getMediaType();
            if (mediaType.is(MediaType.ANY_AUDIO_TYPE)) {
                if(mediaType.subtype().equals("unknown")){
                    // defaults for PCMU
                    return createConfigFromSubtypeAndClock("PCMU", 8000, 1);
                }

                SdpRtpMap rtpmap = uri.getRtpMap().get();

                if(rtpmap.getFormatParameters().isEmpty()){
                    return createConfigFromSubtypeAndClock(mediaType.subtype(), rtpmap.getClockRate(), 1);
                }

                // Format parameters must be a bare integer channel count, for example "2" for
                // stereo. Anything else throws NumberFormatException.
                return createConfigFromSubtypeAndClock(mediaType.subtype(), rtpmap.getClockRate(), Integer.parseInt(rtpmap.getFormatParameters()));
            }
        }

        throw new RuntimeException("No audio tracks available!");
    }

    /**
     * Example: L16 at 16000 with 2 channels gives format L16, rate 16000, size 16, 2 channels. An
     * unlisted subtype leaves audioFormat null and sampleSize at 8. AAC (RTP encoding MPEG4-GENERIC)
     * gets -1 because it has no fixed sample size.
     */
    private static AudioConfiguration createConfigFromSubtypeAndClock(String subtype, int clockRate, int channelCount){

        AudioConfiguration config = new AudioConfiguration();
        config.numberOfChannels = channelCount;
        config.sampleRate =  clockRate;

        switch(subtype.toUpperCase()){
        case "L16":
            config.audioFormat = AudioFormat.L16;
            config.sampleSize = 16;
            break;
        case "PCMU":
            config.audioFormat = AudioFormat.PCMU;
            config.sampleSize = 8;
            break;
        case "PCMA":
            config.audioFormat = AudioFormat.PCMA;
            config.sampleSize = 8;
            break;
        case "MPEG4-GENERIC":
        case "AAC":
            config.audioFormat = AudioFormat.AAC;
            config.sampleSize = -1;
            break;
        }

        return config;
    }
}
