/*
 * Keeps the primary and optional secondary ONVIF media profiles chosen at build time, with one
 * RTSP video datasource per profile in a two-slot list (slot 0 primary, slot 1 secondary) and an
 * optional audio datasource built from the primary profile. Builder.build() checks its inputs,
 * asks MediaConfigurationHelper for the profiles, copies its fields in, and then calls init() to
 * fill the slots. refresh() fetches the profiles again by token, and update() rebuilds or clears a
 * datasource only when the compared encoder fields differ. getStreamSettings() and
 * setStreamSettings() match the fetched profiles to datasource ids so they can read encoder
 * options or push changed encoder configurations. The state readers and refresh() are synchronized
 * on the instance.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.onvif.ver10.media.wsdl.GetProfiles;
import org.onvif.ver10.media.wsdl.GetProfilesResponse;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptions;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.onvif.ver10.media.wsdl.SetVideoEncoderConfiguration;
import org.onvif.ver10.media.wsdl.SetVideoEncoderConfigurationResponse;
import org.onvif.ver10.schema.AudioEncoderConfiguration;
import org.onvif.ver10.schema.AudioEncoding;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.MulticastConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;
import org.onvif.ver10.schema.VideoRateControl;
import org.onvif.ver10.schema.VideoResolution;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is designed to handle getting and managing the RTSP DataSource associated with an ONVIF
 * camera.  At a high level there is only ever a single RTSP DataSource per ONVIF profile obtained from the
 * camera.  In this way it also keeps track of the video configuration associated with an ONVIF profile, this
 * way it can rebuild the DataSource when necessary as well as not rebuilding it if the configuration has
 * not changed.
 */
public class OnvifDataSourcesManager {
  private final static Logger LOG = LoggerFactory.getLogger(OnvifDataSourcesManager.class);
  /**
   * SOAP action values sent with the GetProfiles, GetVideoEncoderConfigurationOptions and
   * SetVideoEncoderConfiguration requests to the media service.
   */
  private static final String GET_PROFILES_SOAPACTION = "http://www.onvif.org/ver10/media/wsdl/GetProfiles";
  private static final String GET_VEC_OPTIONS_SOAPACTION = "http://www.onvif.org/ver10/media/wsdl/GetVideoEncoderConfigurationOptions";
  private static final String SET_VEC_SOAPACTION = "http://www.onvif.org/ver10/media/wsdl/SetVideoEncoderConfiguration";

  /**
   * Prefix of each video datasource id, which is built as "cameraId:profileToken".
   */
  private String cameraId;
  private OnvifService mediaService;
  /**
   * Set by configureAudio() and used as the prefix of the name that the audio datasource id is
   * derived from.
   */
  private String audioDeviceId;

  /**
   * Profiles held now. update() replaces both, so either can become empty after a refresh when the
   * device no longer returns its token.
   */
  private Optional<Profile> primary;
  private Optional<Profile> secondary;
  /**
   * The constructor replaces this immutable default with a mutable two-element list, because
   * updateProfile() and init() call set() on fixed indexes and an ImmutableList would throw
   * UnsupportedOperationException.
   */
  private List<VideoDataSource> datasources = ImmutableList.of();

  private DeviceInformation deviceInfo;

  /**
   * Passed to RtspUriUtil.getMulticastUri() for every datasource built.
   */
  private boolean isRtpMulticastSupported;

  private Optional<OnvifRtspAudioDataSource> audioDataSource;
  /**
   * Selects the profiles during build() and applies audio setup in configureAudio().
   */
  private MediaConfigurationHelper helper;
  /**
   * Handed to each new datasource. setTransportPreference() also pushes it to the existing video
   * datasources.
   */
  private TransportPreference transportPreference;

  /**
   * Private, so instances come only from Builder.build(), which fills in the other fields before
   * it calls init().
   */
  private OnvifDataSourcesManager() {
    // Keep an empty spot at index 0 for the primary datasource
    // and an empty spot at index 1 for a secondary datasource if present
    datasources = new ArrayList<>(Arrays.asList(null, null));
    audioDataSource = Optional.empty();
    primary = Optional.empty();
    secondary = Optional.empty();
  }

