package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptions;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.onvif.ver10.schema.H264Profile;
import org.onvif.ver10.schema.IPAddress;
import org.onvif.ver10.schema.IPType;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.Mpeg4Profile;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.schema.VideoResolution;
import org.slf4j.Logger;

public class OnvifStreamSettingsUtil {
    /**
     * Name of the gop setting.
     */
    private static final String NAME_GOP = "gop";

    /**
     * Name of the multicast port setting.
     */
    private static final String NAME_MULTICAST_PORT = "multicastPort";

    /**
     * Name of the multicast IP setting.
     */
    private static final String NAME_MULTICAST_IP = "multicastIP";

    /**
     * Name of the bitrate setting.
     */
    private static final String NAME_BITRATE = "bitrate";

    /**
     * Name of the resolution setting.
     */
    private static final String NAME_RESOLUTION = "resolution";

    /**
     * Name of the frame rate setting.
     */
    private static final String NAME_FRAMERATE = "framerate";

    /**
     * Name of the encoding setting.
     */
    private static final String NAME_ENCODING = "encoding";

    /**
     * Name of the descriptive name setting.
     */
    private static final String NAME_DESCRIPTIVE_NAME = "descriptiveName";

    /**
     * Name of the profile setting.
     */
    private static final String NAME_PROFILE = "profile";

    /**
     * SOAP action for GetVideoEncoderConfigurationOptions.
     */
    private static final String GET_VEC_OPTIONS_SOAPACTION =
            "http://www.onvif.org/ver10/media/wsdl/GetVideoEncoderConfigurationOptions";

    /**
     * The different possible options of the current encoder configuration.
     */
    private enum EncoderConfiguration {
        /**
         * CONSTANT_ENCODING_INTERVAL means the interval range has min equal to max.
         * CONSTANT_FRAMERATE_RANGE means the frame rate range has min equal to max. VARIABLE means
         * neither is fixed, and UNKNOWN means the ranges were not supplied.
         */
        CONSTANT_ENCODING_INTERVAL,
        CONSTANT_FRAMERATE_RANGE,
        VARIABLE,
        UNKNOWN
    }

    /**
     * Protected constructor -- this is a utility class.
     */
    protected OnvifStreamSettingsUtil() {

    }

