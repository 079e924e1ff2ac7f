// Stand-in for an ONVIF device's media service (trt): its sources, configurations and profiles, stream and snapshot URIs.
package stubs.device.onvif;

import static stubs.device.onvif.OnvifDevice.TRT;
import static stubs.device.onvif.OnvifDevice.text;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.onvif.ver10.media.wsdl.AddAudioEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.AddAudioSourceConfigurationResponse;
import org.onvif.ver10.media.wsdl.AddPTZConfigurationResponse;
import org.onvif.ver10.media.wsdl.AddVideoAnalyticsConfigurationResponse;
import org.onvif.ver10.media.wsdl.AddVideoEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.AddVideoSourceConfigurationResponse;
import org.onvif.ver10.media.wsdl.CreateProfileResponse;
import org.onvif.ver10.media.wsdl.GetAudioEncoderConfigurationOptionsResponse;
import org.onvif.ver10.media.wsdl.GetAudioSourcesResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioEncoderConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioSourceConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoEncoderConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoSourceConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetProfilesResponse;
import org.onvif.ver10.media.wsdl.GetSnapshotUriResponse;
import org.onvif.ver10.media.wsdl.GetStreamUriResponse;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.GetVideoSourceConfigurationOptionsResponse;
import org.onvif.ver10.media.wsdl.GetVideoSourceConfigurationResponse;
import org.onvif.ver10.media.wsdl.GetVideoSourcesResponse;
import org.onvif.ver10.media.wsdl.SetAudioEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.SetSynchronizationPointResponse;
import org.onvif.ver10.media.wsdl.SetVideoEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.SetVideoSourceConfigurationResponse;
import org.onvif.ver10.schema.AudioEncoderConfiguration;
import org.onvif.ver10.schema.AudioEncoderConfigurationOption;
import org.onvif.ver10.schema.AudioEncoderConfigurationOptions;
import org.onvif.ver10.schema.AudioEncoding;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver10.schema.H264Configuration;
import org.onvif.ver10.schema.H264Options;
import org.onvif.ver10.schema.H264Options2;
import org.onvif.ver10.schema.H264Profile;
import org.onvif.ver10.schema.IPAddress;
import org.onvif.ver10.schema.IPType;
import org.onvif.ver10.schema.IntList;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.IntRectangle;
import org.onvif.ver10.schema.IntRectangleRange;
import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.MulticastConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;
import org.onvif.ver10.schema.VideoEncoderOptionsExtension;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.schema.VideoRateControl;
import org.onvif.ver10.schema.VideoResolution;
import org.onvif.ver10.schema.VideoSource;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver10.schema.VideoSourceConfigurationOptions;
import org.w3c.dom.Element;

import stubs.device.onvif.OnvifDevice.Fault;

/**
 * The media service: one video source (1920x1080) and one audio source, the configurations of
 * them (a source, two H.264 encoders, an analytics, a source and a G.711 encoder of audio) and
 * the profiles that join them, at first a main and a sub stream. Profiles can be made and
 * configurations added to them, changed and read back; each profile streams the sample clip
 * through the RTSP stand-in under its token, and as RTP multicast under {@code <token>/multicast}
 * to the groups of its encoder configurations; a snapshot is a black JPEG of its encoder's
 * resolution.
 */
final class MediaService
{
   static final int MAXIMUM_NUMBER_OF_PROFILES = 10;
   static final String VIDEO_SOURCE = "VideoSource_1";
   static final String VIDEO_SOURCE_CONFIGURATION = "VideoSourceConfig_1";
   private static final String AUDIO_SOURCE = "AudioSource_1";
   private static final int[][] RESOLUTIONS = {{1920, 1080}, {1280, 720}, {704, 480}, {640, 480}, {320, 240}};
   private static final int MAX_FRAME_RATE = 30;