  /**
   * Requires a primary profile, since primary.get() throws NoSuchElementException when it is
   * empty. The helper's result replaces the primary profile, and an audio datasource is built only
   * when that result passes the G.711 check in isAudioConfigured(Profile).
   */
  public synchronized void configureAudio(AudioSource source, String tokenPrefix, List<Profile> profiles) {
    audioDeviceId = Objects.requireNonNull(tokenPrefix);

    // A null result from the helper leaves primary empty, and the isAudioConfigured() call that
    // follows then throws.
    primary = Optional.ofNullable(helper.configureAudio(source, primary.get()));
    if (isAudioConfigured())
      audioDataSource = Optional.of(createAudioDataSource(primary.get()));
  }

  /**
   * True when either profile has both a video source and a video encoder configuration. For
   * example, an unconfigured primary with a complete secondary still counts.
   */
  public synchronized boolean isVideoConfigured() {
    return (primary.isPresent() && primary.get().getVideoSourceConfiguration() != null && primary.get().getVideoEncoderConfiguration() != null) ||
           (secondary.isPresent() && secondary.get().getVideoSourceConfiguration() != null && secondary.get().getVideoEncoderConfiguration() != null);
  }

  /**
   * Only the primary profile is checked, and it must be present.
   */
  public synchronized boolean isAudioConfigured() {
    return isAudioConfigured(primary.get());
  }

  public synchronized Optional<Profile> getPrimaryProfile() {
    return primary;
  }

  public synchronized Optional<Profile> getSecondaryProfile() {
    return secondary;
  }

  /**
   * Optional.ofNullable turns an empty (null) slot into Optional.empty().
   */
  public synchronized Optional<VideoDataSource> getPrimaryDataSource() {
    return Optional.ofNullable(datasources.get(0));
  }

  public synchronized Optional<VideoDataSource> getSecondaryDataSource() {
    return Optional.ofNullable(datasources.get(1));
  }

  /**
   * Wraps the value again because Optional is invariant: an Optional<OnvifRtspAudioDataSource>
   * can't be returned as an Optional<AudioDataSource> directly.
   */
  public synchronized Optional<AudioDataSource> getAudioDataSource() {
    return Optional.ofNullable(audioDataSource.orElse(null));
  }

  /**
   * Skips empty slots and keeps the order primary then secondary. For example, with only a
   * secondary datasource the result has one element.
   */
  public synchronized ImmutableList<VideoDataSource> getDataVideoSources() {
    return datasources.stream()
        .filter(Objects::nonNull)
        .collect(ImmutableListCollector.create());
  }

  /**
   * Stored for datasources built later and pushed to each existing video slot. The cast requires
   * every non-null slot to be an RtspVideoDataSource, and the audio datasource is not updated
   * here.
   */
  public synchronized void setTransportPreference(TransportPreference transportPreference) {
    this.transportPreference = transportPreference;
    datasources.forEach(ds -> {
      if (ds != null)
        ((RtspVideoDataSource)ds).setTransportPreference(transportPreference);
    });
  }

  /**
   * The primary's source token wins. The secondary is used only when the primary is absent or has
   * no video source configuration.
   */
  public synchronized Optional<String> getSourceToken() {
    if (primary.isPresent() && primary.get().getVideoSourceConfiguration() != null)
      return Optional.ofNullable(primary.get().getVideoSourceConfiguration().getSourceToken());
    else if (secondary.isPresent() && secondary.get().getVideoSourceConfiguration() != null)
      return Optional.ofNullable(secondary.get().getVideoSourceConfiguration().getSourceToken());
    else
      return Optional.empty();
  }

  /**
   * Queries the device only when at least one profile is held, and finds each held profile again
   * by token in the fresh list. A token that is no longer returned yields null, which update()
   * treats as a removed profile. With neither profile held, update(null, null) runs.
   */
  public synchronized void refresh() {
    LOG.debug("Performing profile and DataSource refresh");
    Profile updatedPrimary = null;
    Profile updatedSecondary = null;
    if (primary.isPresent() || secondary.isPresent()) {
      List<Profile> profiles = mediaService.execute(
          new GetProfiles(),
          GET_PROFILES_SOAPACTION,
          GetProfilesResponse.class).getProfiles();

      // A null profile list aborts before any datasource or profile state is touched.
      if (profiles == null)
        throw new DriverException("Failed to get any ONVIF profiles.");

      if (primary.isPresent())
        updatedPrimary = profiles.stream()
            .filter(p -> p.getToken().equals(primary.get().getToken()))
            .findAny()
            .orElse(null);

      if (secondary.isPresent())
        updatedSecondary = profiles.stream()
            .filter(p -> p.getToken().equals(secondary.get().getToken()))
            .findAny()
            .orElse(null);
    }

    update(updatedPrimary, updatedSecondary);
  }

