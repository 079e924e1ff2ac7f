/*
 * Driver for one Arecont device at a given address. The constructor puts the factory configuration
 * into the context, where the camera devices read it. initialize creates the HTTP client, fetches
 * device information, asks how many video sources exist, and builds one camera device for each
 * channel, numbered from 1. Event subscriptions go to every camera. Audio, alarm inputs and relays
 * are not offered, and doRefresh relies on the client that initialize creates.
 */
package com.meldavik.camera.driver.arecont;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;

import java.net.InetAddress;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@code DeviceDriver} interface for Arecont Vision cameras.
 *
 */
public class ArecontDeviceDriver extends BaseDeviceDriver
{
   /**
    * The factory publishes this version in its driver description.
    */
   static final int VERSION = 2;
   /**
    * The factory's canCreateDriver matches requests against this id.
    */
   static final UUID ID = UUID.fromString("92bf6f20-ec80-4e12-ace8-4aa0e0094afe");
   static final String FRIENDLY_NAME = "Arecont Vision";

   private static final Logger LOG = LoggerFactory.getLogger(ArecontDeviceDriver.class);

   private ArecontClient client;
   private ImmutableList<ArecontCameraDevice> cameras;
   private Client jaxRsClient;

   public ArecontDeviceDriver(InetAddress address,
                              Optional<Credentials> credentials,
                              ArecontDriverFactory.Configuration config,
                              Client jaxRsClient)
   {
      super(address, credentials);
      // This must happen before initialize, because each camera's init casts the "CONFIG" property
      // to the configuration type.
      getContext().setProperty("CONFIG", config);
      // Starting with an empty list lets event subscription and getCameraDevices run before
      // initialize, doing nothing.
      cameras = ImmutableList.of();
      this.jaxRsClient = jaxRsClient;
   }

   @Override
   protected DeviceInformation doRefresh()
         throws DriverException
   {
      LOG.trace("Refreshing {}", getContext().getIpAddressAsStr());
      // The client is created in initialize, so a refresh before that has no client to use.
      return client.getDeviceInformation();
   }

   @Override
   public void subscribeForEvents(EventReceiver receiver)
   {
      // Every camera is given the same receiver.
      cameras.forEach(c -> c.setEventReceiver(receiver));

   }

   @Override
   public void unsubscribeFromEvents()
   {
      // Passing null to each camera is the unsubscribe path.
      cameras.forEach(c -> c.setEventReceiver(null));

   }

   @Override
   public ImmutableList<? extends CameraDevice> getCameraDevices()
   {
      return cameras;
   }

   @Override
   public ImmutableList<AudioInputDevice> getAudioInputDevices()
   {
      //audio inputs are not supported on this device
      return ImmutableList.of();
   }

   @Override
   public UUID getDriverId()
   {
      return ArecontDeviceDriver.ID;
   }

   @Override
   public int getDriverVersion()
   {
      return VERSION;
   }

   @Override
   protected DeviceInformation initialize()
         throws DeviceNotSupportedException
   {
      this.client = new ArecontClient(getContext().getIpAddress(), getContext().getCredentials(), jaxRsClient);
      DeviceInformation info = client.getDeviceInformation();
      // The count comes from the sensorcount value, or from the body-type digit of the model, or
      // else defaults to 4.
      int videoSrcCount = client.getNumberOfVideoSources();
      ImmutableList.Builder<ArecontCameraDevice> builder = ImmutableList.builder();
      for (int i = 1; i <= videoSrcCount; i++)
      {
         // With a count of 4, channels 1 to 4 each get an SDP index in their URI; with a count of
         // 1, the single channel's URI has no index.
         builder.add(new ArecontCameraDevice(client, getContext(), i, videoSrcCount > 1));
      }
      // The field is set only after every camera has been built, so a constructor that throws
      // leaves the earlier list in place.
      cameras = builder.build();
      return info;
   }

   @Override
   protected void shutdown()
   {

   }

   @Override
   public ImmutableList<AlarmInput> getAlarmInputs()
   {
      return ImmutableList.of();
   }

   @Override
   public ImmutableList<RelayOutput> getRelayOutputs()
   {
      return ImmutableList.of();
   }

   @Override
   public void setRelayOutputState(String relayId, IOState state)
         throws NoSuchRelayException
   {
      // The relay list is always empty, so no relay id can be set.
      throw new UnsupportedOperationException();

   }
}