   private final OnvifDevice device;
   private final Map<String, Profile> profiles = new LinkedHashMap<>();
   private final Map<String, VideoSourceConfiguration> videoSources = new LinkedHashMap<>();
   private final Map<String, VideoEncoderConfiguration> videoEncoders = new LinkedHashMap<>();
   private final Map<String, VideoAnalyticsConfiguration> analytics = new LinkedHashMap<>();
   private final Map<String, AudioSourceConfiguration> audioSources = new LinkedHashMap<>();
   private final Map<String, AudioEncoderConfiguration> audioEncoders = new LinkedHashMap<>();
   private int profilesCreated;
   int synchronizationPoints;

   MediaService(OnvifDevice device)
   {
      this.device = device;
      VideoSourceConfiguration videoSource = entity(new VideoSourceConfiguration(), VIDEO_SOURCE_CONFIGURATION, videoSources);
      videoSource.setSourceToken(VIDEO_SOURCE);
      videoSource.setBounds(rectangle(1920, 1080));
      videoEncoder("VideoEncoder_1", 1920, 1080, 25, 4096, 25, H264Profile.MAIN, 1);
      videoEncoder("VideoEncoder_2", 640, 480, 15, 1024, 15, H264Profile.BASELINE, 2);
      entity(new VideoAnalyticsConfiguration(), "VideoAnalytics_1", analytics);
      entity(new AudioSourceConfiguration(), "AudioSourceConfig_1", audioSources).setSourceToken(AUDIO_SOURCE);
      AudioEncoderConfiguration audio = entity(new AudioEncoderConfiguration(), "AudioEncoder_1", audioEncoders);
      audio.setEncoding(AudioEncoding.G_711);
      audio.setBitrate(64);
      audio.setSampleRate(8);
      audio.setMulticast(multicast(3));
      audio.setSessionTimeout(OnvifDevice.DATATYPES.newDuration(60_000));
      for (int i = 1; i <= 2; i++)
      {
         Profile profile = new Profile();
         profile.setToken("Profile_" + i);
         profile.setName(i == 1 ? "MainStream" : "SubStream");
         profile.setVideoSourceConfiguration(videoSource);
         profile.setVideoEncoderConfiguration(videoEncoders.get("VideoEncoder_" + i));
         profile.setVideoAnalyticsConfiguration(analytics.get("VideoAnalytics_1"));
         profiles.put(profile.getToken(), profile);
      }
      profiles.get("Profile_1").setAudioSourceConfiguration(audioSources.get("AudioSourceConfig_1"));
      profiles.get("Profile_1").setAudioEncoderConfiguration(audio);
      profilesCreated = profiles.size();

      device.on(TRT, "GetProfiles", (r, p) -> {
         GetProfilesResponse response = new GetProfilesResponse();
         response.getProfiles().addAll(profiles.values());
         return response;
      });
      device.on(TRT, "GetVideoSources", (r, p) -> {
         VideoSource source = new VideoSource();
         source.setToken(VIDEO_SOURCE);
         source.setFramerate(25);
         source.setResolution(resolution(1920, 1080));
         GetVideoSourcesResponse response = new GetVideoSourcesResponse();
         response.getVideoSources().add(source);
         return response;
      });
      device.on(TRT, "GetAudioSources", (r, p) -> {
         AudioSource source = new AudioSource();
         source.setToken(AUDIO_SOURCE);
         source.setChannels(1);
         GetAudioSourcesResponse response = new GetAudioSourcesResponse();
         response.getAudioSources().add(source);
         return response;
      });
      device.on(TRT, "CreateProfile", (r, p) -> createProfile(text(r, "Name"), text(r, "Token")));
      device.on(TRT, "AddVideoSourceConfiguration", (r, p) -> add(r, videoSources, Profile::setVideoSourceConfiguration,
                                                                  new AddVideoSourceConfigurationResponse()));
      device.on(TRT, "AddVideoEncoderConfiguration", (r, p) -> add(r, videoEncoders, Profile::setVideoEncoderConfiguration,
                                                                   new AddVideoEncoderConfigurationResponse()));
      device.on(TRT, "AddVideoAnalyticsConfiguration", (r, p) -> add(r, analytics, Profile::setVideoAnalyticsConfiguration,
                                                                     new AddVideoAnalyticsConfigurationResponse()));
      device.on(TRT, "AddAudioSourceConfiguration", (r, p) -> add(r, audioSources, Profile::setAudioSourceConfiguration,
                                                                  new AddAudioSourceConfigurationResponse()));
      device.on(TRT, "AddAudioEncoderConfiguration", (r, p) -> add(r, audioEncoders, Profile::setAudioEncoderConfiguration,
                                                                   new AddAudioEncoderConfigurationResponse()));
      device.on(TRT, "AddPTZConfiguration", (r, p) -> add(r, device.ptz.configurations, Profile::setPTZConfiguration,
                                                          new AddPTZConfigurationResponse()));
      device.on(TRT, "GetCompatibleVideoSourceConfigurations", (r, p) -> compatible(r, new GetCompatibleVideoSourceConfigurationsResponse(),
                                                                        GetCompatibleVideoSourceConfigurationsResponse::getConfigurations, videoSources));
      device.on(TRT, "GetCompatibleVideoEncoderConfigurations", (r, p) -> compatible(r, new GetCompatibleVideoEncoderConfigurationsResponse(),
                                                                        GetCompatibleVideoEncoderConfigurationsResponse::getConfigurations, videoEncoders));
      device.on(TRT, "GetCompatibleAudioSourceConfigurations", (r, p) -> compatible(r, new GetCompatibleAudioSourceConfigurationsResponse(),
                                                                        GetCompatibleAudioSourceConfigurationsResponse::getConfigurations, audioSources));
      device.on(TRT, "GetCompatibleAudioEncoderConfigurations", (r, p) -> compatible(r, new GetCompatibleAudioEncoderConfigurationsResponse(),
                                                                        GetCompatibleAudioEncoderConfigurationsResponse::getConfigurations, audioEncoders));
      device.on(TRT, "GetVideoSourceConfigurationOptions", (r, p) -> {
         IntRectangleRange bounds = new IntRectangleRange();
         bounds.setWidthRange(range(160, 1920));
         bounds.setHeightRange(range(120, 1080));
         VideoSourceConfigurationOptions options = new VideoSourceConfigurationOptions();
         options.setBoundsRange(bounds);
         options.getVideoSourceTokensAvailable().add(VIDEO_SOURCE);
         GetVideoSourceConfigurationOptionsResponse response = new GetVideoSourceConfigurationOptionsResponse();
         response.setOptions(options);
         return response;
      });
      device.on(TRT, "GetVideoSourceConfiguration", (r, p) -> {
         GetVideoSourceConfigurationResponse response = new GetVideoSourceConfigurationResponse();
         response.setConfiguration(need(videoSources, text(r, "ConfigurationToken")));
         return response;
      });
      // Configurations live only in this object's maps and go back to the two built in the
      // constructor with every new instance, whereas a real device keeps a changed configuration
      // across reboots.
      device.on(TRT, "SetVideoSourceConfiguration", (r, p) -> {
         VideoSourceConfiguration configuration = OnvifDevice.read(r, "Configuration", VideoSourceConfiguration.class);
         IntRectangle bounds = configuration.getBounds();
         if (!VIDEO_SOURCE.equals(configuration.getSourceToken()) || bounds == null || bounds.getWidth() > 1920 || bounds.getHeight() > 1080)
         {
            throw Fault.sender("Configuration not possible", "InvalidArgVal", "ConfigModify");
         }
         replace(videoSources, configuration, Profile::getVideoSourceConfiguration, Profile::setVideoSourceConfiguration);
         return new SetVideoSourceConfigurationResponse();
      });
      // The options are one fixed set for every profile and configuration, and the tokens are only
      // checked to exist, whereas a real device may narrow the options to the profile or
      // configuration it is asked about.
      device.on(TRT, "GetVideoEncoderConfigurationOptions", (r, p) -> {
         if (text(r, "ProfileToken") != null)
         {
            profile(text(r, "ProfileToken"));
         }
         if (text(r, "ConfigurationToken") != null)
         {
            need(videoEncoders, text(r, "ConfigurationToken"));
         }
         VideoEncoderOptionsExtension extension = new VideoEncoderOptionsExtension();
         extension.setH264(h264Options(new H264Options2()));
         extension.getH264().setBitrateRange(range(64, 16384));
         VideoEncoderConfigurationOptions options = new VideoEncoderConfigurationOptions();
         options.setH264(h264Options(new H264Options()));
         options.setExtension(extension);
         GetVideoEncoderConfigurationOptionsResponse response = new GetVideoEncoderConfigurationOptionsResponse();
         response.setOptions(options);
         return response;
      });
      device.on(TRT, "GetVideoEncoderConfiguration", (r, p) -> {
         GetVideoEncoderConfigurationResponse response = new GetVideoEncoderConfigurationResponse();
         response.setConfiguration(need(videoEncoders, text(r, "ConfigurationToken")));
         return response;
      });
      device.on(TRT, "SetVideoEncoderConfiguration", (r, p) -> {
         VideoEncoderConfiguration configuration = OnvifDevice.read(r, "Configuration", VideoEncoderConfiguration.class);
         VideoResolution resolution = configuration.getResolution();
         VideoRateControl rate = configuration.getRateControl();
         // Only the encoding, the resolution and the frame rate limit are checked; bitrate, GOV
         // length, quality and H.264 profile are stored as sent, even outside the ranges
         // GetVideoEncoderConfigurationOptions reports, where a real device answers ConfigModify
         // for settings it cannot take.
         if (configuration.getEncoding() != VideoEncoding.H_264 || resolution == null
             || Arrays.stream(RESOLUTIONS).noneMatch(wh -> wh[0] == resolution.getWidth() && wh[1] == resolution.getHeight())
             || rate != null && (rate.getFrameRateLimit() < 1 || rate.getFrameRateLimit() > MAX_FRAME_RATE))
         {
            throw Fault.sender("Configuration not possible", "InvalidArgVal", "ConfigModify");
         }
         replace(videoEncoders, configuration, Profile::getVideoEncoderConfiguration, Profile::setVideoEncoderConfiguration);
         return new SetVideoEncoderConfigurationResponse();
      });
      device.on(TRT, "GetAudioEncoderConfigurationOptions", (r, p) -> {
         AudioEncoderConfigurationOption option = new AudioEncoderConfigurationOption();
         option.setEncoding(AudioEncoding.G_711);
         option.setBitrateList(new IntList());
         option.getBitrateList().getItems().add(64);
         option.setSampleRateList(new IntList());
         option.getSampleRateList().getItems().add(8);
         AudioEncoderConfigurationOptions options = new AudioEncoderConfigurationOptions();
         options.getOptions().add(option);
         GetAudioEncoderConfigurationOptionsResponse response = new GetAudioEncoderConfigurationOptionsResponse();
         response.setOptions(options);
         return response;
      });
      device.on(TRT, "SetAudioEncoderConfiguration", (r, p) -> {
         AudioEncoderConfiguration configuration = OnvifDevice.read(r, "Configuration", AudioEncoderConfiguration.class);
         // Only the encoding is checked; a bitrate or sample rate other than the single values
         // offered (64 and 8) is stored as sent.
         if (configuration.getEncoding() != AudioEncoding.G_711)
         {
            throw Fault.sender("Configuration not possible", "InvalidArgVal", "ConfigModify");
         }
         replace(audioEncoders, configuration, Profile::getAudioEncoderConfiguration, Profile::setAudioEncoderConfiguration);
         return new SetAudioEncoderConfigurationResponse();
      });
      device.on(TRT, "GetStreamUri", (r, p) -> {
         Profile profile = profile(text(r, "ProfileToken"));
         if (profile.getVideoSourceConfiguration() == null || profile.getVideoEncoderConfiguration() == null)
         {
            throw Fault.receiver("The profile has no video", "Action", "IncompleteConfiguration");
         }
         String path = profile.getToken();
         AudioEncoderConfiguration audioEncoder = profile.getAudioEncoderConfiguration();
         // Only the Stream part of the stream setup is read here, and the Transport protocol the
         // client asks for (UDP, TCP, RTSP or HTTP) is never looked at, so every request that is
         // not RTP-Multicast gets the same RTSP URI, unlike a real device, which answers for the
         // transport asked.
         if ("RTP-Multicast".equals(text(r, "Stream")))
         {
            // sent to the groups and ports its encoder configurations give
            path += "/multicast";
            device.rtsp.serveMulticast(path, group(profile.getVideoEncoderConfiguration().getMulticast()),
                                       audioEncoder == null || audioEncoder.getMulticast() == null ? null : group(audioEncoder.getMulticast()));
         }
         else
         {
            device.rtsp.serve(path, audioEncoder != null);
         }
         GetStreamUriResponse response = new GetStreamUriResponse();
         response.setMediaUri(uri(device.rtsp.uri(path).toString()));
         return response;
      });
      device.on(TRT, "GetSnapshotUri", (r, p) -> {
         GetSnapshotUriResponse response = new GetSnapshotUriResponse();
         response.setMediaUri(uri(device.url("/onvif/snapshot/" + profile(text(r, "ProfileToken")).getToken() + ".jpg")));
         return response;
      });
      device.on(TRT, "SetSynchronizationPoint", (r, p) -> {
         profile(text(r, "ProfileToken"));
         // The call is only counted, and no stream gets a key frame from it, whereas on a real
         // device it makes the profile's streams start again from a synchronization point such as
         // an I-frame.
         synchronizationPoints++;
         return new SetSynchronizationPointResponse();
      });
   }