  /**
   * Uses the same primary-then-secondary fallback as getSourceToken(), but compares the
   * configuration token, not the source token.
   */
  public synchronized boolean associatedWithSourceConfigToken(String token) {

    VideoSourceConfiguration config = primary.isPresent() ? primary.get().getVideoSourceConfiguration() : null;
    config = (config == null && secondary.isPresent()) ? secondary.get().getVideoSourceConfiguration() : config;

    return config != null && config.getToken().equals(token);
  }

  public static Builder builder() { return new Builder(); }

  /**
   * Each step compares against the profiles held now, so this.primary and this.secondary are
   * replaced only after all three steps. The audio step gets the old primary and the new primary.
   */
  private synchronized void update(Profile primary, Profile secondary) {
    Suppressor.start()
      .doSuppressed(() -> updateProfile(this.primary, primary, 0))
      .doSuppressed(() -> updateProfile(this.secondary, secondary, 1))
      .doSuppressed(() -> updateAudioDataSource(this.primary.orElse(null), primary))
      .finish();

    this.primary = Optional.ofNullable(primary);
    this.secondary = Optional.ofNullable(secondary);
  }

  /**
   * Cases: updated present with changed compared fields and complete configs rebuilds the slot,
   * updated present but lacking a config empties the slot, and updated null while a profile was
   * held empties the slot. For example, a resolution change from 1920x1080 to 1280x720 rebuilds
   * the slot. An unchanged resolution, encoding, rate control and multicast leaves the slot alone.
   */
  private void updateProfile(Optional<Profile> current, Profile updated, int sourceIdx) {
    if (updated != null) {
      VideoEncoderConfiguration curCfg = current.isPresent() ? current.get().getVideoEncoderConfiguration() : null;
      if (!equals(curCfg, updated.getVideoEncoderConfiguration())) {
        if (isConfigured(updated)) {
          LOG.info("Detected video encoder update for profile '{}', rebuilding video datasource", updated.getName());
          // The old datasource's receiver is cleared before the slot is overwritten and its
          // reference is lost.
          clearRTPReceiver(sourceIdx);
          datasources.set(sourceIdx, createVideoDataSource(updated));
        } else {
          LOG.info("Profile '{}' is not configured, disabling video datasource", updated.getName());
          clearRTPReceiver(sourceIdx);
          datasources.set(sourceIdx, null);
        }
      }
    } else if (current.isPresent() && updated == null) {
      LOG.info("Profile '{}' is not configured, disabling video datasource", current.get().getName());
      clearRTPReceiver(sourceIdx);
      datasources.set(sourceIdx, null);
    }
  }

  /**
   * A slot without a datasource (its profile was not configured) has no receiver to clear.
   */
  private void clearRTPReceiver(int sourceIdx) {
    if (datasources.get(sourceIdx) != null)
      datasources.get(sourceIdx).clearRTPReceiver();
  }

  /**
   * Fills only slots whose profile has both a video source and a video encoder configuration; the
   * others stay null. It must run after build() copies cameraId, deviceInfo, mediaService and
   * transportPreference, because createVideoDataSource() reads them.
   */
  private synchronized void init() {
    if (isConfigured(primary))
      datasources.set(0, createVideoDataSource(primary.get()));

    if (isConfigured(secondary))
      datasources.set(1, createVideoDataSource(secondary.get()));
  }

  /**
   * Audio counts as configured only with an audio source config and an audio encoder config whose
   * encoding is G.711.
   */
  private synchronized boolean isAudioConfigured(Profile profile) {
    return profile != null &&
        profile.getAudioSourceConfiguration() != null &&
        profile.getAudioEncoderConfiguration() != null &&
        profile.getAudioEncoderConfiguration().getEncoding() == AudioEncoding.G_711;
  }

  private boolean isConfigured(Optional<Profile> profile) {
    return isConfigured(profile.isPresent() ? profile.get() : null);
  }

  private boolean isConfigured(Profile profile) {
    return profile != null &&
        profile.getVideoSourceConfiguration() != null &&
        profile.getVideoEncoderConfiguration() != null;
  }

