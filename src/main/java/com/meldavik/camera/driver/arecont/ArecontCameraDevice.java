/*
 * One channel of an Arecont Vision camera, exposed as a camera with two fixed H.264 RTSP streams.
 * The constructor checks the channel and builds the id from the client's MAC-based device id. It
 * then calls init, which reads the RTSP port, maximum resolution, bit rate and frame rate from the
 * client. init also starts one event receiver that both streams' RTP receivers share, and builds a
 * full-size and a half-size source on adjacent multicast port pairs. Events are forwarded to that
 * receiver, and shutdown stops it; snapshots are handed to the client.
 */
package com.meldavik.camera.driver.arecont;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Implementation of {@code CameraDevice} for Arecont Vision cameras.
 *
 */
public class ArecontCameraDevice extends BaseCameraDevice
{
   //This should be formatted as such:
   //protocol://ip:portnum/h264.sdp?res=full&qp=16&ssn=0&sei=on
   private static final String RTSP_URI_TEMPLATE = "rtsp://%s:%s/h264.sdp%s?res=%s&qp=%d&ssn=%d&sei=on";

   /**
    * Each constant's string becomes the res query parameter of a stream's RTSP URI.
    */
   private enum Res {
      FULL("full"), HALF("half");

      private String value;

      Res(String value)
      {
         this.value = value;
      }

      @Override
      public String toString()
      {
         return value;
      }
   }

   private int channelId;
   /**
    * When true, the channel number is inserted right after "h264.sdp" in the RTSP path, so a
    * multi-channel device serves each channel from its own SDP.
    */
   private boolean useSdpIndex;
   /**
    * Built as "<deviceId>:<channel>" and also used as the prefix of both source ids, for example
    * "<deviceId>:2:video:1".
    */
   private String id;
   private ArecontClient client;
   private ImmutableList<? extends VideoDataSource> sources;
   private ArecontEventReceiver eventReceiver;

   public ArecontCameraDevice(ArecontClient client, DriverContext context, int channelId, boolean useSdpIndex)
   {
      super(context, channelId);
      // Channel numbers start at 1, so zero or a negative channel throws IllegalArgumentException.
      Preconditions.checkArgument(channelId > 0, "Channel Id must be > 0");
      this.useSdpIndex = useSdpIndex;
      this.channelId = channelId;
      this.client = Objects.requireNonNull(client);
      // getDeviceId may make an HTTP request for the MAC address, and it throws DriverException if
      // none is returned.
      this.id = String.format("%s:%d", client.getDeviceId(), channelId);
      // This must come last, because init reads id, client, channelId and useSdpIndex through
      // rtspUri.
      init();
   }


   @Override
   public void setEventReceiver(EventReceiver receiver)
   {
      // The receiver, including null, is passed on unchanged to the event receiver created in
      // init.
      if(eventReceiver != null)
      {
         eventReceiver.setEventRecevier(receiver);
      }

   }

   @Override
   public ImmutableSet<Capabilities> getCapabilities()
   {
      return ImmutableSet.of();
   }

   @Override
   public String getId()
   {
      return id;
   }

   @Override
   public ImmutableList<? extends VideoDataSource> getVideoDataSources()
   {
      return sources;
   }

   @Override
   public PTZController getPTZController()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public FocusIrisController getFocusIrisController()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * The finally block still stops the event receiver when the base shutdown throws.
    */
   @Override
   protected void shutdown()
   {
      try
      {
         super.shutdown();
      }
      finally
      {
         eventReceiver.stop();
      }
   }

   @Override
   public ByteBuffer getSnapShot(Optional<Resolution> resolution)
   {
      // The resolution is passed through, but the client's snapshot request always asks for half
      // resolution.
      return client.getSnapShot(resolution);
   }


   private void init()
   {
      int rtspPort = client.getRtspPort();
      // This throws DeviceNotSupportedException when the camera omits width or height, which makes
      // the constructor fail.
      Resolution maxRes = client.getConfiguredMaxResolution();
      // Integer division rounds down, so 1920x1080 gives 960x540 and an odd width of 1281 gives
      // 640.
      Resolution halfRes = new Resolution(maxRes.width / 2, maxRes.height / 2);
      // The client returns 0 for the bit rate or frame rate when the device does not report it or
      // reports it badly.
      int bitrate = client.getBitRate();
      float framerate = client.getFrameRate();

      // The receiver is started before the sources are built, because each source's RTP receiver
      // is given this same instance.
      eventReceiver = new ArecontEventReceiver(this.getContext(), id);
      eventReceiver.start();

      // ArecontDeviceDriver's constructor stores the factory configuration under "CONFIG" in the
      // context.
      final ArecontDriverFactory.Configuration config =
            (ArecontDriverFactory.Configuration) getContext().getPropertyAs("CONFIG");
      // The full stream takes the base port and base+1, and the half stream takes base+2 and
      // base+3; with a base of 5000 that is 5000/5001 and 5002/5003.
      final int baseRtpPort = config.baseRtpMulticastPort();

      // Both sources advertise the same bit rate and frame rate and differ only in resolution,
      // port pair, res parameter and id suffix.
      sources = ImmutableList.of(
            RtspVideoDataSource.builder().
                  disableTcpKeepAlives().disableRtspKeepAlives().withCoercionSupport().withMulticastPorts(
                  Pair.of(Integer.valueOf(baseRtpPort), Integer.valueOf(baseRtpPort + 1))).withUnicastRtspEndpoint(rtspUri(
                  rtspPort,
                  Res.FULL)).withCredentials(getContext().getCredentials().orElse(null)).withTranportPreference(
                  getTransportPreference()).
                  withId(String.format("%s:video:1", id)).withMediaReceiver(new ArecontRtpReciever(eventReceiver, id)).
                  withEncoderConfiguration(
                        VideoEncoderConfiguration.builder().
                              withBitsPerSecond(bitrate).withFramesPerSecond(framerate).
                              withFormat(VideoFormat.H264).
                              withResolution(maxRes).build()).
                  build(),
            RtspVideoDataSource.builder().
                  disableTcpKeepAlives().disableRtspKeepAlives().withCoercionSupport().withMulticastPorts(
                  Pair.of(Integer.valueOf(baseRtpPort + 2), Integer.valueOf(baseRtpPort + 3))).withUnicastRtspEndpoint(
                  rtspUri(rtspPort, Res.HALF)).
                  withCredentials(getContext().getCredentials().orElse(null)).withTranportPreference(
                  getTransportPreference()).
                  withId(String.format("%s:video:2", id)).withMediaReceiver(new ArecontRtpReciever(eventReceiver, id)).
                  withEncoderConfiguration(
                        VideoEncoderConfiguration.builder().
                              withBitsPerSecond(bitrate).withFramesPerSecond(framerate).
                              withFormat(VideoFormat.H264).
                              withResolution(halfRes).build()).
                  build()

      );


   }

   /**
    * nextInt(65535) returns 0 to 65534, so adding 1 gives a value from 1 to 65535.
    */
   private int randomSsn()
   {
      final Random rand = new Random();
      final int kMin = 1;
      final int kMax = 65535;
      return rand.nextInt(kMax) + kMin;

   }

   private URI rtspUri(int rtspPort, Res res)
   {
      final int kDefaultQp = 16;
      return
            URI.create(String.format(RTSP_URI_TEMPLATE, this.getContext().getIpAddressAsStr(), rtspPort,
                                     useSdpIndex ? Integer.toString(this.channelId) : "", res.toString(),
                                     kDefaultQp, randomSsn()));
   }
}
