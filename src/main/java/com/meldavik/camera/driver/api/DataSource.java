package com.meldavik.camera.driver.api;

import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.vms.util.debug.DiagnosticContext;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Interface for all data sources to implement.
 */
public interface DataSource {

  /**
   * Gets the {@link DataSourceType} of this data source.
   *
   * @return The data source type.
   */
  public DataSourceType getType();

  /**
   * Gets the unique id of this data source.
   *
   * @return the id of the data source.
   */
  public String getId();

  /**
   * Returns whether the stream has been initialized but not started yet.
   *
   * @return true if the stream has been initialized but not started yet. False otherwise.
   */
  public boolean isInitialized();

  /**
   * Initializes this data source, but does not actually connect to the source.
   */
  public void initialize();

  /**
   * Starts this data source.
   */
  public void start();

  /**
   * Starts this data source with its media going to the given sink instead of its receiver.
   *
   * @param sink where the source writes its media
   * @throws UnsupportedOperationException if the source cannot stream into a sink (the default)
   */
  public default void start(Sink sink) {
    throw new UnsupportedOperationException("No sink streaming from " + getClass().getSimpleName());
  }

  /**
   * Stops this data source.
   */
  public void stop();

  /**
   * Returns whether the underlying session implementation is healthy.
   * For example, RTSP sessions need to be refreshed periodically for continued data flow.
   *
   * @return whether the underlying session is valid.
   */
  public boolean isSessionHealthy();

  /**
   * Gets the connection information used to connect to this data source over the network.
   *
   * @return the connection information if present, empty if multicast connection is not possible.
   */
  public default Optional<MulticastInformation> getMulticastConnectionInformation() {
    // Default for sources without multicast support. Empty means no multicast connection is
    // possible, which matches the default connectMulticastStreams and disconnectMulticastStreams
    // doing nothing. A source that overrides only those two methods still reports empty here, so
    // callers reading this value never see its session details.
    return Optional.empty();
  }

  /**
   * Sets how this source should stream from the device. Does nothing by default.
   *
   * @param preference the preference
   */
  public default void setTransportPreference(TransportPreference preference) {
    // noop
  }

  /**
   * Gets the URIs this source can be streamed from directly.
   *
   * @return the URIs, none by default
   */
  public default List<StreamingUri> getStreamingUris() {
    return Collections.emptyList();
  }

  /**
   * Gets the diagnostic context of this source, for sources that keep one.
   *
   * @return the diagnostic context, or null if the source keeps none
   */
  public default DiagnosticContext getDiagnosticContext() {
    return null;
  }

  /**
   * Connects to the multicast session if possible.
   */
  public default void connectMulticastStreams() {
    // noop
  }

  /**
   * Disconnects from the multicast session.
   */
  public default void disconnectMulticastStreams() {
    // noop
  }
}