   /**
    * @return a black JPEG of the resolution of the profile's encoder, or null where it has none
    */
   byte[] snapshot(String profileToken)
   {
      // The picture is always all black, not a frame of a scene as a real camera gives; only its
      // size follows the encoder's current resolution, so SetVideoEncoderConfiguration changes it.
      Profile profile = profiles.get(profileToken);
      if (profile == null || profile.getVideoEncoderConfiguration() == null)
      {
         return null;
      }
      VideoResolution resolution = profile.getVideoEncoderConfiguration().getResolution();
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      try
      {
         ImageIO.write(new BufferedImage(resolution.getWidth(), resolution.getHeight(), BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
      return jpeg.toByteArray();
   }

   Profile profile(String token)
   {
      Profile profile = profiles.get(token);
      if (profile == null)
      {
         throw Fault.sender("No such profile " + token, "InvalidArgVal", "NoProfile");
      }
      return profile;
   }

   private CreateProfileResponse createProfile(String name, String token)
   {
      if (profiles.size() >= MAXIMUM_NUMBER_OF_PROFILES)
      {
         throw Fault.receiver("Maximum number of profiles reached", "Action", "MaxNVTProfiles");
      }
      if (token != null && profiles.containsKey(token))
      {
         throw Fault.sender("Profile token already exists", "InvalidArgVal", "ProfileExists");
      }
      Profile profile = new Profile();
      profile.setToken(token == null ? "Profile_" + ++profilesCreated : token);
      profile.setName(name);
      profiles.put(profile.getToken(), profile);
      CreateProfileResponse response = new CreateProfileResponse();
      response.setProfile(profile);
      return response;
   }

   /**
    * @return the answer with every configuration of a kind, as compatible with the profile named
    */
   private <R, T> R compatible(Element request, R response, Function<R, List<T>> list, Map<String, T> configurations)
   {
      profile(text(request, "ProfileToken"));
      list.apply(response).addAll(configurations.values());
      return response;
   }

   private <T extends ConfigurationEntity> Object add(Element request, Map<String, T> configurations, BiConsumer<Profile, T> set, Object response)
   {
      Profile profile = profile(text(request, "ProfileToken"));
      set.accept(profile, need(configurations, text(request, "ConfigurationToken")));
      return response;
   }

   /**
    * Puts a configuration in the place of the one of its token, in each profile too.
    */
   private <T extends ConfigurationEntity> void replace(Map<String, T> configurations, T configuration, Function<Profile, T> get,
                                                        BiConsumer<Profile, T> set)
   {
      need(configurations, configuration.getToken());
      configurations.put(configuration.getToken(), configuration);
      profiles.values().stream().filter(p -> get.apply(p) != null && get.apply(p).getToken().equals(configuration.getToken()))
              .forEach(p -> set.accept(p, configuration));
   }

   private static <T> T need(Map<String, T> configurations, String token)
   {
      T configuration = configurations.get(token);
      if (configuration == null)
      {
         throw Fault.sender("No such configuration " + token, "InvalidArgVal", "NoConfig");
      }
      return configuration;
   }

   private static <T extends ConfigurationEntity> T entity(T entity, String token, Map<String, T> configurations)
   {
      entity.setToken(token);
      entity.setName(token);
      configurations.put(token, entity);
      return entity;
   }

   private void videoEncoder(String token, int width, int height, int frameRate, int bitrate, int gov, H264Profile h264Profile, int group)
   {
      VideoRateControl rate = new VideoRateControl();
      rate.setFrameRateLimit(frameRate);
      rate.setEncodingInterval(1);
      rate.setBitrateLimit(bitrate);
      H264Configuration h264 = new H264Configuration();
      h264.setGovLength(gov);
      h264.setH264Profile(h264Profile);
      VideoEncoderConfiguration encoder = entity(new VideoEncoderConfiguration(), token, videoEncoders);
      encoder.setEncoding(VideoEncoding.H_264);
      encoder.setResolution(resolution(width, height));
      encoder.setQuality(5);
      encoder.setRateControl(rate);
      encoder.setH264(h264);
      encoder.setMulticast(multicast(group));
      encoder.setSessionTimeout(OnvifDevice.DATATYPES.newDuration(60_000));
   }

   /**
    * @return 239.255.x.n:5000 + 2n, x being the last byte of its address
    */
   private MulticastConfiguration multicast(int group)
   {
      IPAddress address = new IPAddress();
      address.setType(IPType.I_PV_4);
      address.setIPv4Address(String.format("239.255.%d.%d", device.address.getAddress()[3] & 0xff, group));
      MulticastConfiguration multicast = new MulticastConfiguration();
      multicast.setAddress(address);
      multicast.setPort(5000 + 2 * group);
      multicast.setTTL(1);
      multicast.setAutoStart(false);
      return multicast;
   }

   private static InetSocketAddress group(MulticastConfiguration multicast)
   {
      return new InetSocketAddress(multicast.getAddress().getIPv4Address(), multicast.getPort());
   }

   private static <T extends H264Options> T h264Options(T options)
   {
      for (int[] wh : RESOLUTIONS)
      {
         options.getResolutionsAvailable().add(resolution(wh[0], wh[1]));
      }
      options.setGovLengthRange(range(1, 300));
      options.setFrameRateRange(range(1, MAX_FRAME_RATE));
      options.setEncodingIntervalRange(range(1, 1));
      options.getH264ProfilesSupported().addAll(List.of(H264Profile.BASELINE, H264Profile.MAIN, H264Profile.HIGH));
      return options;
   }

   private static VideoResolution resolution(int width, int height)
   {
      VideoResolution resolution = new VideoResolution();
      resolution.setWidth(width);
      resolution.setHeight(height);
      return resolution;
   }

   private static IntRectangle rectangle(int width, int height)
   {
      IntRectangle rectangle = new IntRectangle();
      rectangle.setWidth(width);
      rectangle.setHeight(height);
      return rectangle;
   }

   private static IntRange range(int min, int max)
   {
      IntRange range = new IntRange();
      range.setMin(min);
      range.setMax(max);
      return range;
   }

   private static MediaUri uri(String uri)
   {
      MediaUri mediaUri = new MediaUri();
      mediaUri.setUri(uri);
      return mediaUri;
   }
}