    /**
     * Abstracted code that handles adding the proper settings to the video stream settings that
     * have been provided.
     * @param videoEncoderConfiguration the profile's encoder settings being used.
     * @param configOptions the configuration options for this encoder.
     * @param dataSourceId the id associated with these settings.
     * @param settingsMapBuilder the list of data source settings to add to.
     */
    // CHECKSTYLE:OFF
    public static void addSettingsToBuilder(
        VideoEncoderConfiguration videoEncoderConfiguration,
        VideoEncoderConfigurationOptions configOptions,
        String dataSourceId,
        ImmutableMap.Builder<String, VideoStreamSettings> settingsMapBuilder
    ) {
        VideoEncoding encoding = videoEncoderConfiguration.getEncoding();
        List<VideoFormat> validFormats = getValidFormats(configOptions);
        // The encoder configuration token identifies these settings, and the valid formats come
        // only from which codec blocks the options contain.
        VideoStreamSettings.Builder settingsBuilder = VideoStreamSettings.builder(
            videoEncoderConfiguration.getToken(),
            OnvifRtspVideoDataSource.toVideoFormat(encoding),
            validFormats
        );

        settingsBuilder.withSetting(DeviceSetting.builder(NAME_DESCRIPTIVE_NAME)
            .setValue(videoEncoderConfiguration.getName())
            .build());

        // This throws DriverException for any encoding other than H.264, MPEG-4 or JPEG, before
        // any codec-specific setting is added.
        EncoderConfiguration encoderConfiguration = getEncoderConfiguration(videoEncoderConfiguration, configOptions);
        BigDecimal framerateValue = BigDecimal.valueOf(videoEncoderConfiguration.getRateControl().getFrameRateLimit());
        // The configured limit is divided by the interval only for constant-interval,
        // constant-range or UNKNOWN modes with a positive interval. In VARIABLE mode, or with an
        // interval of 0, the raw limit is reported, which also avoids dividing by zero.
        if (!encoderConfiguration.equals(EncoderConfiguration.VARIABLE)
            && videoEncoderConfiguration.getRateControl().getEncodingInterval() > 0) {
            // FrameRateLimit and EncodingInterval are ints, so this division truncates before
            // BigDecimal sees it. A limit of 30 with interval 2 reports 15, and with interval 4 it
            // reports 7, not 7.5.
            framerateValue = BigDecimal.valueOf(
                videoEncoderConfiguration.getRateControl().getFrameRateLimit()
                    / videoEncoderConfiguration.getRateControl().getEncodingInterval()
            );
        }

        // Multicast settings are published only when the configuration has a multicast block. The
        // IP is always read from the IPv4 field.
        if (videoEncoderConfiguration.getMulticast() != null) {
            settingsBuilder.withSetting(DeviceSetting.builder(NAME_MULTICAST_IP)
                .setValue(videoEncoderConfiguration.getMulticast().getAddress().getIPv4Address())
                .build());

            settingsBuilder.withSetting(DeviceSetting.builder(NAME_MULTICAST_PORT)
                .setValue(videoEncoderConfiguration.getMulticast().getPort())
                .build());
        }

        // The specific settings available depends upon the encoder chosen.
        if (encoding.equals(VideoEncoding.H_264) && videoEncoderConfiguration.getH264() != null) {
            if (videoEncoderConfiguration.getH264().getH264Profile() != null) {
                settingsBuilder.withSetting(DeviceSetting.builder(NAME_PROFILE)
                    .setValue(videoEncoderConfiguration.getH264().getH264Profile().value())
                    .setValidValues(getProfileOptions(configOptions, VideoEncoding.H_264))
                    .build());
            }

            // If extended GOP settings are available, leverage that.
            if (configOptions.getExtension() != null && configOptions.getExtension().getH264() != null) {
                settingsBuilder.withSetting(DeviceSetting.builder(NAME_GOP)
                    .setValue(videoEncoderConfiguration.getH264().getGovLength())
                    .setMinValue(configOptions.getExtension().getH264().getGovLengthRange().getMin())
                    .setMaxValue(configOptions.getExtension().getH264().getGovLengthRange().getMax())
                    .build());

                settingsBuilder.withSetting(DeviceSetting.builder(NAME_BITRATE)
                    .setValue(videoEncoderConfiguration.getRateControl().getBitrateLimit())
                    .setMinValue(configOptions.getExtension().getH264().getBitrateRange().getMin())
                    .setMaxValue(configOptions.getExtension().getH264().getBitrateRange().getMax())
                    .build());

            // Otherwise just support the standard H264 settings.
            } else {
                settingsBuilder.withSetting(DeviceSetting.builder(NAME_GOP)
                    .setValue(videoEncoderConfiguration.getH264().getGovLength())
                    .setMinValue(configOptions.getH264().getGovLengthRange().getMin())
                    .setMaxValue(configOptions.getH264().getGovLengthRange().getMax())
                    .build());

                settingsBuilder.withSetting(DeviceSetting.builder(NAME_BITRATE)
                    .setValue(videoEncoderConfiguration.getRateControl().getBitrateLimit())
                    .build());
            }

            // Resolution and frame rate always read the base H264 options, even when the extension
            // supplied GOP and bitrate. Those base options must therefore be present.
            settingsBuilder.withSetting(DeviceSetting.builder(NAME_RESOLUTION)
                .setValue(new Resolution(
                    videoEncoderConfiguration.getResolution().getWidth(),
                    videoEncoderConfiguration.getResolution().getHeight()))
                .setValidValues(toResolutionList(configOptions.getH264().getResolutionsAvailable()))
                .build());

            settingsBuilder.withSetting(DeviceSetting.builder(NAME_FRAMERATE)
                .setValue(framerateValue)
                .setValidValues(getFrameRateOptions(
                    configOptions.getH264().getFrameRateRange(),
                    configOptions.getH264().getEncodingIntervalRange()
                ))
                .build());

        } else if (encoding.equals(VideoEncoding.MPEG_4) && videoEncoderConfiguration.getMPEG4() != null) {
            if (videoEncoderConfiguration.getMPEG4().getMpeg4Profile() != null) {
                settingsBuilder.withSetting(DeviceSetting.builder(NAME_PROFILE)
                    .setValue(videoEncoderConfiguration.getMPEG4().getMpeg4Profile().value())
                    .setValidValues(getProfileOptions(configOptions, VideoEncoding.MPEG_4))
                    .build());
            }

            // If extended GOP settings are available, leverage that.
            if (configOptions.getExtension() != null && configOptions.getExtension().getMPEG4() != null) {
                settingsBuilder.withSetting(DeviceSetting.builder(NAME_GOP)
                    .setValue(videoEncoderConfiguration.getMPEG4().getGovLength())
                    .setMinValue(configOptions.getExtension().getMPEG4().getGovLengthRange().getMin())
                    .setMaxValue(configOptions.getExtension().getMPEG4().getGovLengthRange().getMax())
                    .build());

                settingsBuilder.withSetting(DeviceSetting.builder(NAME_BITRATE)
                    .setValue(videoEncoderConfiguration.getRateControl().getBitrateLimit())
                    .setMinValue(configOptions.getExtension().getMPEG4().getBitrateRange().getMin())
                    .setMaxValue(configOptions.getExtension().getMPEG4().getBitrateRange().getMax())
                    .build());

            // Otherwise just use standard MPEG4 settings.
            } else {
                settingsBuilder.withSetting(DeviceSetting.builder(NAME_GOP)
                    .setValue(videoEncoderConfiguration.getMPEG4().getGovLength())
                    .setMinValue(configOptions.getMPEG4().getGovLengthRange().getMin())
                    .setMaxValue(configOptions.getMPEG4().getGovLengthRange().getMax())
                    .build());

                settingsBuilder.withSetting(DeviceSetting.builder(NAME_BITRATE)
                    .setValue(videoEncoderConfiguration.getRateControl().getBitrateLimit())
                    .build());
            }

            settingsBuilder.withSetting(DeviceSetting.builder(NAME_FRAMERATE)
                .setValue(framerateValue)
                .setValidValues(getFrameRateOptions(
                    configOptions.getMPEG4().getFrameRateRange(),
                    configOptions.getMPEG4().getEncodingIntervalRange()
                ))
                .build());

            settingsBuilder.withSetting(DeviceSetting.builder(NAME_RESOLUTION)
                .setValue(new Resolution(
                    videoEncoderConfiguration.getResolution().getWidth(),
                    videoEncoderConfiguration.getResolution().getHeight()))
                .setValidValues(toResolutionList(configOptions.getMPEG4().getResolutionsAvailable()))
                .build());
        } else {
            // JPEG has no GOP or profile settings.
            if (configOptions.getExtension() != null && configOptions.getExtension().getJPEG() != null) {
                settingsBuilder.withSetting(DeviceSetting.builder(NAME_BITRATE)
                    .setValue(videoEncoderConfiguration.getRateControl().getBitrateLimit())
                    .setMinValue(configOptions.getExtension().getJPEG().getBitrateRange().getMin())
                    .setMaxValue(configOptions.getExtension().getJPEG().getBitrateRange().getMax())
                    .build());

            } else {
                settingsBuilder.withSetting(DeviceSetting.builder(NAME_BITRATE)
                    .setValue(videoEncoderConfiguration.getRateControl().getBitrateLimit())
                    .build());
            }

            // Add in the frame rate.
            // CHECKSTYLE:OFF
            settingsBuilder.withSetting(DeviceSetting.builder(NAME_FRAMERATE)
                .setValue(framerateValue)
                .setValidValues(getFrameRateOptions(
                    configOptions.getJPEG().getFrameRateRange(),
                    configOptions.getJPEG().getEncodingIntervalRange()
                ))
                .build());
            // CHECKSTYLE:ON

            settingsBuilder.withSetting(DeviceSetting.builder(NAME_RESOLUTION)
                .setValue(new Resolution(
                    videoEncoderConfiguration.getResolution().getWidth(),
                    videoEncoderConfiguration.getResolution().getHeight()))
                .setValidValues(toResolutionList(configOptions.getJPEG().getResolutionsAvailable()))
                .build());
        }

        // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so each
        // dataSourceId must be added only once per builder.
        settingsMapBuilder.put(dataSourceId, settingsBuilder.build());
    }
    // CHECKSTYLE:ON

