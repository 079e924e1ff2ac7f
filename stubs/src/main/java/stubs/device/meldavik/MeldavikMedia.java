// Stand-in for a Meldavik camera's encoder: its stream settings, stream discovery, video and audio output sessions (RTP over UDP), RTSP and snapshots.
package stubs.device.meldavik;

import com.meldavik.schemas.service.audiooutput._1.AudioQuality;
import com.meldavik.schemas.service.streamconfiguration._1.ConfigurationInfo;
import com.meldavik.schemas.service.streamconfiguration._1.DecimalEnumeration;
import com.meldavik.schemas.service.streamconfiguration._1.GetAllCurrentConfiguration;
import com.meldavik.schemas.service.streamconfiguration._1.GetAllCurrentConfigurationResponse;
import com.meldavik.schemas.service.streamconfiguration._1.IntRange;
import com.meldavik.schemas.service.streamconfiguration._1.Resolution;
import com.meldavik.schemas.service.streamconfiguration._1.ResolutionEnumeration;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettings;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettingsResponse;
import com.meldavik.schemas.service.streamconfiguration._1.Setting;
import com.meldavik.schemas.service.streamconfiguration._1.SettingOptions;
import com.meldavik.schemas.service.streamconfiguration._1.StreamConfigurationInfo;
import com.meldavik.schemas.service.streamconfiguration._1.StreamIDSettings;
import com.meldavik.schemas.service.streamconfiguration._1.StringEnumeration;
import com.meldavik.schemas.service.streamcontrol._1.Play;
import com.meldavik.schemas.service.streamcontrol._1.PlayResponse;
import com.meldavik.schemas.service.streamdiscovery._1.ConnectionList;
import com.meldavik.schemas.service.streamdiscovery._1.ConnectionURL;
import com.meldavik.schemas.service.streamdiscovery._1.StreamID;
import com.meldavik.schemas.service.streamdiscovery._1.StreamQuery;
import com.meldavik.schemas.service.streamdiscovery._1.StreamQueryResponse;
import com.meldavik.schemas.service.videooutput._1.Connect;
import com.meldavik.schemas.service.videooutput._1.ConnectResponse;
import com.meldavik.schemas.service.videooutput._1.Disconnect;
import com.meldavik.schemas.service.videooutput._1.DisconnectResponse;
import com.meldavik.schemas.service.videooutput._1.GetActiveSessions;
import com.meldavik.schemas.service.videooutput._1.GetActiveSessionsResponse;
import com.meldavik.schemas.service.videooutput._1.Query;
import com.meldavik.schemas.service.videooutput._1.QueryResponse;
import com.meldavik.schemas.service.videooutput._1.RefreshSession;
import com.meldavik.schemas.service.videooutput._1.RefreshSessionResponse;
import com.meldavik.schemas.service.videooutput._1.StreamCatalog;
import com.meldavik.schemas.service.videooutput._1.StreamParameters;
import com.meldavik.schemas.service.videooutput._1.StreamSession;
import com.meldavik.schemas.service.videooutput._1.VideoQuality;
import com.google.common.net.InetAddresses;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.device.rtsp.RtpSender;
import stubs.device.rtsp.RtspServer;

/**
 * Two video streams of the sample clip (the encoder's settings per stream: encoding, bitrate in
 * kbit/s, GOP, resolution, frame rate, name) and one audio stream (G.711). In RTSP mode stream
 * discovery lists each video stream at RTSP {@code /stream<n>} (with the audio track), its
 * multicast endpoint at {@code /stream<n>m} (sent to the device's own group, video to port
 * 6780+2n, audio to 6790+2n) and the snapshot at {@code /jpeg}; Optera models also serve {@code /immersive} and {@code /immersivem}.
 * A video or audio output session is made by Connect (unicast to the transport URL asked, or, with
 * none, multicast to a group the device picks), sends RTP from Play on, each frame or packet
 * carrying its capture time as userdata, and ends by Disconnect or once twice its refresh interval
 * passes without a RefreshSession.
 */
final class MeldavikMedia implements AutoCloseable
{
   static final int RTSP_PORT = 554;
   static final int MAX_SESSIONS = 4;
   private static final Logger LOG = LoggerFactory.getLogger(MeldavikMedia.class);
   private static final String[] NAMES = {"Primary", "Secondary"};
   private static final int[] BITRATES = {2000, 512};
   private static final byte[] USERDATA_UUID = "MeldavikUserData".getBytes(StandardCharsets.US_ASCII);
   private static final long NTP_TO_UNIX_SECONDS = 2_208_988_800L;