  /**
   * Only encoding, resolution, rate control and multicast are compared. A change to any other
   * encoder field does not rebuild the datasource. Identity is checked first, so two nulls count
   * as equal; one null does not.
   */
  private boolean equals(VideoEncoderConfiguration cur, VideoEncoderConfiguration update) {
    if (cur == update)
      return true;

    if (cur == null || update == null)
      return false;

    // Encodings are enum values, so comparing by identity is enough.
    if (cur.getEncoding() != update.getEncoding())
      return false;

    if (!equals(cur.getResolution(), update.getResolution()))
      return false;

    if (!equals(cur.getRateControl(), update.getRateControl()))
      return false;

    if (!equals(cur.getMulticast(), update.getMulticast()))
      return false;

    return true;
  }

  /**
   * Equal when both are null or when width and height match. For example, 1920x1080 against
   * 1920x1080 is equal, and 1920x1080 against 1920x720 is not.
   */
  private boolean equals(VideoResolution r1, VideoResolution r2) {
    if (r1 == r2)
      return true;

    if (r1 == null || r2 == null)
      return false;

    if (r1.getWidth() != r2.getWidth())
      return false;

    if (r1.getHeight() != r2.getHeight())
      return false;

    return true;
  }

  /**
   * Only the bitrate limit and the frame rate limit are compared; the other rate-control fields
   * don't trigger a rebuild.
   */
  private boolean equals(VideoRateControl c1, VideoRateControl c2) {
    if (c1 == c2)
      return true;

    if (c1 == null || c2 == null)
      return false;

    if (c1.getBitrateLimit() != c2.getBitrateLimit())
      return false;

    if (c1.getFrameRateLimit() != c2.getFrameRateLimit())
      return false;

    return true;
  }

  /**
   * The port is compared first. For the address, the same reference or two nulls are equal and a
   * single null differs. Otherwise the IPv4 strings are compared through Optional, so two null
   * strings also match.
   */
  private boolean equals(MulticastConfiguration c1, MulticastConfiguration c2) {
    if (c1 == c2)
      return true;

    if (c1 == null || c2 == null)
      return false;

    if (c1.getPort() != c2.getPort())
      return false;

    if (c1.getAddress() == c2.getAddress())
      return true;

    if (c1.getAddress() == null || c2.getAddress() == null)
      return false;

    String a1 = c1.getAddress().getIPv4Address();
    String a2 = c2.getAddress().getIPv4Address();

    return Optional.ofNullable(a1).equals(Optional.ofNullable(a2));
  }

  /**
   * Only the encoding and the multicast configuration decide whether updateAudioDataSource() acts.
   */
  private boolean equals(AudioEncoderConfiguration c1, AudioEncoderConfiguration c2) {
    if (c1 == c2)
      return true;

    if (c1 == null || c2 == null)
      return false;

    if (c1.getEncoding() != c2.getEncoding())
      return false;

    if (!equals(c1.getMulticast(), c2.getMulticast()))
      return false;

    return true;
  }

  /**
   * When the encoding changes to G.711, the old source is stopped and a new one is built. A change
   * to any other encoding leaves the existing source as it is. With the same encoding, a changed
   * multicast configuration rebuilds a running source. A new configuration enables audio only if
   * it uses G.711. A removed configuration stops audio.
   */
  private synchronized void updateAudioDataSource(Profile current, Profile updated) {
    final AudioEncoderConfiguration curConfig = current != null ? current.getAudioEncoderConfiguration() : null;
    final AudioEncoderConfiguration updatedConfig = updated != null ? updated.getAudioEncoderConfiguration() : null;
    // Host of the media service endpoint, used only in the log messages below.
    final String ipAddr = mediaService.getServiceEndpoint().getHost();

    // No change in the compared audio fields means the current audio datasource, if any, stays as
    // it is.
    if (equals(curConfig, updatedConfig))
      return;

    if (curConfig != null && updatedConfig != null) {
      if (curConfig.getEncoding() != updatedConfig.getEncoding()) {
        if (updatedConfig.getEncoding() == AudioEncoding.G_711) {
          LOG.info("Audio Encoder configuration updated to G.711 enabling audio for device at '{}'", ipAddr);
          if (audioDataSource.isPresent())
            audioDataSource.get().stop();
          audioDataSource = Optional.ofNullable(createAudioDataSource(updated));
        }
      } else if (audioDataSource.isPresent()) {
        // Same encoding, so the multicast configuration changed.
        LOG.info("Detected updated multicast configuration for audio config '{}', rebuilding datasource", updated.getName());
        // The old source is stopped before it is replaced, so its stream doesn't keep running
        // unreferenced.
        audioDataSource.get().stop();
        audioDataSource = Optional.ofNullable(createAudioDataSource(updated));
      }
    } else if (curConfig == null && updatedConfig != null) {
      if (updatedConfig.getEncoding() == AudioEncoding.G_711) {
        LOG.info("New Audio encoder configuration available for device at '{}', enabling audio", ipAddr);
        audioDataSource = Optional.ofNullable(createAudioDataSource(updated));
      }
      else {
        LOG.warn("Updated Audio audio encoding {} for device at '{}' is not supported", updatedConfig.getEncoding(), ipAddr);
      }
    } else if (curConfig != null && updatedConfig == null){
      LOG.info("Audio configuration removed for defice at '{}', disabling audio", ipAddr);
      // Stops the source if one exists and then clears it, so getAudioDataSource() returns empty
      // afterwards.
      audioDataSource.ifPresent(OnvifRtspAudioDataSource::stop);
      audioDataSource = Optional.empty();
    }
  }

