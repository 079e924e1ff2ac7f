package com.meldavik.camera.driver.api;

import java.util.List;
import java.util.Optional;

import javax.xml.datatype.DatatypeConfigurationException;

import org.joda.time.DateTime;

/**
 * Gives access to recordings stored on the device itself.
 */
public interface EdgeStorage
{
   /**
    * Returns the recordings that match the given query options.
    */
   List<Recording> getRecordings(RecordingQueryOptions options);
   
   /**
    * Sets up a repeated playback for a given datasource starting at a given time.
    * Returns an instance of ReplayControl by which the host can pause, resume, seek and 
    * otherwise alter the replayed stream.
    * @param source
    * @param seekTime
    * @return the replay control, if available
    * @throws DatatypeConfigurationException
    */
   Optional<ReplayControl> getReplayControl(DataSource source, DateTime seekTime)
         throws DatatypeConfigurationException;
}