    /**
     * Helper method that will take the provided stream settings and update the provided encoder configuration.
     * @param setting the setting that has been provided.
     * @param videoEncoderConfiguration the encoder configuration coming from Onvif.
     * @param profileToken the profile token being used.
     * @param mediaService the service used to interface with Onvif.
     * @param log the log used for error messaging/tracing.
     */
    // CHECKSTYLE:OFF
    public static void applySetting(
        DeviceSetting<?> setting,
        VideoEncoderConfiguration videoEncoderConfiguration,
        String profileToken,
        OnvifService mediaService,
        Logger log
    ) {
        // A null or unset input setting is ignored.
        if (setting == null || !setting.getValue().isPresent()) {
            // Without this guard, a setting with no value is never written to the configuration.
            return;
        }

        try {
            // Grab the setting from the provided map, if it is there.
            switch (setting.getName()) {
                // For the GOP Length, we need to check which encoder was configured and update the
                // right one appropriately.
                case NAME_GOP:
                    Integer gopValue = (Integer) setting.getValue().get();
                    // The check reads the configuration's current encoding, so an encoding setting
                    // applied earlier in the same batch decides which codec block receives the
                    // GOP. GOP values are ignored for JPEG or when the matching codec block is
                    // null.
                    if (videoEncoderConfiguration.getEncoding().equals(VideoEncoding.H_264)) {
                        if (videoEncoderConfiguration.getH264() != null) {
                            videoEncoderConfiguration.getH264().setGovLength(gopValue);
                        }
                    } else if (videoEncoderConfiguration.getEncoding().equals(VideoEncoding.MPEG_4)) {
                        if (videoEncoderConfiguration.getMPEG4() != null) {
                            videoEncoderConfiguration.getMPEG4().setGovLength(gopValue);
                        }
                    }
                    break;

                // Now the profile.
                case NAME_PROFILE:
                    String profileString = (String) setting.getValue().get();
                    // As with GOP, a profile is silently ignored for JPEG or when the codec block
                    // is null.
                    if (videoEncoderConfiguration.getEncoding().equals(VideoEncoding.H_264)) {
                        if (videoEncoderConfiguration.getH264() != null) {
                            videoEncoderConfiguration.getH264().setH264Profile(H264Profile.fromValue(
                                profileString
                            ));
                        }
                    } else if (videoEncoderConfiguration.getEncoding().equals(VideoEncoding.MPEG_4)) {
                        if (videoEncoderConfiguration.getMPEG4() != null) {
                            videoEncoderConfiguration.getMPEG4().setMpeg4Profile(Mpeg4Profile.fromValue(
                                profileString
                            ));
                        }
                    }
                    break;

                // The multicast port.
                case NAME_MULTICAST_PORT:
                    Integer portValue = (Integer) setting.getValue().get();
                    // This assumes the configuration already carries a multicast block; none is
                    // created here.
                    videoEncoderConfiguration.getMulticast().setPort(portValue);
                    break;

                // The multicast IP address.
                case NAME_MULTICAST_IP:
                    String ipValue = (String) setting.getValue().get();
                    // A missing address, or a type other than IPv4 or IPv6, leaves the
                    // configuration unchanged without any warning.
                    IPAddress address = videoEncoderConfiguration.getMulticast().getAddress();
                    if (address != null) {
                        if (address.getType().equals(IPType.I_PV_4)) {
                            address.setIPv4Address(ipValue);
                        } else if (address.getType().equals(IPType.I_PV_6)) {
                            address.setIPv6Address(ipValue);
                        }
                    }
                    break;

                // The bitrate limit.
                case NAME_BITRATE:
                    Integer bitrateValue = (Integer) setting.getValue().get();
                    videoEncoderConfiguration.getRateControl().setBitrateLimit(bitrateValue);
                    break;

                // The video resolution.
                case NAME_RESOLUTION:
                    String resolutionValue = setting.getValue().get().toString();
                    videoEncoderConfiguration.setResolution(createResolution(resolutionValue));
                    break;

                // The frame rate.
                case NAME_FRAMERATE:
                    // Frame rate is the only setting that needs a device round trip. How a
                    // requested rate maps onto limit and interval depends on the current option
                    // ranges, so the options are fetched fresh each time.
                    GetVideoEncoderConfigurationOptions getVECOptionsRequest
                        = new GetVideoEncoderConfigurationOptions();
                    getVECOptionsRequest.setProfileToken(profileToken);
                    getVECOptionsRequest.setConfigurationToken(videoEncoderConfiguration.getToken());

                    VideoEncoderConfigurationOptions configOptions = mediaService.execute(
                        getVECOptionsRequest,
                        GET_VEC_OPTIONS_SOAPACTION,
                        GetVideoEncoderConfigurationOptionsResponse.class
                    ).getOptions();

                    // The value must be a BigDecimal. Any other type throws ClassCastException,
                    // which becomes a DriverException below.
                    updateFrameRate(videoEncoderConfiguration, configOptions, (BigDecimal) setting.getValue().get());
                    break;

                // The video encoding.
                case NAME_ENCODING:
                    String encodingValue = (String) setting.getValue().get();
                    // Only the encoding field changes. No H264 or MPEG4 block is created, so later
                    // GOP or profile settings are skipped if the block for the new encoding is
                    // absent.
                    videoEncoderConfiguration.setEncoding(toVideoEncoding(encodingValue));
                    break;

                // Use the name here to set the configuration name.
                case NAME_DESCRIPTIVE_NAME:
                    String nameValue = (String) setting.getValue().get();
                    videoEncoderConfiguration.setName(nameValue);
                    break;

                // Unknown setting names are logged and skipped, so the other settings in a batch
                // can still be applied.
                default:
                    log.warn("New stream settings contains unknown setting: {}", setting.getName());
                    break;
            }

            // Invalid casting of the parameters.
        }   catch (ClassCastException e) {
            throw new DriverException("A device setting was not of the expected type.", e);
        }
    }
    // CHECKSTYLE:ON