  private OnvifRtspAudioDataSource createAudioDataSource(Profile profile) {
    // The id is a name-based (MD5, version 3) UUID of "prefix:audio:token", so rebuilding with the
    // same prefix and token gives the same id. getBytes() uses the platform default charset.
    String idStr = String.format("%s:audio:%s", audioDeviceId, profile.getToken());
    OnvifRtspAudioDataSource.Builder builder = OnvifRtspAudioDataSource.newBuilder()
        .withId(UUID.nameUUIDFromBytes(idStr.getBytes()).toString())
        .withProfile(profile)
        .withCredentials(mediaService.getCredentials().orElse(null))
        .withTransportPreference(transportPreference)
        .withUnicastRtspEndpoint(RtspUriUtil.getUnicastUri(profile, mediaService))
        .withMulticastRtspEndpoint(RtspUriUtil.getMulticastUri(profile, mediaService, isRtpMulticastSupported));


    // Vendor specific configurations
    switch (deviceInfo.getVendor().toLowerCase()) {
      case "honeywell":
        builder.disableRtspKeepAlives();
        break;
    }

    return builder.build();
  }

  /**
   * The id "cameraId:profileToken" (for example "cam7:profile_1") is also the key that
   * getStreamSettings() and setStreamSettings() use to match settings to a profile.
   */
  private OnvifRtspVideoDataSource createVideoDataSource(Profile profile) {
    OnvifRtspVideoDataSource.Builder builder = OnvifRtspVideoDataSource.newBuilder()
        .withId(String.format("%s:%s", cameraId, profile.getToken()))
        .withMediaClient(mediaService)
        .withProfileToken(profile.getToken())
        .withCredentials(mediaService.getCredentials().orElse(null))
        .withVideoConfiguration(profile.getVideoEncoderConfiguration())
        .withTranportPreference(transportPreference)
        .withUnicastRtspEndpoint(RtspUriUtil.getUnicastUri(profile, mediaService))
        .withMulticastRtspEndpoint(RtspUriUtil.getMulticastUri(profile, mediaService, isRtpMulticastSupported));

    // Vendor specific configurations
    switch (deviceInfo.getVendor().toLowerCase()) {
      case "arecont vision":
        builder.disableRtspKeepAlives();
        builder.disableTcpKeepAlives();
        break;
      case "honeywell":
        builder.disableRtspKeepAlives();
        break;
    }

    return builder.build();
  }

