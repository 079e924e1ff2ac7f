/*
 * Builds and reuses the media profiles a driver streams from for one video source on an ONVIF
 * device, sending every SOAP request through a single media service. The constructor narrows the
 * device's profiles to those with both a video source configuration for this source and a video
 * encoder configuration, and every later lookup searches only that snapshot. Primary and secondary
 * profiles are found by fixed name patterns, or created and filled with configurations. These come
 * from existing profiles or, in conformance mode, from the device's compatible lists and are then
 * rewritten: the largest source bounds and the best encoder for the primary, an encoder nearest
 * 4CIF for the secondary. Creating a secondary reads the primary's source and encoder
 * configurations, so primary setup comes first, and audio can then be attached to either profile.
 * A shared comparator ranks encoder configurations by encoding, pixel count, frame rate and
 * bitrate.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ComparisonChain;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.onvif.ver10.media.wsdl.AddAudioEncoderConfiguration;
import org.onvif.ver10.media.wsdl.AddAudioEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.AddAudioSourceConfiguration;
import org.onvif.ver10.media.wsdl.AddAudioSourceConfigurationResponse;
import org.onvif.ver10.media.wsdl.AddVideoAnalyticsConfiguration;
import org.onvif.ver10.media.wsdl.AddVideoAnalyticsConfigurationResponse;
import org.onvif.ver10.media.wsdl.AddVideoEncoderConfiguration;
import org.onvif.ver10.media.wsdl.AddVideoEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.AddVideoSourceConfiguration;
import org.onvif.ver10.media.wsdl.AddVideoSourceConfigurationResponse;
import org.onvif.ver10.media.wsdl.CreateProfile;
import org.onvif.ver10.media.wsdl.CreateProfileResponse;
import org.onvif.ver10.media.wsdl.GetAudioEncoderConfigurationOptions;
import org.onvif.ver10.media.wsdl.GetAudioEncoderConfigurationOptionsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioEncoderConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioEncoderConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioSourceConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleAudioSourceConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoEncoderConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoEncoderConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoSourceConfigurations;
import org.onvif.ver10.media.wsdl.GetCompatibleVideoSourceConfigurationsResponse;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfiguration;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptions;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.GetVideoSourceConfiguration;
import org.onvif.ver10.media.wsdl.GetVideoSourceConfigurationOptions;
import org.onvif.ver10.media.wsdl.GetVideoSourceConfigurationOptionsResponse;
import org.onvif.ver10.media.wsdl.GetVideoSourceConfigurationResponse;
import org.onvif.ver10.media.wsdl.SetAudioEncoderConfiguration;
import org.onvif.ver10.media.wsdl.SetAudioEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.SetVideoEncoderConfiguration;
import org.onvif.ver10.media.wsdl.SetVideoEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.SetVideoSourceConfiguration;
import org.onvif.ver10.media.wsdl.SetVideoSourceConfigurationResponse;
import org.onvif.ver10.schema.AudioEncoderConfiguration;
import org.onvif.ver10.schema.AudioEncoderConfigurationOption;
import org.onvif.ver10.schema.AudioEncoderConfigurationOptions;
import org.onvif.ver10.schema.AudioEncoding;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.H264Configuration;
import org.onvif.ver10.schema.H264Options;
import org.onvif.ver10.schema.H264Options2;
import org.onvif.ver10.schema.H264Profile;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.IntRectangle;
import org.onvif.ver10.schema.JpegOptions;
import org.onvif.ver10.schema.JpegOptions2;
import org.onvif.ver10.schema.Mpeg4Configuration;
import org.onvif.ver10.schema.Mpeg4Options;
import org.onvif.ver10.schema.Mpeg4Options2;
import org.onvif.ver10.schema.Mpeg4Profile;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;
import org.onvif.ver10.schema.VideoEncoderOptionsExtension;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.schema.VideoRateControl;
import org.onvif.ver10.schema.VideoResolution;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver10.schema.VideoSourceConfigurationOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for configuring Video Profiles on an Onvif device.
 */