    /**
     * Utility method that will take into account if the provided configuration options supplied a valid encoder.
     * @param configOptions the configuration options from the camera to consider.
     * @return the list of valid formats, based solely upon the encoder options.
     */
    private static List<VideoFormat> getValidFormats(VideoEncoderConfigurationOptions configOptions) {
        // Null options give no valid formats rather than an error.
        if (configOptions == null) {
            return new ArrayList<>();
        }

        List<VideoFormat> validFormats = new ArrayList<>();
        // The formats are listed in a fixed order: MPEG4, H264, then MJPEG.
        if (configOptions.getMPEG4() != null) {
            validFormats.add(VideoFormat.MPEG4);
        }
        if (configOptions.getH264() != null) {
            validFormats.add(VideoFormat.H264);
        }
        if (configOptions.getJPEG() != null) {
            validFormats.add(VideoFormat.MJPEG);
        }

        return validFormats;
    }

    /**
     * Utility method for converting the profile settings to a list of strings.
     * @param configOptions used to extract the settings.
     * @param encodingType the type of encoder being queried.
     * @return a list of the available profiles converted to strings.
     */
    private static List<String> getProfileOptions(
        VideoEncoderConfigurationOptions configOptions,
        VideoEncoding encodingType
    ) {
        // Any encoding other than H.264 or MPEG-4 gives an empty list. For those two encodings,
        // the matching options block must be non-null.
        List<String> supportedProfiles = new ArrayList<>();
        switch (encodingType) {
            case H_264:
                configOptions.getH264().getH264ProfilesSupported().forEach(
                    p -> supportedProfiles.add(p.value())
                );
                break;

            case MPEG_4:
                configOptions.getMPEG4().getMpeg4ProfilesSupported().forEach(
                    p -> supportedProfiles.add(p.value())
                );
                break;

            default:
                break;
        }

        return supportedProfiles;
    }