   private final InetAddress address;
   private final int httpPort;
   private final boolean rtspMode;
   private final RtspServer rtsp;
   private final List<Map<String, Setting>> streams = new ArrayList<>();
   private final List<SettingOptions> options = new ArrayList<>();
   private final Map<String, Session> sessions = new ConcurrentHashMap<>();

   private static final class Session
   {
      final boolean audio;
      final int stream;
      final InetSocketAddress destination;
      int refreshSeconds;
      long expiresAt;
      RtpSender sender;
      int plays;

      Session(boolean audio, int stream, InetSocketAddress destination, int refreshSeconds)
      {
         this.audio = audio;
         this.stream = stream;
         this.destination = destination;
         refresh(refreshSeconds);
      }

      void refresh(int seconds)
      {
         refreshSeconds = seconds;
         expiresAt = System.currentTimeMillis() + 2000L * seconds;
      }
   }

   /**
    * @param rtspMode whether the streams are offered over RTSP through stream discovery
    * @param panoramic whether the camera also serves its panoramic (immersive) streams
    */
   MeldavikMedia(InetAddress address, int httpPort, boolean rtspMode, boolean panoramic)
   {
      this.address = address;
      this.httpPort = httpPort;
      this.rtspMode = rtspMode;
      this.rtsp = new RtspServer(address, RTSP_PORT);
      for (int i = 0; i < NAMES.length; i++)
      {
         Map<String, Setting> settings = new LinkedHashMap<>();
         put(settings, text("encoding", "H264"));
         put(settings, number("bitrate", BITRATES[i]));
         put(settings, number("gop", 25));
         Setting resolution = new Setting();
         resolution.setName("resolution");
         resolution.setResolutionValue(resolution(320, 240));
         put(settings, resolution);
         Setting framerate = new Setting();
         framerate.setName("framerate");
         framerate.setDecimalValue(new BigDecimal("25"));
         put(settings, framerate);
         put(settings, text("descriptiveName", NAMES[i]));
         streams.add(settings);
         rtsp.serve("stream" + i, true);
         rtsp.serveMulticast("stream" + i + "m", new InetSocketAddress(group(), 6780 + 2 * i), new InetSocketAddress(group(), 6790 + 2 * i));
      }
      if (panoramic)
      {
         rtsp.serve("immersive", false);
         rtsp.serve("immersivem", false);
      }
      SettingOptions encoding = new SettingOptions();
      encoding.setName("encoding");
      encoding.setStringEnumeration(new StringEnumeration());
      encoding.getStringEnumeration().getValue().add("H264");
      options.add(encoding);
      options.add(range("bitrate", 64, 8000));
      options.add(range("gop", 1, 150));
      SettingOptions resolutions = new SettingOptions();
      resolutions.setName("resolution");
      resolutions.setResolutionEnumeration(new ResolutionEnumeration());
      resolutions.getResolutionEnumeration().getValue().add(resolution(320, 240));
      resolutions.getResolutionEnumeration().getValue().add(resolution(160, 120));
      options.add(resolutions);
      SettingOptions framerates = new SettingOptions();
      framerates.setName("framerate");
      framerates.setDecimalEnumeration(new DecimalEnumeration());
      for (String rate : new String[] {"25", "12.5", "6.25"})
      {
         framerates.getDecimalEnumeration().getValue().add(new BigDecimal(rate));
      }
      options.add(framerates);
   }

   void setCredentials(String user, String password)
   {
      rtsp.setCredentials(user, password);
   }

   void start()
   {
      rtsp.start();
   }

   RtspServer rtsp()
   {
      return rtsp;
   }