public final class MediaConfigurationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MediaConfigurationHelper.class);
    /**
     * Filled with the video source token to give the name written onto the source configuration
     * chosen in conformance mode.
     */
    private static final String VIDEO_SRC_TOKEN_TEMPLATE = "vx_src%s_config";
    /**
     * Names built from the two legacy templates take the source token; createPrimaryProfile and
     * createSecondaryProfile search for them before the index-based names below.
     */
    private static final String LEGACY_PRIMARY_NAME_TEMPLATE = "VideoXpert_%s_Primary";
    private static final String LEGACY_SECONDARY_NAME_TEMPLATE = "VideoXpert_%s_Secondary";
    /**
     * These take the numeric source index through %d; a profile created by this class always gets
     * this form, never the legacy one.
     */
    private static final String PRIMARY_NAME_TEMPLATE = "VideoXpert%dP";
    private static final String SECONDARY_NAME_TEMPLATE = "VideoXpert%dS";
    /**
     * 704 by 480, or 337,920 pixels; the resolution searches below measure distance to this pixel
     * count, not to its shape.
     */
    private static final VideoResolution FOUR_CIF_RESOLUTION = create4CifResolution();
    /**
     * Every device request in this class goes through this service; its failures propagate unless
     * the calling method catches them.
     */
    private OnvifService mediaService;
    /**
     * Snapshot taken at construction; profiles this class creates are not appended, so name
     * lookups in the same instance see only the original list.
     */
    private List<Profile> profiles;
    /**
     * Its token filters profiles and configurations, and its index feeds the index-based profile
     * names.
     */
    private IndexedVideoSource source;
    /**
     * When true, configurations are picked from the device's compatible lists and rewritten; when
     * false, configurations already used by existing profiles are reused.
     */
    private boolean conformanceMode;
    /**
     * When true, the get methods delegate to the create methods instead of only choosing among
     * existing profiles.
     */
    private boolean canCreateProfiles;
    /**
     * Only the vendor is read, to decide whether the secondary encoder configuration is rewritten.
     */
    private DeviceInformation deviceInfo;

    /**
     * Constructor.
     *
     * @param mediaService      The media service used by this class.
     * @param profiles          A collection of profiles.
     * @param source            The video source to be used by these profiles.
     * @param conformanceMode   True if conformance mode is enabled.
     * @param canCreateProfiles True if profiles may be created.
     * @param info              The device information.
     */
    public MediaConfigurationHelper(OnvifService mediaService,
                                    List<Profile> profiles,
                                    IndexedVideoSource source,
                                    boolean conformanceMode,
                                    boolean canCreateProfiles,
                                    DeviceInformation info) {
        this.mediaService = Objects.requireNonNull(mediaService);
        deviceInfo = Objects.requireNonNull(info);
        this.conformanceMode = conformanceMode;
        this.canCreateProfiles = canCreateProfiles;
        this.source = Objects.requireNonNull(source);
        // The null check on the source configuration comes before the token comparison so the
        // comparison never dereferences null; what remains are profiles whose encoder
        // configurations can be ranked by compare.
        this.profiles = Objects.requireNonNull(profiles)
                .stream()
                .filter(p -> p.getVideoSourceConfiguration() != null)
                .filter(p -> source.getToken().equals(p.getVideoSourceConfiguration().getSourceToken()))
                .filter(p -> p.getVideoEncoderConfiguration() != null)
                .collect(Collectors.toList());
    }

    /**
     * Get the primary profile configured for this source. If the profile creation
     * feature is enabled the primary profile is created if needed. Otherwise, if there
     * are no profiles then null is returned.
     *
     * @return The primary profile.
     */
    public Profile getPrimaryProfile() {
        // With creation enabled the result comes from createPrimaryProfile, which may create and
        // configure a profile on the device and throws rather than returning null.
        if (canCreateProfiles) {
            return createPrimaryProfile();
        }

        // Without creation there is nothing to fall back on, so callers must handle a null result
        // here.
        if (profiles.isEmpty()) {
            LOG.warn("Unable to locate matching profile for video source '{}', a primary profile is not available", source.getToken());
            return null;
        }

        // Ranking uses compare, so an H.264 profile wins over a JPEG one before resolution is
        // looked at.
        Optional<Profile> bestAvailable = findHighestQualityProfile();
        if (bestAvailable.isPresent()) {
            return bestAvailable.get();
        }
        return profiles.get(0);
    }

    /**
     * Create the primary profile needed by the driver to obtain video. The driver
     * uses a known name to identify profiles of interest and it should be configured
     * with the highest quality stream the device can support. In conformance mode the
     * video source and encoder configurations are selected from those compatible with
     * the profile.
     *
     * @return The profile.
     */
    public Profile createPrimaryProfile() {
        // The token-based legacy name is tried first; only if no profile carries it is the
        // index-based name searched, and that name is the one used if a profile must be created.
        String profileName = getLegacyPrimaryProfileName();
        Optional<Profile> optProfile = findProfileByName(profileName);
        if (!optProfile.isPresent()) {
            profileName = getPrimaryProfileName();
            optProfile = findProfileByName(profileName);
        }

        // isConfigured accepts null, so a missing profile falls through to creation, while a found
        // profile with both video configurations is returned without any device call.
        if (isConfigured(optProfile.orElse(null))) {
            return optProfile.get();
        }

        // A found but incomplete profile keeps its device token and is filled in below; only a
        // missing one is created.
        Profile profile = optProfile.orElse(null);
        if (!optProfile.isPresent()) {
            LOG.info("Creating new profile '{}'", profileName);
            // The device assigns the token; the profile object in the response is the one
            // configured and returned.
            CreateProfile cp = new CreateProfile();
            cp.setName(profileName);
            CreateProfileResponse response = mediaService.execute(cp,
                    "http://www.onvif.org/ver10/media/wsdl/CreateProfile",
                    CreateProfileResponse.class);
            profile = response.getProfile();
        }

        // Computed before branching because both paths draw on it: conformance mode uses it as a
        // fallback source of configurations, the other path as its only source.
        Optional<Profile> bestAvailable = findHighestQualityProfile();
        if (conformanceMode) {
            return createPrimaryProfileForConformance(profile, bestAvailable);
        }
        try {
            // With no qualifying profile the empty Optional makes get() throw, which the catch
            // below converts; the profile created above stays on the device.
            VideoSourceConfiguration srcConfig = bestAvailable.get().getVideoSourceConfiguration();
            VideoEncoderConfiguration encoderConfig = bestAvailable.get().getVideoEncoderConfiguration();
            String token = profile.getToken();

            // The source configuration is added before the encoder, and the local profile object
            // is updated only after each call returns, so it mirrors what the device accepted.
            AddVideoSourceConfiguration avsc = new AddVideoSourceConfiguration();
            avsc.setProfileToken(token);
            avsc.setConfigurationToken(srcConfig.getToken());
            this.mediaService.execute(avsc, "http://www.onvif.org/ver10/media/wsdl/AddVideoSourceConfiguration",
                    AddVideoSourceConfigurationResponse.class);
            profile.setVideoSourceConfiguration(srcConfig);

            AddVideoEncoderConfiguration avec = new AddVideoEncoderConfiguration();
            avec.setProfileToken(token);
            avec.setConfigurationToken(encoderConfig.getToken());
            this.mediaService.execute(avec, "http://www.onvif.org/ver10/media/wsdl/AddVideoEncoderConfiguration",
                    AddVideoEncoderConfigurationResponse.class);
            profile.setVideoEncoderConfiguration(encoderConfig);
            // Analytics failures are logged inside addAnalyticsConfiguration and do not fail the
            // primary profile.
            addAnalyticsConfiguration(bestAvailable, profile);
            return profile;
        } catch (Exception e) {
            // The caught exception is mapped to a DriverException and rethrown, so callers of this
            // path see that one exception type.
            DriverException ex = ExceptionUtil.toProperException(e);
            LOG.error("Unable to configure media profile '{}', reason: {}", profileName, e.getMessage());
            throw ex;
        }
    }

    /**
     * Get the secondary profile configured for this source. If the profile creation
     * feature is enabled the secondary profile is looked up by name and created if it
     * does not exist. Otherwise, if there is no primary profile then no secondary profile
     * exists, and the first profile not using the primary's encoder configuration is returned.
     *
     * @param primary The primary profile
     * @return The secondary profile or empty
     */
    public Optional<Profile> getSecondaryProfile(Profile primary) {
        // Passing conformanceMode as preferJpeg means conformance runs ask for an MJPEG secondary
        // stream and other runs do not.
        if (canCreateProfiles) {
            return createSecondaryProfile(primary, conformanceMode);
        }

        // A null primary is handled only on this path; the create path needs the primary's source
        // configuration whenever it must make a profile.
        if (primary == null || profiles.isEmpty()) {
            return Optional.empty();
        }

        // Every listed profile has an encoder configuration, so the first whose encoder token
        // differs from the primary's is taken, in list order rather than by quality; if all share
        // the primary's encoder the result is empty.
        String encToken = primary.getVideoEncoderConfiguration().getToken();
        return profiles.stream()
                .filter(p -> !encToken.equals(p.getVideoEncoderConfiguration().getToken()))
                .findFirst();
    }

    /**
     * Create the secondary profile for the driver to use for obtaining low bandwidth
     * video. If a profile with the driver's secondary name already exists it is returned
     * as is. Otherwise a new profile is created using the primary's video source and
     * analytics configurations and the encoder configuration closest to 4CIF.
     *
     * @param primary     The primary profile.
     * @param preferJpeg  When true MJPEG streams will be preferred for the secondary stream.
     * @return The secondary profile or empty.
     */
    public Optional<Profile> createSecondaryProfile(Profile primary, boolean preferJpeg) {
        // Same two-step name search as for the primary: the legacy token-based name first, then
        // the index-based one.
        String profileName = getLegacySecondaryProfileName();
        Optional<Profile> optProfile = findProfileByName(profileName);
        if (!optProfile.isPresent()) {
            profileName = getSecondaryProfileName();
            optProfile = findProfileByName(profileName);
        }

        if (optProfile.isPresent()) {
            return optProfile;
        }

        // Unlike the primary path, a profile found by name is returned without changes; only a
        // missing one leads to creation.
        LOG.info("Creating new profile '{}'", profileName);
        CreateProfile cp = new CreateProfile();
        cp.setName(profileName);
        Profile profile = mediaService.execute(cp, "http://www.onvif.org/ver10/media/wsdl/CreateProfile",
                CreateProfileResponse.class).getProfile();

        // Creation and the source and analytics additions are not caught, so a failure here
        // propagates and may leave a partly configured profile on the device.
        String token = profile.getToken();
        AddVideoSourceConfiguration avc = new AddVideoSourceConfiguration();
        avc.setProfileToken(token);
        // The primary's own source configuration is shared, so both streams cover the same source
        // area.
        avc.setConfigurationToken(primary.getVideoSourceConfiguration().getToken());
        mediaService.execute(avc, "http://www.onvif.org/ver10/media/wsdl/AddVideoSourceConfiguration",
                AddVideoSourceConfigurationResponse.class);
        profile.setVideoSourceConfiguration(primary.getVideoSourceConfiguration());

        // Analytics is copied only when the primary has it, and unlike addAnalyticsConfiguration,
        // errors here are not caught.
        if (primary.getVideoAnalyticsConfiguration() != null) {
            VideoAnalyticsConfiguration analytics = primary.getVideoAnalyticsConfiguration();
            AddVideoAnalyticsConfiguration avac = new AddVideoAnalyticsConfiguration();
            avac.setProfileToken(token);
            avac.setConfigurationToken(analytics.getToken());
            mediaService.execute(avac,
                    "http://www.onvif.org/ver10/media/wsdl/AddVideoAnalyticsConfiguration",
                    AddVideoAnalyticsConfigurationResponse.class);
            profile.setVideoAnalyticsConfiguration(analytics);
        }

        // Conformance mode first tries to pick and rewrite a compatible encoder; an empty result
        // there, or any run outside conformance mode, falls back to the existing profile encoder
        // nearest 4CIF.
        Optional<VideoEncoderConfiguration> config = Optional.empty();
        if (conformanceMode) {
            config = configureSecondaryStream(mediaService, primary, preferJpeg);
        }

        if (!config.isPresent()) {
            config = findClosest4CifProfileVideoConfig(preferJpeg);
        }

        // With no encoder found the profile is still returned, holding only its source and
        // optional analytics configurations.
        if (config.isPresent()) {
            try {
                AddVideoEncoderConfiguration avec = new AddVideoEncoderConfiguration();
                avec.setProfileToken(token);
                avec.setConfigurationToken(config.get().getToken());
                mediaService.execute(avec,
                        "http://www.onvif.org/ver10/media/wsdl/AddVideoEncoderConfiguration",
                        AddVideoEncoderConfigurationResponse.class);
                profile.setVideoEncoderConfiguration(config.get());
            } catch (Exception e) {
                // A rejected encoder addition is only logged, so the returned profile may lack an
                // encoder configuration and callers must allow for that.
                LOG.warn("Unable to configure secondary stream, reason: {}", e.getMessage());
            }
        }

        return Optional.ofNullable(profile);
    }

    /**
     * Configure an audio source for bi-directional talkback.
     *
     * @param source  The audio source
     * @param profile The profile to configure
     * @return The updated profile.
     */
    public Profile configureAudio(AudioSource source, Profile profile) {
        // A profile that already has both audio configurations is returned untouched; one with
        // only one of them still goes through the steps below, which may replace it.
        if (profile.getAudioEncoderConfiguration() != null && profile.getAudioSourceConfiguration() != null) {
            return profile;
        }

        // First choice is an existing profile that pairs this audio source with a G.711 encoder,
        // whose configurations are reused rather than queried from the device.
        Optional<Profile> match = findCompatibleAudioProfile(source.getToken());
        if (match.isPresent()) {
            AudioSourceConfiguration sourceConfig = match.get().getAudioSourceConfiguration();
            // None of the audio calls in this method is caught, so a device error propagates after
            // any earlier additions have already been applied to the profile.
            AddAudioSourceConfiguration aac = new AddAudioSourceConfiguration();
            aac.setProfileToken(profile.getToken());
            aac.setConfigurationToken(sourceConfig.getToken());
            mediaService.execute(aac, "http://www.onvif.org/ver10/media/wsdl/AddAudioSourceConfiguration",
                    AddAudioSourceConfigurationResponse.class);
            profile.setAudioSourceConfiguration(sourceConfig);

            // Outside conformance mode only the source configuration is attached; the encoder is
            // left as the profile had it.
            if (conformanceMode) {
                AudioEncoderConfiguration encoderConfig = match.get().getAudioEncoderConfiguration();
                AddAudioEncoderConfiguration aaec = new AddAudioEncoderConfiguration();
                aaec.setProfileToken(profile.getToken());
                aaec.setConfigurationToken(encoderConfig.getToken());
                mediaService.execute(aaec, "http://www.onvif.org/ver10/media/wsdl/AddAudioEncoderConfiguration",
                        AddAudioEncoderConfigurationResponse.class);
                profile.setAudioEncoderConfiguration(encoderConfig);
            }
        } else {
            // Second choice is a source configuration already used for this audio source, else the
            // first compatible one the device lists; if neither exists the profile is returned
            // without audio changes.
            Optional<AudioSourceConfiguration> srcConfig = findAudioSourceConfiguration(source, profile.getToken());
            if (srcConfig.isPresent()) {
                AddAudioSourceConfiguration aac = new AddAudioSourceConfiguration();
                aac.setProfileToken(profile.getToken());
                aac.setConfigurationToken(srcConfig.get().getToken());
                mediaService.execute(aac, "http://www.onvif.org/ver10/media/wsdl/AddAudioSourceConfiguration",
                        AddAudioSourceConfigurationResponse.class);
                profile.setAudioSourceConfiguration(srcConfig.get());

                if (conformanceMode) {
                    // This may rewrite a device encoder configuration to G.711; an empty result
                    // leaves the profile without an audio encoder.
                    Optional<AudioEncoderConfiguration> config = createAudioEncoderConfiguration(profile.getToken());
                    if (config.isPresent()) {
                        AddAudioEncoderConfiguration aaec = new AddAudioEncoderConfiguration();
                        aaec.setProfileToken(profile.getToken());
                        aaec.setConfigurationToken(config.get().getToken());
                        mediaService.execute(aaec, "http://www.onvif.org/ver10/media/wsdl/AddAudioEncoderConfiguration",
                                AddAudioEncoderConfigurationResponse.class);
                        profile.setAudioEncoderConfiguration(config.get());
                    }
                }
            }
        }

        return profile;
    }

    /**
     * Get the video source configuration name used by the driver.
     */
    String getSourceConfigName() {
        // Used only as the name written onto the source configuration rewritten in
        // configureVideoSource.
        return String.format(VIDEO_SRC_TOKEN_TEMPLATE, source.getToken());
    }

    /**
     * Get the legacy primary profile name used by the driver.
     */
    String getLegacyPrimaryProfileName() {
        return String.format(LEGACY_PRIMARY_NAME_TEMPLATE, source.getToken());
    }

    /**
     * Get the legacy secondary profile name used by the driver.
     */
    String getLegacySecondaryProfileName() {
        return String.format(LEGACY_SECONDARY_NAME_TEMPLATE, source.getToken());
    }

    /**
     * Get the primary profile name used by the driver.
     */
    String getPrimaryProfileName() {
        // %d needs an integral index; with index 2 this name ends in "2P" and the secondary name
        // in "2S".
        return String.format(PRIMARY_NAME_TEMPLATE, source.getSourceIndex());
    }

    /**
     * Get the secondary profile name used by the driver.
     */
    String getSecondaryProfileName() {
        return String.format(SECONDARY_NAME_TEMPLATE, source.getSourceIndex());
    }

    /**
     * Copies the analytics configuration of the source profile onto the target; an empty Optional
     * or a source profile without analytics does nothing.
     */
    private void addAnalyticsConfiguration(Optional<Profile> src, Profile target) {
        if (src.isPresent() && src.get().getVideoAnalyticsConfiguration() != null) {
            try {
                VideoAnalyticsConfiguration analytics = src.get().getVideoAnalyticsConfiguration();
                AddVideoAnalyticsConfiguration avac = new AddVideoAnalyticsConfiguration();
                avac.setProfileToken(target.getToken());
                avac.setConfigurationToken(analytics.getToken());
                this.mediaService.execute(avac, "http://www.onvif.org/ver10/media/wsdl/AddVideoAnalyticsConfiguration",
                        AddVideoAnalyticsConfigurationResponse.class);
                target.setVideoAnalyticsConfiguration(analytics);
            } catch (Exception e) {
                // Failure is reduced to a warning naming the target profile and the service host,
                // so profile setup continues without analytics.
                DriverException ex = ExceptionUtil.toProperException(e);
                LOG.warn("Unable to add analytics configuration to profile '{}' for device '{}', reason: {}",
                        target.getName(),
                        mediaService.getServiceEndpoint().getHost(),
                        ex.getMessage());
            }
        }
    }

    /**
     * Configures the primary profile such that the video encoder is the highest quality
     * stream the device supports, preferring H.264/MPEG4 over MJPEG. The video source
     * configuration is updated to the maximum bounds the device supports.
     * <br>
     * Analytics configuration will be added to the profile from the best available if it is
     * non-null.
     */
    private Profile createPrimaryProfileForConformance(Profile profile,
                                                       Optional<Profile> bestAvailable) {
        String token = profile.getToken();
        String profileName = profile.getName();
        // An empty bestAvailable is replaced by a blank Profile, so the default passed on is null
        // instead of get() throwing.
        Optional<VideoSourceConfiguration> srcConfigOpt = configureVideoSource(profile,
                bestAvailable.orElse(new Profile()).getVideoSourceConfiguration());
        // Unlike the encoder step, a missing source configuration is fatal, because this method
        // never returns a profile without one.
        if (!srcConfigOpt.isPresent()) {
            throw new OnvifDriverException("Unable to find suitable video source configuration for profile '%s'", profileName);
        }

        AddVideoSourceConfiguration avsc = new AddVideoSourceConfiguration();
        avsc.setProfileToken(token);
        avsc.setConfigurationToken(srcConfigOpt.get().getToken());
        // The source is attached first so the compatible-encoder query below is made against a
        // profile that already holds it.
        mediaService.execute(avsc, "http://www.onvif.org/ver10/media/wsdl/AddVideoSourceConfiguration",
                AddVideoSourceConfigurationResponse.class);
        profile.setVideoSourceConfiguration(srcConfigOpt.get());

        // This gives the profile's existing encoder if present, else the best ranked compatible
        // one, or empty on any device error.
        Optional<VideoEncoderConfiguration> encoderConfigOpt = getHighestQualityEncoderConfiguration(profile);
        if (encoderConfigOpt.isPresent()) {
            AddVideoEncoderConfiguration avec = new AddVideoEncoderConfiguration();
            avec.setProfileToken(token);
            avec.setConfigurationToken(encoderConfigOpt.get().getToken());
            mediaService.execute(avec, "http://www.onvif.org/ver10/media/wsdl/AddVideoEncoderConfiguration",
                    AddVideoEncoderConfigurationResponse.class);

            // The configuration is read back after attaching, so the profile holds the device's
            // stored values rather than the object sent in the request.
            GetVideoEncoderConfiguration gvec = new GetVideoEncoderConfiguration();
            gvec.setConfigurationToken(encoderConfigOpt.get().getToken());
            profile.setVideoEncoderConfiguration(mediaService.execute(gvec,
                    "http://www.onvif.org/ver10/media/wsdl/GetVideoEncoderConfiguration",
                    GetVideoEncoderConfigurationResponse.class).getConfiguration());
        } else if (bestAvailable.isPresent() && !encoderConfigOpt.isPresent()) {
            // This fallback runs only when no compatible encoder was found: the encoder of the
            // best existing profile is attached and read back the same way.
            LOG.info("Using configuration from profile '{}'", bestAvailable.get().getName());
            VideoEncoderConfiguration encoderConfig = bestAvailable.get().getVideoEncoderConfiguration();
            AddVideoEncoderConfiguration avec = new AddVideoEncoderConfiguration();
            avec.setProfileToken(token);
            avec.setConfigurationToken(encoderConfig.getToken());
            mediaService.execute(avec, "http://www.onvif.org/ver10/media/wsdl/AddVideoEncoderConfiguration",
                    AddVideoEncoderConfigurationResponse.class);

            GetVideoEncoderConfiguration gvec = new GetVideoEncoderConfiguration();
            gvec.setConfigurationToken(encoderConfig.getToken());
            profile.setVideoEncoderConfiguration(mediaService.execute(gvec,
                    "http://www.onvif.org/ver10/media/wsdl/GetVideoEncoderConfiguration",
                    GetVideoEncoderConfigurationResponse.class).getConfiguration());
        }

        // Also reached when no encoder was attached at all, in which case the profile is returned
        // with only its source configuration.
        addAnalyticsConfiguration(bestAvailable, profile);

        return profile;
    }

    /**
     * Configures the video source configuration for a profile. If no video source configuration
     * is selected to be used then an empty result is returned. The bounds are only updated
     * if the video source is smaller than the maximum supported by the device.
     *
     * @param primary The profile being configured.
     * @param dflt    Default configuration or null.
     * @return The source config to use or empty.
     */
    private Optional<VideoSourceConfiguration> configureVideoSource(Profile primary, VideoSourceConfiguration dflt) {
        // A source configuration already on the profile is kept as it is, without checking its
        // bounds.
        if (primary.getVideoSourceConfiguration() != null) {
            return Optional.of(primary.getVideoSourceConfiguration());
        }

        LOG.info("Configuring VideoSourceConfiguration for source '{}'", source.getToken());
        // The default becomes the result whenever the queries fail, no compatible configuration of
        // this source exists, or the options do not list this source as available.
        Optional<VideoSourceConfiguration> retConfig = Optional.ofNullable(dflt);
        try {
            GetCompatibleVideoSourceConfigurations gcvsc = new GetCompatibleVideoSourceConfigurations();
            gcvsc.setProfileToken(primary.getToken());
            List<VideoSourceConfiguration> srcCfgs = mediaService.execute(gcvsc,
                    "http://www.onvif.org/ver10/media/wsdl/GetCompatibleVideoSourceConfigurations",
                    GetCompatibleVideoSourceConfigurationsResponse.class).getConfigurations();

            // No token is set on this options request, so the reply is not tied to the profile
            // being configured.
            GetVideoSourceConfigurationOptions gvsco = new GetVideoSourceConfigurationOptions();
            VideoSourceConfigurationOptions opts = mediaService.execute(gvsco,
                    "http://www.onvif.org/ver10/media/wsdl/GetVideoSourceConfigurationOptions",
                    GetVideoSourceConfigurationOptionsResponse.class).getOptions();

            Optional<VideoSourceConfiguration> cfg = findHighestQualityVideoSourceConfig(srcCfgs);
            if (cfg.isPresent()) {
                // Bounds, name and persistence are only touched when the options list this
                // source's token; otherwise the chosen configuration is dropped and the default
                // stays.
                List<String> availableSourceTokens = opts.getVideoSourceTokensAvailable();
                if (availableSourceTokens.stream()
                        .filter(t -> t.equals(source.getToken()))
                        .findFirst()
                        .isPresent()) {
                    IntRectangle curBounds = cfg.get().getBounds();
                    int maxWidth = opts.getBoundsRange().getWidthRange().getMax();
                    int maxHeight = opts.getBoundsRange().getHeightRange().getMax();

                    // Either dimension below its maximum triggers replacement: 1280x720 against
                    // maxima 1920x1080 becomes 1920x1080, and 1920x1080 against maxima 1920x1200
                    // becomes 1920x1200.
                    if (curBounds.getWidth() < maxWidth
                            || curBounds.getHeight() < maxHeight) {

                        LOG.info("VideoSourceConfiguration for source '{}' configured to ({}x{}) updating to ({}x{})",
                                source.getToken(),
                                curBounds.getWidth(),
                                curBounds.getHeight(),
                                maxWidth,
                                maxHeight);

                        IntRectangle rectangle = new IntRectangle();
                        rectangle.setWidth(maxWidth);
                        rectangle.setHeight(maxHeight);
                        cfg.get().setBounds(rectangle);
                    }

                    // The name is set even when the bounds were already at the maximum, so the set
                    // call below runs for every chosen configuration.
                    cfg.get().setName(getSourceConfigName());
                    boolean forcePersistance = true;
                    SetVideoSourceConfiguration svsc = new SetVideoSourceConfiguration();
                    svsc.setConfiguration(cfg.get());
                    svsc.setForcePersistence(forcePersistance);
                    mediaService.execute(svsc, "http://www.onvif.org/ver10/media/wsdl/SetVideoSourceConfiguration",
                            SetVideoSourceConfigurationResponse.class);

                    // Reading the configuration back returns what the device actually stored, and
                    // that becomes the result.
                    GetVideoSourceConfiguration gvsc = new GetVideoSourceConfiguration();
                    gvsc.setConfigurationToken(cfg.get().getToken());
                    retConfig = Optional.ofNullable(mediaService.execute(gvsc,
                            "http://www.onvif.org/ver10/media/wsdl/GetVideoSourceConfiguration",
                            GetVideoSourceConfigurationResponse.class).getConfiguration());
                }

                LOG.info("Using VideoSourceConfiguration '{}'", retConfig.get().getToken());
            }
        } catch (Exception e) {
            // Any failure, including in the set or the read-back, is only logged, and whatever
            // retConfig holds at that point is returned.
            LOG.info("Unable to configure video source configuration, reason: {}", e.getMessage());
        }

        return retConfig;
    }

    /**
     * Find the closest 4CIF encoder configuration compatible with the primary profile and
     * update it for use as a low quality secondary stream.
     *
     * @param mediaService The media service to use.
     * @param primary      The primary profile.
     * @param preferJpeg   Set true if you prefer MJPEG streams.
     * @return Encoder configuration
     */
    private Optional<VideoEncoderConfiguration> configureSecondaryStream(OnvifService mediaService,
                                                                         Profile primary,
                                                                         boolean preferJpeg) {
        // options and closetMatch are filled in the first try and read in the second, which runs
        // only when the first found a usable match.
        VideoEncoderConfigurationOptions options = null;
        List<VideoEncoderConfiguration> configs = new ArrayList<>();
        Optional<VideoEncoderConfiguration> closetMatch = Optional.empty();
        try {
            String profileToken = primary.getToken();
            GetCompatibleVideoEncoderConfigurations gcvec = new GetCompatibleVideoEncoderConfigurations();
            gcvec.setProfileToken(profileToken);
            GetVideoEncoderConfigurationOptions gveco = new GetVideoEncoderConfigurationOptions();
            gveco.setProfileToken(profileToken);
            // Both queries use the primary's token, so the candidates are encoders compatible with
            // the primary profile, not with the new secondary.
            configs = mediaService.execute(gcvec,
                    "http://www.onvif.org/ver10/media/wsdl/GetCompatibleVideoEncoderConfigurations",
                    GetCompatibleVideoEncoderConfigurationsResponse.class).getConfigurations();
            options = mediaService.execute(gveco,
                    "http://www.onvif.org/ver10/media/wsdl/GetVideoEncoderConfigurationOptions",
                    GetVideoEncoderConfigurationOptionsResponse.class).getOptions();

            // A primary without an encoder configuration fails at the token comparison below and,
            // through the catch, also yields empty.
            VideoEncoderConfiguration primaryConfig = primary.getVideoEncoderConfiguration();

            // closest 4CIF match among the compatible configurations
            closetMatch = findClosest4CifEncoderConfig(configs);
            // No match, or a match that is the primary's own encoder (which must not be rewritten
            // to a low quality stream), ends the method with an empty result, which sends the
            // caller to the fallback search over existing profiles.
            if (!closetMatch.isPresent()
                    || primaryConfig.getToken().equals(closetMatch.get().getToken())) {
                LOG.warn("Could not locate secondary encoder configuration, secondary stream will not to be available");
                return Optional.empty();
            }

        } catch (Exception e) {
            LOG.warn("Unable to retrieve compatible encoder configs or options: reason: {}", e.getMessage());
            return Optional.empty();
        }

        try {
            // For a device whose vendor string equals this name, ignoring case, the closest match
            // is returned without being rewritten.
            if (!deviceInfo.getVendor().equalsIgnoreCase("oncam grandeye")) {
                boolean forcePersistence = true;
                // modifyLowQualityEncoderConfig changes closetMatch's object in place and returns
                // it, so the returned configuration carries the new settings even if the device
                // rejects the set call.
                VideoEncoderConfiguration config = modifyLowQualityEncoderConfig(options, closetMatch.get(), preferJpeg);
                SetVideoEncoderConfiguration svec = new SetVideoEncoderConfiguration();
                svec.setConfiguration(config);
                svec.setForcePersistence(forcePersistence);
                mediaService.execute(svec, "http://www.onvif.org/ver10/media/wsdl/SetVideoEncoderConfiguration",
                        SetVideoEncoderConfigurationResponse.class);
            }
        } catch (Exception e) {
            // A rejected rewrite is only logged; the match is still returned and the caller
            // attaches it.
            LOG.warn("Unable to set video encoder configuration or secondary stream defaulting to closest match");
        }


        return Optional.of(closetMatch.get());
    }

    /**
     * Create a encoder configuration suitable for a low quality secondary stream.
     * The options provide the needed capabilities of the encoder. This method will
     * select the most optimal settings based on the options. 4CIF is desired
     * provided it is within the capabilities of the encoder. If 4CIF is not an
     * option then the closest available option will be selected.
     *
     * @param options    Encoder options.
     * @param cfg        Encoder configuration being updated.
     * @param preferJpeg Set true to prefer MJPEG streams
     * @return Encoder settings.
     */
    private VideoEncoderConfiguration modifyLowQualityEncoderConfig(VideoEncoderConfigurationOptions options,
                                                                    VideoEncoderConfiguration cfg,
                                                                    boolean preferJpeg) {
        // The extension's options take priority over the base ones. Within each set the order is
        // H.264, then MPEG-4, then JPEG, and preferJpeg skips the first two; if no branch applies,
        // cfg is returned unchanged.
        if (options.getExtension() != null) {
            cfg = createLowQualityEncoderConfig(options.getExtension(), cfg, preferJpeg);
        } else if (options.getH264() != null && !preferJpeg) {
            H264Options h264Ops = options.getH264();

            cfg.setEncoding(VideoEncoding.H_264);
            cfg.setResolution(findClosest4CifResolution(h264Ops.getResolutionsAvailable()));

            VideoRateControl rateControl = new VideoRateControl();
            // The maxima of the encoding interval and frame rate ranges are used, and the bitrate
            // limit is set to 0 in these base-option branches, while the extension branches use
            // the bitrate range maximum.
            rateControl.setEncodingInterval(h264Ops.getEncodingIntervalRange().getMax());
            rateControl.setFrameRateLimit(h264Ops.getFrameRateRange().getMax());
            rateControl.setBitrateLimit(0);
            cfg.setRateControl(rateControl);

            // Half the frame rate limit, divided as integers before rounding: a limit of 30 gives
            // a preferred GOV of 15.
            int preferredGov = Math.round(rateControl.getFrameRateLimit() / 2);
            H264Configuration h264Config = new H264Configuration();
            // The first supported profile is used; an empty list throws, which the caller's catch
            // turns into a warning.
            h264Config.setH264Profile(h264Ops.getH264ProfilesSupported().get(0));
            h264Config.setGovLength(selectGov(preferredGov, h264Ops.getGovLengthRange()));
            cfg.setH264(h264Config);
            // The other codec's block is cleared so the configuration describes a single encoding.
            cfg.setMPEG4(null);
        } else if (options.getMPEG4() != null && !preferJpeg) {
            Mpeg4Options mpeg4Ops = options.getMPEG4();

            cfg.setEncoding(VideoEncoding.MPEG_4);
            cfg.setResolution(findClosest4CifResolution(mpeg4Ops.getResolutionsAvailable()));

            VideoRateControl rateControl = new VideoRateControl();
            rateControl.setEncodingInterval(mpeg4Ops.getEncodingIntervalRange().getMax());
            rateControl.setFrameRateLimit(mpeg4Ops.getFrameRateRange().getMax());
            rateControl.setBitrateLimit(0);
            cfg.setRateControl(rateControl);

            int preferredGov = Math.round(rateControl.getFrameRateLimit() / 2);
            Mpeg4Configuration mpeg4Config = new Mpeg4Configuration();
            mpeg4Config.setMpeg4Profile(mpeg4Ops.getMpeg4ProfilesSupported().get(0));
            mpeg4Config.setGovLength(selectGov(preferredGov, mpeg4Ops.getGovLengthRange()));
            cfg.setMPEG4(mpeg4Config);
            cfg.setH264(null);
        } else if (options.getJPEG() != null) {
            JpegOptions jpegOps = options.getJPEG();

            // JPEG has no GOV setting, so only resolution and rate control are set and both codec
            // blocks are cleared.
            cfg.setEncoding(VideoEncoding.JPEG);
            cfg.setResolution(findClosest4CifResolution(jpegOps.getResolutionsAvailable()));

            VideoRateControl rateControl = new VideoRateControl();
            rateControl.setEncodingInterval(jpegOps.getEncodingIntervalRange().getMax());
            rateControl.setFrameRateLimit(jpegOps.getFrameRateRange().getMax());
            rateControl.setBitrateLimit(0);
            cfg.setRateControl(rateControl);
            cfg.setH264(null);
            cfg.setMPEG4(null);
        }

        return cfg;
    }

    /**
     * Same choice as the base branches, but it reads the extension's option types, which also
     * carry a bitrate range.
     */
    private VideoEncoderConfiguration createLowQualityEncoderConfig(VideoEncoderOptionsExtension options,
                                                                    VideoEncoderConfiguration cfg,
                                                                    boolean preferJpeg) {
        if (options.getH264() != null && !preferJpeg) {
            H264Options2 h264Ops = options.getH264();

            cfg.setEncoding(VideoEncoding.H_264);
            cfg.setResolution(findClosest4CifResolution(h264Ops.getResolutionsAvailable()));

            VideoRateControl rateControl = new VideoRateControl();
            rateControl.setEncodingInterval(h264Ops.getEncodingIntervalRange().getMax());
            rateControl.setFrameRateLimit(h264Ops.getFrameRateRange().getMax());
            // The maximum of the bitrate range is used, unlike the 0 set from base options.
            rateControl.setBitrateLimit(h264Ops.getBitrateRange().getMax());
            cfg.setRateControl(rateControl);

            int preferredGov = Math.round(rateControl.getFrameRateLimit() / 2);
            H264Configuration h264Config = new H264Configuration();
            h264Config.setH264Profile(h264Ops.getH264ProfilesSupported().get(0));
            h264Config.setGovLength(selectGov(preferredGov, h264Ops.getGovLengthRange()));
            cfg.setH264(h264Config);
            cfg.setMPEG4(null);
        } else if (options.getMPEG4() != null && !preferJpeg) {
            Mpeg4Options2 mpeg4Ops = options.getMPEG4();

            cfg.setEncoding(VideoEncoding.MPEG_4);
            cfg.setResolution(findClosest4CifResolution(mpeg4Ops.getResolutionsAvailable()));

            VideoRateControl rateControl = new VideoRateControl();
            rateControl.setEncodingInterval(mpeg4Ops.getEncodingIntervalRange().getMax());
            rateControl.setFrameRateLimit(mpeg4Ops.getFrameRateRange().getMax());
            rateControl.setBitrateLimit(mpeg4Ops.getBitrateRange().getMax());
            cfg.setRateControl(rateControl);

            int preferredGov = Math.round(rateControl.getFrameRateLimit() / 2);
            Mpeg4Configuration mpeg4Config = new Mpeg4Configuration();
            mpeg4Config.setMpeg4Profile(mpeg4Ops.getMpeg4ProfilesSupported().get(0));
            mpeg4Config.setGovLength(selectGov(preferredGov, mpeg4Ops.getGovLengthRange()));
            cfg.setMPEG4(mpeg4Config);
            cfg.setH264(null);
        } else if (options.getJPEG() != null) {
            JpegOptions2 jpegOps = options.getJPEG();

            cfg.setEncoding(VideoEncoding.JPEG);
            cfg.setResolution(findClosest4CifResolution(jpegOps.getResolutionsAvailable()));

            VideoRateControl rateControl = new VideoRateControl();
            rateControl.setEncodingInterval(jpegOps.getEncodingIntervalRange().getMax());
            rateControl.setFrameRateLimit(jpegOps.getFrameRateRange().getMax());
            rateControl.setBitrateLimit(jpegOps.getBitrateRange().getMax());
            cfg.setRateControl(rateControl);
            cfg.setH264(null);
            cfg.setMPEG4(null);
        }

        return cfg;
    }

    /**
     * Walks the list once: an exact 4CIF pixel count returns at once, otherwise the smallest
     * absolute pixel difference wins and ties keep the earlier entry. An empty list gives null.
     * Example: 640x480 (307,200, off by 30,720) beats 1280x720 (921,600, off by 583,680).
     */
    private VideoResolution findClosest4CifResolution(List<VideoResolution> resolutions) {
        VideoResolution closetMatch = null;

        for (VideoResolution res : resolutions) {
            // Only area is compared, so any resolution of 337,920 pixels counts as an exact match.
            if (pixels(res) == pixels(FOUR_CIF_RESOLUTION)) {
                return res;
            } else if (closetMatch == null) {
                closetMatch = res;
            } else if (diff(res, FOUR_CIF_RESOLUTION) < diff(closetMatch, FOUR_CIF_RESOLUTION)) {
                closetMatch = res;
            }
        }

        return closetMatch;
    }

    /**
     * An in-range request is kept; one outside the range is replaced by the range maximum, even
     * when it lies below the minimum. Example: 15 within 1..60 stays 15, while 15 against 30..120
     * becomes 120.
     */
    private int selectGov(int requested, IntRange range) {
        if (requested < range.getMin() || requested > range.getMax()) {
            return range.getMax();
        }

        return requested;
    }

    /**
     * Find the most optimal video encoder configuration among the profiles of this source.
     *
     * @param preferJpeg True if MJPEG should be prefered, false otherwise.
     * @return The encoder configuration.
     */
    private Optional<VideoEncoderConfiguration> findClosest4CifProfileVideoConfig(boolean preferJpeg) {
        // Sorting by compare puts the best quality first, so among configurations equally far from
        // 4CIF the higher ranked one wins, because the later search keeps the earlier entry on
        // ties.
        List<VideoEncoderConfiguration> configs = profiles.stream()
                .filter(p -> p.getVideoEncoderConfiguration() != null)
                .map(p -> p.getVideoEncoderConfiguration())
                .sorted(MediaConfigurationHelper::compare)
                .collect(Collectors.toList());

        // The JPEG subset replaces the list only when it is non-empty; otherwise every encoding
        // stays eligible.
        if (preferJpeg) {
            List<VideoEncoderConfiguration> jpegConfigs = configs.stream()
                    .filter(p -> p.getEncoding() == VideoEncoding.JPEG)
                    .collect(Collectors.toList());
            if (jpegConfigs.size() >= 1) {
                configs = jpegConfigs;
            }
        }

        return findClosest4CifEncoderConfig(configs);
    }

    /**
     * Same distance rule as findClosest4CifResolution but over configurations, skipping any
     * without a resolution; an empty list, or one with no resolutions, gives empty.
     */
    private Optional<VideoEncoderConfiguration> findClosest4CifEncoderConfig(List<VideoEncoderConfiguration> configs) {
        VideoResolution matchRes = null;
        Optional<VideoEncoderConfiguration> match = Optional.empty();

        for (VideoEncoderConfiguration config : configs) {
            VideoResolution res = config.getResolution();
            if (res == null) {
                continue;
            } else if (pixels(res) == pixels(FOUR_CIF_RESOLUTION)) {
                return Optional.of(config);
            } else if (!match.isPresent()) {
                match = Optional.of(config);
                matchRes = res;
            } else if (diff(res, FOUR_CIF_RESOLUTION) < diff(matchRes, FOUR_CIF_RESOLUTION)) {
                match = Optional.of(config);
                matchRes = res;
            }
        }

        return match;
    }

    /**
     * Get the highest quality compatible video encoder configuration of the profile.
     *
     * @param profile The profile.
     */
    private Optional<VideoEncoderConfiguration> getHighestQualityEncoderConfiguration(Profile profile) {
        // Any device error gives empty rather than an exception, which sends
        // createPrimaryProfileForConformance to its fallback.
        try {
            if (profile.getVideoEncoderConfiguration() != null) {
                return Optional.of(profile.getVideoEncoderConfiguration());
            }

            GetCompatibleVideoEncoderConfigurations gcvec = new GetCompatibleVideoEncoderConfigurations();
            gcvec.setProfileToken(profile.getToken());
            // compare sorts best first, so findFirst picks the highest ranked compatible encoder;
            // an entry lacking an encoding, resolution or rate control makes the sort throw, and
            // the catch applies.
            return mediaService.execute(gcvec,
                    "http://www.onvif.org/ver10/media/wsdl/GetCompatibleVideoEncoderConfigurations",
                    GetCompatibleVideoEncoderConfigurationsResponse.class).getConfigurations().stream()
                    .sorted(MediaConfigurationHelper::compare)
                    .findFirst();
        } catch (Exception e) {
            LOG.warn("Unable to retrieve video encoder configurations, reason: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Ranks the constructor-filtered profiles by their encoder configurations with compare and
     * returns the best, or empty when the list is empty.
     */
    private Optional<Profile> findHighestQualityProfile() {
        return profiles.stream()
                .filter(p -> p.getVideoSourceConfiguration() != null)
                .filter(p -> p.getVideoSourceConfiguration().getSourceToken().equals(source.getToken()))
                .filter(p -> p.getVideoEncoderConfiguration() != null)
                .sorted(MediaConfigurationHelper::compare)
                .findFirst();
    }

    /**
     * The filters drop entries missing bounds, a token or a source token, or bound to another
     * source. The sort is descending by bounds area, so the first element has the largest area.
     */
    private Optional<VideoSourceConfiguration> findHighestQualityVideoSourceConfig(List<VideoSourceConfiguration> srcCfgs) {
        return srcCfgs.stream()
                .filter(c -> c.getBounds() != null)
                .filter(c -> c.getToken() != null)
                .filter(c -> c.getSourceToken() != null)
                .filter(c -> c.getSourceToken().equals(source.getToken()))
                .sorted((c1, c2) -> ComparisonChain.start()
                        .compare(pixels(c2.getBounds()), pixels(c1.getBounds())).result())
                .findFirst();
    }

    /**
     * Exact, case-sensitive name match; the first matching entry in list order is returned.
     */
    private Optional<Profile> findProfileByName(String name) {
        return profiles.stream()
                .filter(p -> p.getName().equals(name))
                .findFirst();
    }

    /**
     * A profile's audio source configuration of this audio source is reused. Otherwise the first
     * configuration the device lists as compatible with the profile is used, and an empty list
     * gives empty.
     */
    public Optional<AudioSourceConfiguration> findAudioSourceConfiguration(AudioSource source,
                                                                           String profileToken) {
        Optional<Profile> profile = profiles.stream()
                .filter(p -> p.getAudioSourceConfiguration() != null)
                .filter(p -> p.getAudioSourceConfiguration().getSourceToken().equals(source.getToken()))
                .findFirst();

        if (profile.isPresent()) {
            return Optional.of(profile.get().getAudioSourceConfiguration());
        }

        GetCompatibleAudioSourceConfigurations gcasc = new GetCompatibleAudioSourceConfigurations();
        gcasc.setProfileToken(profileToken);

        // A device error here is not caught and reaches the caller of configureAudio.
        List<AudioSourceConfiguration> configs = mediaService.execute(gcasc,
                "http://www.onvif.org/ver10/media/wsdl/GetCompatibleAudioSourceConfigurations",
                GetCompatibleAudioSourceConfigurationsResponse.class).getConfigurations();
        if (configs.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(configs.get(0));
    }

    /**
     * Accepts null so callers can pass an Optional's orElse(null) directly; true only when both
     * the video source and the video encoder configuration are set.
     */
    private boolean isConfigured(Profile profile) {
        return profile != null
                && profile.getVideoSourceConfiguration() != null
                && profile.getVideoEncoderConfiguration() != null;
    }

    /**
     * Only profiles carrying both audio configurations, of this audio source, with a G.711
     * encoder are candidates.
     */
    private Optional<Profile> findCompatibleAudioProfile(String srcToken) {
        return profiles.stream()
                .filter(p -> p.getAudioSourceConfiguration() != null)
                .filter(p -> p.getAudioEncoderConfiguration() != null)
                .filter(p -> p.getAudioSourceConfiguration().getSourceToken().equals(srcToken))
                .filter(p -> p.getAudioEncoderConfiguration().getEncoding() == AudioEncoding.G_711)
                .findFirst();
    }

    /**
     * Asks the device for audio encoder configurations compatible with the profile and returns a
     * listed G.711 one; otherwise it rewrites the first listed one to G.711 and persists it. The
     * result is empty when nothing is listed or no G.711 option has both a bitrate and a sample
     * rate.
     */
    private Optional<AudioEncoderConfiguration> createAudioEncoderConfiguration(String profileToken) {
        GetCompatibleAudioEncoderConfigurations gcaec = new GetCompatibleAudioEncoderConfigurations();
        gcaec.setProfileToken(profileToken);

        List<AudioEncoderConfiguration> configs = mediaService.execute(gcaec,
                "http://www.onvif.org/ver10/media/wsdl/GetCompatibleAudioEncoderConfigurations",
                GetCompatibleAudioEncoderConfigurationsResponse.class).getConfigurations();
        if (configs.isEmpty()) {
            return Optional.empty();
        }

        Optional<AudioEncoderConfiguration> match = configs.stream()
                .filter(p -> p.getEncoding() == AudioEncoding.G_711)
                .findFirst();
        if (match.isPresent()) {
            return match;
        }

        // Only the first compatible configuration is a candidate for rewriting.
        AudioEncoderConfiguration toUpdate = configs.get(0);

        GetAudioEncoderConfigurationOptions gaeco = new GetAudioEncoderConfigurationOptions();
        gaeco.setProfileToken(profileToken);
        AudioEncoderConfigurationOptions options = mediaService.execute(gaeco,
                "http://www.onvif.org/ver10/media/wsdl/GetAudioEncoderConfigurationOptions",
                GetAudioEncoderConfigurationOptionsResponse.class).getOptions();
        // Options are scanned in order, and the first G.711 option with non-empty bitrate and
        // sample rate lists decides the values.
        for (AudioEncoderConfigurationOption option : options.getOptions()) {
            if (option.getEncoding() == AudioEncoding.G_711) {
                // Natural ordering makes findFirst the lowest value: bitrates 64 and 32 give 32,
                // sample rates 16 and 8 give 8.
                Optional<Integer> bitrate = option.getBitrateList().getItems().stream().sorted().findFirst();
                Optional<Integer> samplerate = option.getSampleRateList().getItems().stream().sorted().findFirst();

                if (bitrate.isPresent() && samplerate.isPresent()) {
                    toUpdate.setEncoding(AudioEncoding.G_711);
                    toUpdate.setBitrate(bitrate.get());
                    toUpdate.setSampleRate(samplerate.get());
                    // Persistence is forced, asking the device to keep the rewritten
                    // configuration.
                    boolean forcePersistence = true;
                    SetAudioEncoderConfiguration saec = new SetAudioEncoderConfiguration();
                    saec.setConfiguration(toUpdate);
                    saec.setForcePersistence(forcePersistence);
                    mediaService.execute(saec, "http://www.onvif.org/ver10/media/wsdl/SetAudioEncoderConfiguration",
                            SetAudioEncoderConfigurationResponse.class);
                    return Optional.of(toUpdate);
                }
            }
        }

        // Reached when no option offers G.711 with both lists filled; the configuration object was
        // not changed.
        return Optional.empty();
    }

    /**
     * Prioritize the encoding type, higher values result in higher priority. When the same
     * resolution and fps is available it's more likely that H.264 or MPEG4 will use less
     * bandwidth.
     *
     * @param encoding The video encoding.
     * @return The integer value of the priority for the given encoding.
     */
    private static int encodingToInt(VideoEncoding encoding) {
        // A null encoding makes the switch throw a NullPointerException, and any value other than
        // these three reaches the exception below.
        switch (encoding) {
            case JPEG:
                return 0;
            case MPEG_4:
                return 1;
            case H_264:
                return 2;
        }

        throw new OnvifDriverException("Unsupported Encoding provided");
    }

    /**
     * Calculate the surface area of the resolution.
     *
     * @param res The resolution.
     * @return The result
     */
    private static int pixels(VideoResolution res) {
        return res.getWidth() * res.getHeight();
    }

    /**
     * Compare two encoder configurations. Highest encoding priority, resolution, frames per
     * second and bitrate first.
     */
    static int compare(VideoEncoderConfiguration lhs, VideoEncoderConfiguration rhs) {
        // The arguments are reversed at each step so ascending sorts put the higher value first:
        // H.264 before MPEG-4 before JPEG, then more pixels, a higher frame rate limit, a higher
        // bitrate limit. Example: H.264 at 640x480 precedes JPEG at 1920x1080 because encoding is
        // compared first. Both sides need an encoding, a resolution and rate control.
        return ComparisonChain.start()
                .compare(encodingToInt(rhs.getEncoding()), encodingToInt(lhs.getEncoding()))
                .compare(pixels(rhs.getResolution()), pixels(lhs.getResolution()))
                .compare(rhs.getRateControl().getFrameRateLimit(), lhs.getRateControl().getFrameRateLimit())
                .compare(rhs.getRateControl().getBitrateLimit(), lhs.getRateControl().getBitrateLimit())
                .result();
    }

    /**
     * Compare two profiles by their video encoder configurations.
     */
    private static int compare(Profile p1, Profile p2) {
        // Both profiles need encoder configurations, which the constructor filter ensures for the
        // stored list.
        return compare(p1.getVideoEncoderConfiguration(), p2.getVideoEncoderConfiguration());
    }

    /**
     * Calculate the difference in pixel count between two resolutions.
     */
    private int diff(VideoResolution r1, VideoResolution r2) {
        // Never negative: 640x480 against 4CIF gives 30,720.
        return Math.abs(pixels(r1) - pixels(r2));
    }

    /**
     * Area of a source configuration's bounds, used to rank source configurations by size.
     */
    private static int pixels(IntRectangle rectangle) {
        return rectangle.getWidth() * rectangle.getHeight();
    }

    /**
     * Runs once to build the static constant; the resulting object is shared, and nothing in this
     * class modifies it.
     */
    private static VideoResolution create4CifResolution() {
        VideoResolution fourCIF = new VideoResolution();
        fourCIF.setWidth(704);
        fourCIF.setHeight(480);
        return fourCIF;
    }
}
