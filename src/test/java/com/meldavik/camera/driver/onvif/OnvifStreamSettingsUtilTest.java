/*
 * Checks how OnvifStreamSettingsUtil turns an ONVIF video encoder configuration and its options
 * into stream settings, and how applySetting writes a frame rate back. Configurations and options
 * are written as SOAP body XML and parsed by the shared helpers, so the util receives the same
 * object types it gets from a device. The frame rate shown is the configured limit divided by the
 * encoding interval. The valid rates come from the option limits divided by the allowed intervals.
 */
package com.meldavik.camera.driver.onvif;

import static com.meldavik.camera.driver.onvif.MediaConfigurationHelperTest.range;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.encoder;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.onvif.OnvifTestSupport.ScriptedService;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationResponse;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;
import org.slf4j.LoggerFactory;

/**
 * The stream settings an encoder configuration offers, with the values its options allow, and a
 * frame rate setting turned back into the configuration.
 */
class OnvifStreamSettingsUtilTest {

    @Test
    void validValuesFollowTheEncoderOptions() {
        // H.264 at a fixed 30 fps whose encoding interval (1..4) divides the frame rate.
        VideoStreamSettings h264 = settings(configuration("H264", 30, 2, "<tt:H264><tt:GovLength>30</tt:GovLength>"
                + "<tt:H264Profile>Main</tt:H264Profile></tt:H264>"), "<tt:H264>"
                + resolution(1920, 1080) + resolution(1280, 720) + range("GovLengthRange", 1, 60)
                + range("FrameRateRange", 30, 30) + range("EncodingIntervalRange", 1, 4)
                + "<tt:H264ProfilesSupported>Baseline</tt:H264ProfilesSupported>"
                + "<tt:H264ProfilesSupported>Main</tt:H264ProfilesSupported></tt:H264>");
        // Only H264 is offered, because the options contain only an H264 block.
        assertEquals(List.of(VideoFormat.H264), h264.getValidFormats());
        // A configured limit of 30 fps at an encoding interval of 2 shows as 15 fps.
        assertEquals(BigDecimal.valueOf(15), value(h264, "framerate"));
        // The fixed 30 fps divided by each interval from 1 to 4 gives 30, 15, 10 and 7.5, and the
        // last is listed rounded to 8.
        assertEquals(List.of(BigDecimal.valueOf(30), BigDecimal.valueOf(15), BigDecimal.valueOf(10), BigDecimal.valueOf(8)),
                validValues(h264, "framerate"));
        // Resolutions are listed in the order of the ResolutionsAvailable elements, and profiles
        // in the order of the H264ProfilesSupported elements.
        assertEquals(List.of(new Resolution(1920, 1080), new Resolution(1280, 720)), validValues(h264, "resolution"));
        assertEquals(List.of("Baseline", "Main"), validValues(h264, "profile"));
        // The GOP setting's maximum is the upper end of GovLengthRange.
        assertEquals(60, h264.getSetting("gop").get().getMaxValue().get());

        // JPEG at 1..5 fps with a fixed encoding interval of 2.
        VideoStreamSettings jpeg = settings(configuration("JPEG", 4, 2, ""), "<tt:JPEG>" + resolution(1920, 1080)
                + range("FrameRateRange", 1, 5) + range("EncodingIntervalRange", 2, 2) + "</tt:JPEG>");
        // With the interval fixed at 2, limits of 1 to 5 fps divide to 0.5 to 2.5 fps, and the
        // expected whole rates are 1, 2 and 3.
        assertEquals(List.of(BigDecimal.valueOf(1), BigDecimal.valueOf(2), BigDecimal.valueOf(3)),
                validValues(jpeg, "framerate"));
    }

    @Test
    void frameRateSettingSetsTheLimitForAFixedEncodingInterval() {
        // applySetting is given this media service. Its scripted options answer fixes the encoding
        // interval at 2, and any other request to it throws.
        ScriptedService media = new ScriptedService().answer("GetVideoEncoderConfigurationOptions",
                "<trt:GetVideoEncoderConfigurationOptionsResponse><trt:Options><tt:H264>" + resolution(1920, 1080)
                        + range("GovLengthRange", 1, 60) + range("FrameRateRange", 1, 60) + range("EncodingIntervalRange", 2, 2)
                        + "</tt:H264></trt:Options></trt:GetVideoEncoderConfigurationOptionsResponse>");
        VideoEncoderConfiguration configuration = configuration("H264", 30, 2, "");

        OnvifStreamSettingsUtil.applySetting(DeviceSetting.builder("framerate").setValue(new BigDecimal("12.5")).build(),
                configuration, "p0", media, LoggerFactory.getLogger(getClass()));
        // A rate of 12.5 fps at the fixed interval of 2 needs a frame rate limit of 12.5 × 2 = 25.
        assertEquals(25, configuration.getRateControl().getFrameRateLimit());
    }

    private static VideoStreamSettings settings(VideoEncoderConfiguration configuration, String options) {
        // The options XML is wrapped in a GetVideoEncoderConfigurationOptionsResponse, parsed, and
        // its Options element taken out.
        VideoEncoderConfigurationOptions configOptions = parse(GetVideoEncoderConfigurationOptionsResponse.class,
                "<trt:GetVideoEncoderConfigurationOptionsResponse><trt:Options>" + options
                        + "</trt:Options></trt:GetVideoEncoderConfigurationOptionsResponse>").getOptions();
        ImmutableMap.Builder<String, VideoStreamSettings> builder = ImmutableMap.builder();
        // The util adds the settings under the given key, here ds, which is then looked up in the
        // built map.
        OnvifStreamSettingsUtil.addSettingsToBuilder(configuration, configOptions, "ds", builder);
        return builder.build().get("ds");
    }

    /**
     * A 1920x1080 configuration with this frame rate limit, encoding interval and codec block.
     */
    private static VideoEncoderConfiguration configuration(String encoding, int fps, int interval, String codec) {
        // The first replace depends on encoder() writing an encoding interval of exactly 1; if
        // that text changed, the interval would silently stay 1. The codec block is inserted just
        // before the closing tag, after the rate control.
        String xml = encoder("trt:Configuration", "enc", encoding, 1920, 1080, fps)
                .replace("<tt:EncodingInterval>1<", "<tt:EncodingInterval>" + interval + "<")
                .replace("</trt:Configuration>", codec + "</trt:Configuration>");
        return parse(GetVideoEncoderConfigurationResponse.class, "<trt:GetVideoEncoderConfigurationResponse>" + xml
                + "</trt:GetVideoEncoderConfigurationResponse>").getConfiguration();
    }

    private static String resolution(int width, int height) {
        return "<tt:ResolutionsAvailable><tt:Width>" + width + "</tt:Width><tt:Height>" + height
                + "</tt:Height></tt:ResolutionsAvailable>";
    }

    private static Object value(VideoStreamSettings settings, String name) {
        // Optional.get throws if the setting or its value is missing, which fails the test.
        return settings.getSetting(name).get().getValue().get();
    }

    private static List<?> validValues(VideoStreamSettings settings, String name) {
        // Throws the same way if the setting has no list of valid values.
        return settings.getSetting(name).get().getValidValues().get();
    }
}
