package com.meldavik.camera.driver.api;

import java.net.URI;
import java.util.Optional;

/**
 * Base for video sources. Encoded frames and RTP packets each go to their own receiver, set and
 * cleared separately.
 */
public abstract class VideoDataSource implements DataSource
{

    /**
     * Fixed for every subclass, so a caller that switches on the type can always treat this as
     * video.
     */
    @Override
    public DataSourceType getType()
    {
        return DataSourceType.VIDEO;
    }

    /**
     * Get information about this video source's configuration.
     */
    public abstract VideoEncoderConfiguration getVideoEncoderConfiguration();

    /**
     * Connect a video receiver to receive encoded video data from this source.
     */
    public abstract void setVideoReceiver(VideoReceiver receiver);

    /**
     * Returns the currently configured video receiver, if one is connected to
     * this data source.
     */
    public abstract Optional<VideoReceiver> getVideoReceiver();

    /**
     * Remove and deregister any video receiver connected to this source.
     */
    public abstract void clearVideoReceiver();

    /**
     * Is RTP stream available in the Driver? 
     */
    public abstract boolean isRTPSupported();

    /**
     * Connect a RTP receiver to receive encoded RTP video data from this source.
     */
    public abstract void setRTPReceiver(RTPReceiver receiver);

    /**
     * Returns the currently configured RTP receiver, if one is connected to
     * this data source.
     */
    public abstract Optional<RTPReceiver> getRTPReceiver();

    /**
     * Remove and deregister any RTP receiver connected to this source.
     */
    public abstract void clearRTPReceiver();

    /**
     * Get the setup SDP for the given index. Drivers must support index 0 for the primary stream, but can support 
     * additional indices for additional streams. If an index is passed beyond the numbers of tracks as reported in the
     * getNumberOfTracks() call, an unsupported operation can be thrown.
     * @param trackIndex index of track to get setup SDP for
     * @return The setup SDP of specified track index
     */
    public abstract Optional<String> getSourceParameters(int trackIndex);

    /**
     * Returns the total number of tracks/streams supported by this datasource. Datasource's that support multiple stream 
     * types can implement multiple tracks. If multiple tracks are implemented, every track from 0..count must be 
     * implemented. Only one track maybe supported, in this case, the function would return 1 with track 0 the only
     * supported track.
     */
    public abstract int getNumberOfTracks();

    /**
     * Changes the encoding this source delivers, for sources that can change it.
     *
     * @throws UnsupportedOperationException unless a subclass supports it
     */
    public void updateEncoderConfiguration(VideoEncoderConfiguration configuration)
    {
        throw new UnsupportedOperationException("This source cannot change its encoder configuration");
    }

    /**
     * Returns the RTSP URI this source streams from.
     *
     * @throws UnsupportedOperationException unless the source streams over RTSP
     */
    public URI getRtspEndpoint()
    {
        throw new UnsupportedOperationException("This source does not stream over RTSP");
    }

    /**
     * Does nothing by default. A source that can act on the request overrides this, and the caller
     * gets no signal either way.
     */
    public void requestSynchronizationPoint()
    {
        return;
    }

}