   void register(SoapEndpoint soap)
   {
      soap.on(Query.class, request -> {
         StreamCatalog catalog = new StreamCatalog();
         catalog.setEntries(new StreamCatalog.Entries());
         for (int i = 0; i < streams.size(); i++)
         {
            catalog.getEntries().getStreamParameters().add(videoParameters(i));
         }
         QueryResponse response = new QueryResponse();
         response.setStreamCatalog(catalog);
         return response;
      });
      soap.on(GetActiveSessions.class, request -> {
         GetActiveSessionsResponse response = new GetActiveSessionsResponse();
         response.setActiveSessions(activeSessions(false));
         response.setMaxSessions(MAX_SESSIONS);
         return response;
      });
      soap.on(Connect.class, request -> {
         StreamParameters asked = request.getStreamParameters();
         int stream = streamOf(asked.getVideoQuality());
         StreamSession session = asked.getStreamSession() == null ? new StreamSession() : asked.getStreamSession();
         String transport = session.getTransportURL();
         session.setSessionId(connect(false, stream, transport, session.getRefreshInterval()));
         session.setTransportURL(transportUrl(session.getSessionId()));
         asked.setStreamSession(session);
         ConnectResponse response = new ConnectResponse();
         response.setStreamParameters(asked);
         return response;
      });
      soap.on(RefreshSession.class, request -> {
         refresh(request.getSessionId(), request.getRefreshInterval());
         return new RefreshSessionResponse();
      });
      soap.on(Disconnect.class, request -> {
         disconnect(request.getSessionId());
         return new DisconnectResponse();
      });
      registerAudio(soap);
      soap.on(Play.class, request -> {
         play(request.getSessionId());
         return new PlayResponse();
      });
      soap.on(StreamQuery.class, request -> {
         StreamQueryResponse response = new StreamQueryResponse();
         response.setConnectionList(connections());
         return response;
      });
      soap.on(GetAllCurrentConfiguration.class, request -> {
         GetAllCurrentConfigurationResponse response = new GetAllCurrentConfigurationResponse();
         response.setResult(configuration(request.getStreamType()));
         return response;
      });
      soap.on(SaveAllSettings.class, request -> {
         save(request);
         return new SaveAllSettingsResponse();
      });
   }

   private void registerAudio(SoapEndpoint soap)
   {
      soap.on(com.meldavik.schemas.service.audiooutput._1.Query.class, request -> {
         com.meldavik.schemas.service.audiooutput._1.StreamCatalog catalog = new com.meldavik.schemas.service.audiooutput._1.StreamCatalog();
         catalog.setEntries(new com.meldavik.schemas.service.audiooutput._1.StreamCatalog.Entries());
         catalog.getEntries().getStreamParameters().add(audioParameters());
         com.meldavik.schemas.service.audiooutput._1.QueryResponse response = new com.meldavik.schemas.service.audiooutput._1.QueryResponse();
         response.setStreamCatalog(catalog);
         return response;
      });
      soap.on(com.meldavik.schemas.service.audiooutput._1.GetActiveSessions.class, request -> {
         com.meldavik.schemas.service.audiooutput._1.GetActiveSessionsResponse response =
               new com.meldavik.schemas.service.audiooutput._1.GetActiveSessionsResponse();
         response.setActiveSessions(activeSessions(true));
         response.setMaxSessions(MAX_SESSIONS);
         return response;
      });
      soap.on(com.meldavik.schemas.service.audiooutput._1.Connect.class, request -> {
         com.meldavik.schemas.service.audiooutput._1.StreamParameters asked = request.getStreamParameters();
         com.meldavik.schemas.service.audiooutput._1.StreamSession session = asked.getStreamSession() == null
               ? new com.meldavik.schemas.service.audiooutput._1.StreamSession() : asked.getStreamSession();
         session.setSessionId(connect(true, 0, session.getTransportURL(), session.getRefreshInterval()));
         session.setTransportURL(transportUrl(session.getSessionId()));
         asked.setStreamSession(session);
         com.meldavik.schemas.service.audiooutput._1.ConnectResponse response = new com.meldavik.schemas.service.audiooutput._1.ConnectResponse();
         response.setStreamParameters(asked);
         return response;
      });
      soap.on(com.meldavik.schemas.service.audiooutput._1.RefreshSession.class, request -> {
         refresh(request.getSessionId(), request.getRefreshInterval());
         return new com.meldavik.schemas.service.audiooutput._1.RefreshSessionResponse();
      });
      soap.on(com.meldavik.schemas.service.audiooutput._1.Disconnect.class, request -> {
         disconnect(request.getSessionId());
         return new com.meldavik.schemas.service.audiooutput._1.DisconnectResponse();
      });
   }