  /**
   * Makes one GetProfiles call, then one options call for each fetched profile that has both a
   * held datasource and an encoder configuration. The results go into a map keyed by datasource
   * id. Any exception is converted by ExceptionUtil into a DriverException, logged and rethrown.
   */
  public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
    try {
      GetProfilesResponse profiles = (GetProfilesResponse) mediaService.execute(
          new GetProfiles(),
          GET_PROFILES_SOAPACTION,
          GetProfilesResponse.class);

      if (profiles.getProfiles() == null) {
        throw new DriverException("Failed to get any ONVIF profiles.");
      }

      ImmutableMap.Builder<String, VideoStreamSettings> settingsMapBuilder = ImmutableMap.builder();
      for (Profile profile : profiles.getProfiles()) {
        if (profile == null)
          continue;

        // Matches by token against the held profiles, so a profile the device returns but this
        // manager doesn't hold is skipped.
        Optional<VideoDataSource> optionalDataSource = getVideoDataSourceFor(profile);
        if (!optionalDataSource.isPresent())
          continue;

        VideoEncoderConfiguration videoEncoderConfiguration = profile.getVideoEncoderConfiguration();

        if (videoEncoderConfiguration == null)
          continue;

        GetVideoEncoderConfigurationOptions getVECOptionsRequest = new GetVideoEncoderConfigurationOptions();
        getVECOptionsRequest.setProfileToken(profile.getToken());
        getVECOptionsRequest.setConfigurationToken(profile.getVideoEncoderConfiguration().getToken());

        VideoEncoderConfigurationOptions configOptions = mediaService.execute(
            getVECOptionsRequest,
            GET_VEC_OPTIONS_SOAPACTION,
            GetVideoEncoderConfigurationOptionsResponse.class).getOptions();

        // The current encoder configuration and the device's allowed options are both passed, with
        // the datasource id as the map key.
        OnvifStreamSettingsUtil.addSettingsToBuilder(videoEncoderConfiguration, configOptions, optionalDataSource.get().getId(), settingsMapBuilder);
      }

      return settingsMapBuilder.build();
    } catch (Exception e) {
      DriverException ex = ExceptionUtil.toProperException(e);
      LOG.error("Exception occured while get stream settings : {}", ex);
      throw ex;
    }
  }

  /**
   * The primary is checked first. If both held profiles share a token, slot 0 is returned.
   */
  private Optional<VideoDataSource> getVideoDataSourceFor(Profile profile) {
    if (primary.isPresent() && profile.getToken().equals(primary.get().getToken())) {
      return getPrimaryDataSource();
    } else if (secondary.isPresent() && profile.getToken().equals(secondary.get().getToken())) {
      return getSecondaryDataSource();
    } else {
      return Optional.empty();
    }
  }

  /**
   * Settings are grouped by datasource id. For each matching profile, the fetched encoder
   * configuration is changed in place by every setting and then sent back to the device. Compared
   * fields changed this way are seen by a later refresh(), which then rebuilds that datasource.
   */
  public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting<?>> settingsMap) {

    // no settings to apply
    if (settingsMap == null || settingsMap.isEmpty())
      return;

    try {
      GetProfilesResponse profilesResponse = (GetProfilesResponse) mediaService.execute(
          new GetProfiles(),
          GET_PROFILES_SOAPACTION,
          GetProfilesResponse.class);

      List<Profile> profiles = profilesResponse.getProfiles();
      if (profiles == null) {
        throw new DriverException("Failed to get the existing stream settings.");
      }

      for (Profile profile : profiles) {
        if (profile == null || profile.getVideoEncoderConfiguration() == null) {
          continue;
        }

        ImmutableList<DeviceSetting<?>> list = null;
        Optional<VideoDataSource> dataSource = getVideoDataSourceFor(profile);
        // ImmutableListMultimap.get() returns an empty list for an absent key, so the
        // containsKey() guard is what leaves list null for profiles without settings.
        if (dataSource.isPresent() && settingsMap.containsKey(dataSource.get().getId()))
          list = settingsMap.get(dataSource.get().getId());

        if (list == null)
          continue;

        VideoEncoderConfiguration videoEncoderConfiguration = profile.getVideoEncoderConfiguration();
        // Each setting changes the same videoEncoderConfiguration object, so later settings in the
        // list see the effects of earlier ones.
        list.forEach(v -> OnvifStreamSettingsUtil.applySetting(v, videoEncoderConfiguration, profile.getToken(), mediaService, LOG));

        SetVideoEncoderConfiguration setConfigurationRequest = new SetVideoEncoderConfiguration();
        setConfigurationRequest.setConfiguration(videoEncoderConfiguration);
        // In ONVIF, ForcePersistence asks the device to keep the configuration across reboots.
        setConfigurationRequest.setForcePersistence(true);
        mediaService.execute(
            setConfigurationRequest,
            SET_VEC_SOAPACTION,
            SetVideoEncoderConfigurationResponse.class,
            5000,
            60000);
      }
    } catch (Exception e) {
      // Device and SOAP failures leave as a DriverException. Profiles already processed earlier in
      // the loop have been sent to the device.
      DriverException ex = ExceptionUtil.toProperException(e);
      LOG.error("Exception occured while trying to configure streams: {}", ex);
      throw ex;
    }
  }

  /**
   * Collects the collaborators. build() validates them, lets MediaConfigurationHelper choose the
   * profiles, and calls init() only after the manager's fields are set.
   */
  public static class Builder {
    private String cameraId;
    private IndexedVideoSource source;
    private OnvifService mediaService;
    private DriverContext context;
    private List<Profile> profiles;
    private boolean conformanceMode;
    private boolean canCreateProfiles;
    private DeviceInformation deviceInfo;
    private TransportPreference transportPreference;
    private Boolean isRTPsupported;

    /**
     * Resets every field to a default: unicast transport, profile creation allowed, an empty
     * profile list and RTP multicast off.
     */
    public Builder clear() {
      context = null;
      cameraId = null;
      mediaService = null;
      isRTPsupported = false;
      deviceInfo = null;
      conformanceMode = false;
      canCreateProfiles = true;
      profiles = new ArrayList<>();
      transportPreference = TransportPreference.UNICAST;
      return this;
    }

    public Builder withContext(DriverContext context) {
      this.context = Objects.requireNonNull(context);
      return this;
    }

    public Builder withConformanceMode(boolean mode) {
      conformanceMode = mode;
      return this;
    }

    public Builder withCanCreateProfiles(boolean canCreateProfiles) {
      this.canCreateProfiles = canCreateProfiles;
      return this;
    }

    public Builder withCameraId(String id) {
      cameraId = Objects.requireNonNull(id);
      return this;
    }

    /**
     * A boxed Boolean. build() unboxes it into a boolean field, so it must be non-null by then or
     * a NullPointerException is thrown.
     */
    public Builder withRTPCapabilities(Boolean isRTPSupported) {
      this.isRTPsupported = isRTPSupported;
      return this;
    }

    public Builder withMediaService(OnvifService mediaService) {
      this.mediaService = Objects.requireNonNull(mediaService);
      return this;
    }

    public Builder withProfile(List<Profile> profiles) {
      this.profiles = Objects.requireNonNull(profiles);
      return this;
    }

    public Builder withTransportPreference(TransportPreference transportPreference) {
      this.transportPreference = Objects.requireNonNull(transportPreference);
      return this;
    }

    public Builder withIndexedSource(IndexedVideoSource source) {
      this.source = Objects.requireNonNull(source);
      return this;
    }

    public Builder withDeviceInfo(DeviceInformation deviceInfo) {
      this.deviceInfo = Objects.requireNonNull(deviceInfo);
      return this;
    }

    /**
     * Each missing required field fails with IllegalStateException. The profiles list must also be
     * non-null, because isEmpty() is called on it.
     */
    public OnvifDataSourcesManager build() {
      Preconditions.checkState(deviceInfo != null, "Device info not set");
      Preconditions.checkState(cameraId != null, "Camera id not set");
      Preconditions.checkState(source != null, "Source not set");
      Preconditions.checkState(mediaService != null, "Media service not set");
      Preconditions.checkState(context != null, "Driver context not set");
      Preconditions.checkState(!profiles.isEmpty(), "Profiles not set");

      OnvifDataSourcesManager manager = new OnvifDataSourcesManager();
      manager.cameraId = cameraId;
      manager.deviceInfo = deviceInfo;
      manager.mediaService = mediaService;
      manager.isRtpMulticastSupported = isRTPsupported;
      manager.transportPreference = transportPreference;

      manager.helper = new MediaConfigurationHelper(
          mediaService,
          profiles,
          source,
          conformanceMode,
          canCreateProfiles,
          deviceInfo);

      // Optional.of requires the helper to return a primary profile; a null result throws
      // NullPointerException.
      manager.primary = Optional.of(manager.helper.getPrimaryProfile());
      // The secondary profile is chosen in relation to the primary, so the primary must be
      // resolved first.
      manager.secondary = manager.helper.getSecondaryProfile(manager.primary.get());

      if (!manager.primary.isPresent())
        throw new DriverException("No primary profile is available unable to add camera");

      // Runs last because building the datasources reads the fields copied above.
      manager.init();
      return manager;
    }
  }
}