    /**
     * The effective frame rate is frame rate / encoding interval. If the frame rate range is fixed, the options
     * are the fixed frame rate divided by each encoding interval. If the encoding interval is fixed, the options
     * are each frame rate in the range divided by that interval. Otherwise the options are each frame rate in
     * the range.
     *
     * @param frameRateRange the range of possible frame rates.
     * @param encodingIntervalRange the range of possible encoding intervals to consider.
     * @return the list of possible frame rates based upon the available range.
     */
    private static List<BigDecimal> getFrameRateOptions(
        IntRange frameRateRange,
        IntRange encodingIntervalRange
    ) {
        List<BigDecimal> frameRateOptionsList = new ArrayList<>();
        int frameRateMin = frameRateRange.getMin();
        int frameRateMax = frameRateRange.getMax();
        int encodingIntervalMin = encodingIntervalRange.getMin();
        int encodingIntervalMax = encodingIntervalRange.getMax();

        // If both ranges are fixed, this branch wins. Example: frame rate fixed at 30 with
        // intervals 1..4 gives 30, 15, 10, 8, because 7.5 rounds half up. An interval range that
        // includes 0 makes divide throw ArithmeticException.
        if (frameRateMin == frameRateMax) {
            for (int i = encodingIntervalMin; i <= encodingIntervalMax; i++) {
                // Divide the fixed frame rate by each encoding interval, rounded to a whole number.
                frameRateOptionsList.add(BigDecimal.valueOf(frameRateMin).divide(BigDecimal.valueOf(i), 0,
                    BigDecimal.ROUND_HALF_UP));
            }
        } else if (encodingIntervalMin == encodingIntervalMax) {
            // Example: interval fixed at 2 with frame rates 1..5 gives 1, 1, 2, 2, 3 (0.5, 1.5 and
            // 2.5 round up), which becomes 1, 2, 3 after distinct.
            for (int i = frameRateMin; i <= frameRateMax; i++) {
                frameRateOptionsList.add(BigDecimal.valueOf(i).divide(BigDecimal.valueOf(encodingIntervalMax), 0,
                    BigDecimal.ROUND_HALF_UP));
            }
        } else {
            // When both ranges vary, every whole rate in the frame rate range is offered
            // undivided. This matches VARIABLE mode, where updateFrameRate resets the interval to
            // 1.
            for (int i = frameRateMin; i <= frameRateMax; i++) {
                frameRateOptionsList.add(BigDecimal.valueOf(i));
            }
        }

        // Rounding can produce duplicates, so they are removed.
        return frameRateOptionsList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Utility method that converts the provided Onvif list of resolutions into a platform list of them.
     * @param availableResolutions the list of resolutions available for this video encoder configuration.
     * @return the list of available resoltuion formatted to platform settings.
     */
    private static List<Resolution> toResolutionList(List<VideoResolution> availableResolutions) {
        List<Resolution> resolutionList = new ArrayList<>();
        availableResolutions.forEach(p -> resolutionList.add(new Resolution(p.getWidth(), p.getHeight())));
        return resolutionList;
    }

    /**
     * Utility method to convert the provided user string into a resolution setting.
     * @param resolutionString the string that is being used to override the current resolution. Must be in the
     *     format 640x480, for example.
     * @return the video resolution built from the string.
     */
    private static VideoResolution createResolution(String resolutionString) {
        VideoResolution resolution = new VideoResolution();
        // The character class splits on 'x', 'X' and ','. So "640x480", "640X480" and "640,480"
        // all parse, and trim allows "640 x 480". Trailing empty parts are dropped, so "640x" has
        // length 1 and is rejected.
        String[] resolutionValues = resolutionString.split("[x,X]");
        if (resolutionValues.length == 2) {
            try {
                resolution.setWidth(Integer.parseInt(resolutionValues[0].trim()));
                resolution.setHeight(Integer.parseInt(resolutionValues[1].trim()));
            } catch (NumberFormatException e) {
                throw new DriverException("Invalid resoltuion setting " + resolutionString, e);
            }

        } else {
            throw new DriverException("Invalid resoltuion setting " + resolutionString);
        }

        return resolution;
    }

    /**
     * Helper method to get the currently selected configuration from the stream settings.
     * Unknown is returned when the options do not give the encoding interval and frame rate ranges.
     * @param videoEncoderConfiguration the videoEncoder identifying the format being used.
     * @param configOptions the options relative to the current encoder.
     * @return the current encoder configuration being used.
     */
    // CHECKSTYLE:OFF
    private static EncoderConfiguration getEncoderConfiguration(
        VideoEncoderConfiguration videoEncoderConfiguration,
        VideoEncoderConfigurationOptions configOptions
    ) {
        // -1 marks that the options for this encoding did not supply both ranges.
        int encodingRateLimitMin = -1;
        int encodingRateLimitMax = -1;
        int frameRateLimitMin = -1;
        int frameRateLimitMax = -1;
        switch (videoEncoderConfiguration.getEncoding()) {
            case H_264:
                if (configOptions.getH264() != null && configOptions.getH264().getEncodingIntervalRange() != null
                    && configOptions.getH264().getFrameRateRange() != null) {

                    encodingRateLimitMin = configOptions.getH264().getEncodingIntervalRange().getMin();
                    encodingRateLimitMax = configOptions.getH264().getEncodingIntervalRange().getMax();

                    frameRateLimitMin = configOptions.getH264().getFrameRateRange().getMin();
                    frameRateLimitMax = configOptions.getH264().getFrameRateRange().getMax();
                }
                break;

            case MPEG_4:
                if (configOptions.getMPEG4() != null && configOptions.getMPEG4().getEncodingIntervalRange() != null
                    && configOptions.getMPEG4().getFrameRateRange() != null) {

                    encodingRateLimitMin = configOptions.getMPEG4().getEncodingIntervalRange().getMin();
                    encodingRateLimitMax = configOptions.getMPEG4().getEncodingIntervalRange().getMax();

                    frameRateLimitMin = configOptions.getMPEG4().getFrameRateRange().getMin();
                    frameRateLimitMax = configOptions.getMPEG4().getFrameRateRange().getMax();
                }
                break;

            case JPEG:
                if (configOptions.getJPEG() != null && configOptions.getJPEG().getEncodingIntervalRange() != null
                    && configOptions.getJPEG().getFrameRateRange() != null) {

                    encodingRateLimitMin = configOptions.getJPEG().getEncodingIntervalRange().getMin();
                    encodingRateLimitMax = configOptions.getJPEG().getEncodingIntervalRange().getMax();

                    frameRateLimitMin = configOptions.getJPEG().getFrameRateRange().getMin();
                    frameRateLimitMax = configOptions.getJPEG().getFrameRateRange().getMax();
                }
                break;

            default:
                throw new DriverException(
                    "Unknown encoding requested in stream settings: %s",
                    videoEncoderConfiguration.getEncoding()
                );
        }

        // All four values are set together or not at all, so checking both mins is the same as
        // checking either one. The -1 sentinel can never collide with a real range minimum as long
        // as devices report non-negative ranges.
        if (encodingRateLimitMin == -1 && frameRateLimitMin == -1) {
            return EncoderConfiguration.UNKNOWN;
        }

        // Order matters. When both ranges are fixed, CONSTANT_ENCODING_INTERVAL wins, so
        // updateFrameRate changes the limit rather than the interval.
        if (encodingRateLimitMin == encodingRateLimitMax) {
            return EncoderConfiguration.CONSTANT_ENCODING_INTERVAL;
        }

        if (frameRateLimitMin == frameRateLimitMax) {
            return EncoderConfiguration.CONSTANT_FRAMERATE_RANGE;
        }

        return EncoderConfiguration.VARIABLE;
    }
    // CHECKSTYLE:ON

    /**
     * Utility method to convert a string to the video encoding value.
     * @param format the video format to consider.
     * @return the given video format.
     */
    private static VideoEncoding toVideoEncoding(String format) {
        switch (format) {
            case "H264":
                return VideoEncoding.H_264;

            case "MPEG4":
                return VideoEncoding.MPEG_4;

            case "JPEG":
                return VideoEncoding.JPEG;

            default:
                // Only these three exact, case-sensitive strings are accepted. The names used by
                // VideoFormat, such as MJPEG, are not mapped.
                throw new OnvifDriverException("Unsupported VideoEncoding type '%s'", format);
        }
    }

    /**
     * Utility method to update the current frame rate for this encoder configuration.
     * @param videoEncoderConfiguration the configuration being used.
     * @param configOptions the configuration options available.
     * @param value the new frame rate being set.
     */
    // CHECKSTYLE:OFF
    private static void updateFrameRate(
        VideoEncoderConfiguration videoEncoderConfiguration,
        VideoEncoderConfigurationOptions configOptions,
        BigDecimal value
    ) {
        EncoderConfiguration encoderConfiguration = getEncoderConfiguration(
            videoEncoderConfiguration,
            configOptions
        );

        // The effective frame rate is frame rate limit / encoding interval.
        switch (encoderConfiguration) {
            // With a constant encoding interval, the frame rate limit is adjusted so that the effective
            // frame rate is the desired frame rate.
            case CONSTANT_ENCODING_INTERVAL:
                // The effective rate is limit / interval, so the limit becomes value * interval,
                // truncated by intValue. With interval 2, 15 gives 30 and 12.5 gives 25. With
                // interval 3, 12.5 gives 37 (37.5 truncated).
                videoEncoderConfiguration.getRateControl().setFrameRateLimit(
                    value.multiply(BigDecimal.valueOf(
                        videoEncoderConfiguration.getRateControl().getEncodingInterval()
                    )).intValue()
                );
                break;

            // With a constant frame rate range, the encoding interval is adjusted so that the effective
            // frame rate is the desired frame rate.
            case CONSTANT_FRAMERATE_RANGE:
                // The new interval is limit / value rounded half up. A limit of 30 with value 8
                // gives 3.75, so 4. A value of 0 makes divide throw ArithmeticException. A value
                // above twice the limit rounds to an interval of 0.
                videoEncoderConfiguration.getRateControl().setEncodingInterval(
                    BigDecimal.valueOf(
                        videoEncoderConfiguration.getRateControl().getFrameRateLimit()
                    ).divide(value, 0, BigDecimal.ROUND_HALF_UP).intValue()
                );
                break;

            case VARIABLE:
                // The interval is forced to 1 so the effective rate equals the limit that was just
                // set.
                videoEncoderConfiguration.getRateControl().setFrameRateLimit(value.intValue());
                videoEncoderConfiguration.getRateControl().setEncodingInterval(1);
                break;

            default:
                // This is reached for UNKNOWN, when the options gave no interval and frame rate
                // ranges.
                throw new DriverException("Do not know how to apply frame rate changes to this encoder configuration");
        }
    }
    // CHECKSTYLE:ON
}