   /**
    * @return a JPEG of stream 0's resolution
    */
   byte[] snapshot()
   {
      Resolution size;
      synchronized (this)
      {
         size = streams.get(0).get("resolution").getResolutionValue();
      }
      // The snapshot is always a plain dark grey frame with nothing drawn on it, unlike a camera's
      // JPEG, which shows what its lens sees; only its size follows the settings, so after stream
      // 0's resolution is saved as 160x120 the JPEG is 160x120.
      BufferedImage picture = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = picture.createGraphics();
      g.setColor(Color.DARK_GRAY);
      g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
      g.dispose();
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      try
      {
         ImageIO.write(picture, "jpeg", jpeg);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
      return jpeg.toByteArray();
   }

   /**
    * @return the setting of a stream, or empty if it has none of that name
    */
   synchronized Optional<Setting> getSetting(int stream, String name)
   {
      return Optional.ofNullable(streams.get(stream).get(name));
   }

   /**
    * @return the sessions by id, each as "video|audio stream destination (plays)"
    */
   Map<String, String> getSessions()
   {
      expire();
      Map<String, String> all = new LinkedHashMap<>();
      sessions.forEach((id, s) -> all.put(id, (s.audio ? "audio " : "video ") + s.stream + " " + s.destination + " (" + s.plays + ")"));
      return all;
   }

   /**
    * Ends every output session (as a restart does).
    */
   void endSessions()
   {
      sessions.keySet().forEach(this::disconnect);
   }

   @Override
   public void close()
   {
      endSessions();
      rtsp.close();
   }

   /**
    * Ends the sessions that were not refreshed in time.
    */
   void expire()
   {
      long now = System.currentTimeMillis();
      sessions.forEach((id, session) -> {
         if (session.expiresAt < now)
         {
            LOG.info("Session {} lapsed", id);
            disconnect(id);
         }
      });
   }

   private String connect(boolean audio, int stream, String transport, int refreshSeconds)
   {
      expire();
      InetSocketAddress destination;
      if (transport == null || transport.isEmpty())
      {
         // Multicast: a group of the device's own, one port pair per stream.
         destination = new InetSocketAddress(group(), audio ? 6790 : 6780 + 2 * stream);
      }
      else
      {
         URI uri = URI.create(transport);
         if (!"rtp".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0)
         {
            throw new SoapEndpoint.Fault("The transport URL must be rtp://host:port: " + transport);
         }
         if (activeSessions(audio) >= MAX_SESSIONS)
         {
            throw new SoapEndpoint.Fault("No free session");
         }
         destination = new InetSocketAddress(InetAddresses.forString(uri.getHost()), uri.getPort());
      }
      String id = UUID.randomUUID().toString();
      sessions.put(id, new Session(audio, stream, destination, refreshSeconds > 0 ? refreshSeconds : 30));
      LOG.info("{} session {} of stream {} to {}", audio ? "Audio" : "Video", id, stream, destination);
      return id;
   }

   private String transportUrl(String session)
   {
      InetSocketAddress destination = sessions.get(session).destination;
      return "rtp://" + InetAddresses.toUriString(destination.getAddress()) + ":" + destination.getPort();
   }

   private int activeSessions(boolean audio)
   {
      expire();
      return (int) sessions.values().stream().filter(s -> s.audio == audio && !s.destination.getAddress().isMulticastAddress()).count();
   }

   private void refresh(String id, int seconds)
   {
      session(id).refresh(seconds > 0 ? seconds : 30);
   }

   private void play(String id)
   {
      Session session = session(id);
      synchronized (session)
      {
         session.plays++;
         if (session.sender != null)
         {
            // Playing already: a key frame is asked, which the clip gives each second anyway.
            LOG.info("Key frame asked on session {}", id);
            return;
         }
         try
         {
            session.sender = new RtpSender(address, session.destination, session.audio, () -> List.of(userdataSei()), MeldavikMedia::userdata);
         }
         catch (IOException e)
         {
            throw new SoapEndpoint.Fault("Cannot send to " + session.destination + ": " + e.getMessage());
         }
      }
   }

   private void disconnect(String id)
   {
      Session session = id == null ? null : sessions.remove(id);
      if (session != null)
      {
         synchronized (session)
         {
            if (session.sender != null)
            {
               session.sender.close();
            }
         }
         LOG.info("Session {} ended", id);
      }
   }

   private Session session(String id)
   {
      expire();
      Session session = id == null ? null : sessions.get(id);
      if (session == null)
      {
         throw new SoapEndpoint.Fault("No such session: " + id);
      }
      return session;
   }

   /**
    * The capture time, now, as userdata: "UDT=" and the NTP time in 16 hex digits.
    */
   static byte[] userdata()
   {
      long millis = System.currentTimeMillis();
      long ntp = (millis / 1000 + NTP_TO_UNIX_SECONDS) << 32 | ((millis % 1000) << 32) / 1000;
      return String.format("UDT=%016X", ntp).getBytes(StandardCharsets.US_ASCII);
   }

   /**
    * An H.264 SEI NAL unit of user data unregistered (payload type 5): a UUID, then the userdata.
    */
   private static byte[] userdataSei()
   {
      byte[] userdata = userdata();
      byte[] sei = new byte[3 + USERDATA_UUID.length + userdata.length + 1];
      sei[0] = 6;
      sei[1] = 5;
      sei[2] = (byte) (USERDATA_UUID.length + userdata.length);
      System.arraycopy(USERDATA_UUID, 0, sei, 3, USERDATA_UUID.length);
      System.arraycopy(userdata, 0, sei, 3 + USERDATA_UUID.length, userdata.length);
      sei[sei.length - 1] = (byte) 0x80;
      return sei;
   }

   private synchronized StreamParameters videoParameters(int stream)
   {
      Map<String, Setting> settings = streams.get(stream);
      VideoQuality quality = new VideoQuality();
      quality.setFormat(settings.get("encoding").getStringValue().equals("H264") ? "H.264" : settings.get("encoding").getStringValue());
      quality.setBitrate((int) (settings.get("bitrate").getIntValue() * 1000));
      quality.setFramerate(settings.get("framerate").getDecimalValue());
      quality.setCustomResWidth(settings.get("resolution").getResolutionValue().getWidth());
      quality.setCustomResHeight(settings.get("resolution").getResolutionValue().getHeight());
      StreamParameters parameters = new StreamParameters();
      parameters.setVideoQuality(quality);
      return parameters;
   }

   private static com.meldavik.schemas.service.audiooutput._1.StreamParameters audioParameters()
   {
      AudioQuality quality = new AudioQuality();
      quality.setFormat("g711");
      quality.setSamplerate(8000);
      quality.setSamplesize(8);
      com.meldavik.schemas.service.audiooutput._1.StreamParameters parameters = new com.meldavik.schemas.service.audiooutput._1.StreamParameters();
      parameters.setAudioQuality(quality);
      return parameters;
   }

   /**
    * @return the stream whose quality is the one asked
    */
   private synchronized int streamOf(VideoQuality asked)
   {
      for (int i = 0; asked != null && i < streams.size(); i++)
      {
         VideoQuality offered = videoParameters(i).getVideoQuality();
         if (offered.getFormat().equals(asked.getFormat()) && offered.getBitrate() == asked.getBitrate()
               && Objects.equals(offered.getCustomResWidth(), asked.getCustomResWidth())
               && Objects.equals(offered.getCustomResHeight(), asked.getCustomResHeight())
               && asked.getFramerate() != null && offered.getFramerate().compareTo(asked.getFramerate()) == 0)
         {
            return i;
         }
      }
      throw new SoapEndpoint.Fault("No stream of the quality asked");
   }

   /**
    * @return the multicast group of the device's own
    */
   private String group()
   {
      byte[] ip = address.getAddress();
      return String.format("239.%d.%d.%d", ip[1] & 0xFF, ip[2] & 0xFF, ip[3] & 0xFF);
   }

   private ConnectionList connections()
   {
      if (!rtspMode)
      {
         throw new SoapEndpoint.Fault("Stream discovery is off");
      }
      ConnectionList list = new ConnectionList();
      for (int i = 0; i < streams.size(); i++)
      {
         for (String transmission : new String[] {"unicast", "multicast"})
         {
            String path = "stream" + i + (transmission.equals("multicast") ? "m" : "");
            list.getConnectionURL().add(connection(rtsp.uri(path).toString(), transmission, "video/H264", i));
         }
      }
      list.getConnectionURL().add(connection("http://" + InetAddresses.toUriString(address) + ":" + httpPort + "/jpeg", "unicast", "image/jpeg", 0));
      return list;
   }

   private static ConnectionURL connection(String address, String transmission, String mimeType, int stream)
   {
      ConnectionURL connection = new ConnectionURL();
      connection.setAddress(address);
      connection.setTransmission(transmission);
      connection.setMimeType(mimeType);
      StreamID id = new StreamID();
      id.setType("video");
      id.setId(stream);
      connection.getStream().add(id);
      return connection;
   }

   private synchronized ConfigurationInfo configuration(String streamType)
   {
      if (!"video".equals(streamType))
      {
         throw new SoapEndpoint.Fault("No streams of type " + streamType);
      }
      ConfigurationInfo info = new ConfigurationInfo();
      for (int i = 0; i < streams.size(); i++)
      {
         StreamConfigurationInfo stream = new StreamConfigurationInfo();
         com.meldavik.schemas.service.streamconfiguration._1.StreamID id = new com.meldavik.schemas.service.streamconfiguration._1.StreamID();
         id.setId(i);
         stream.setStream(id);
         stream.setResult(new StreamConfigurationInfo.Result());
         stream.getResult().getSetting().addAll(streams.get(i).values());
         stream.getResult().getSettingOptions().addAll(options);
         info.getStreamInfo().add(stream);
      }
      return info;
   }

   /**
    * Checks every setting of the request, then takes them all; a setting it does not name stays.
    */
   private synchronized void save(SaveAllSettings request)
   {
      configuration(request.getStreamType());
      if (request.getStreamSettingsList() == null)
      {
         throw new SoapEndpoint.Fault("No settings given");
      }
      List<StreamIDSettings> all = request.getStreamSettingsList().getStreamIDSettings();
      for (StreamIDSettings stream : all)
      {
         if (stream.getStream() == null || stream.getStream().getId() < 0 || stream.getStream().getId() >= streams.size())
         {
            throw new SoapEndpoint.Fault("No such stream");
         }
         for (Setting setting : stream.getSettings() == null ? List.<Setting>of() : stream.getSettings().getSetting())
         {
            check(setting);
         }
      }
      for (StreamIDSettings stream : all)
      {
         if (stream.getSettings() != null)
         {
            stream.getSettings().getSetting().forEach(setting -> put(streams.get(stream.getStream().getId()), setting));
         }
      }
   }

   private void check(Setting setting)
   {
      Setting current = streams.get(0).get(setting.getName());
      if (current == null)
      {
         throw new SoapEndpoint.Fault("No setting " + setting.getName());
      }
      boolean typed = (current.getStringValue() != null) == (setting.getStringValue() != null)
            && (current.getIntValue() != null) == (setting.getIntValue() != null)
            && (current.getDecimalValue() != null) == (setting.getDecimalValue() != null)
            && (current.getResolutionValue() != null) == (setting.getResolutionValue() != null);
      SettingOptions option = options.stream().filter(o -> o.getName().equals(setting.getName())).findFirst().orElse(null);
      boolean valid = typed && (option == null
            || option.getStringEnumeration() != null && option.getStringEnumeration().getValue().contains(setting.getStringValue())
            || option.getIntRange() != null && setting.getIntValue() >= option.getIntRange().getMinValue()
                  && setting.getIntValue() <= option.getIntRange().getMaxValue()
            || option.getDecimalEnumeration() != null
                  && option.getDecimalEnumeration().getValue().stream().anyMatch(v -> v.compareTo(setting.getDecimalValue()) == 0)
            || option.getResolutionEnumeration() != null && option.getResolutionEnumeration().getValue().stream()
                  .anyMatch(r -> r.getWidth() == setting.getResolutionValue().getWidth() && r.getHeight() == setting.getResolutionValue().getHeight()));
      if (!valid)
      {
         throw new SoapEndpoint.Fault("Invalid value for " + setting.getName());
      }
   }

   private static void put(Map<String, Setting> settings, Setting setting)
   {
      settings.put(setting.getName(), setting);
   }

   private static Setting text(String name, String value)
   {
      Setting setting = new Setting();
      setting.setName(name);
      setting.setStringValue(value);
      return setting;
   }

   private static Setting number(String name, long value)
   {
      Setting setting = new Setting();
      setting.setName(name);
      setting.setIntValue(value);
      return setting;
   }

   private static SettingOptions range(String name, int min, int max)
   {
      IntRange range = new IntRange();
      range.setMinValue(min);
      range.setMaxValue(max);
      SettingOptions option = new SettingOptions();
      option.setName(name);
      option.setIntRange(range);
      return option;
   }

   private static Resolution resolution(int width, int height)
   {
      Resolution resolution = new Resolution();
      resolution.setWidth(width);
      resolution.setHeight(height);
      return resolution;
   }
}
