/*
 * Checks MediaConfigurationHelper against ScriptedService, which answers media service calls with
 * canned XML and records what was sent. OnvifTestSupport's profile, encoder and source helpers
 * build the profiles and the video source vs0. The two boolean constructor flags are both false
 * where the helper picks from the listed profiles, and both true where the scripted CreateProfile
 * answers show it creating profiles and setting configurations. The secondary is always requested
 * after the primary, since getSecondaryProfile takes the primary profile.
 */
package com.meldavik.camera.driver.onvif;

import static com.meldavik.camera.driver.onvif.OnvifTestSupport.deviceInfo;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.encoder;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.parse;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.profile;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.profiles;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.onvif.OnvifTestSupport.ScriptedService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.onvif.ver10.media.wsdl.GetAudioSourcesResponse;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.VideoEncoding;

/**
 * How MediaConfigurationHelper picks and builds the primary and secondary profiles of video source
 * vs0, and the audio source configuration of a profile.
 */
class MediaConfigurationHelperTest {

    /**
     * An existing profile p0 named VideoXpert0P on vs0, with encoder main at 1920×1080 H.264 and
     * 30 fps.
     */
    private static final String PRIMARY = profile("p0", "VideoXpert0P", "vs0", "main", "H264", 1920, 1080, 30);

    @Test
    void withoutProfileCreationPrimaryIsTheBestProfileOfTheSource() {
        // Profile other is the largest but lies on vs1, so it is not a candidate for vs0.
        List<Profile> profiles = profiles(
                profile("other", "other", "vs1", "uhd", "H264", 3840, 2160, 30),
                profile("jpeg", "jpeg", "vs0", "jpg", "JPEG", 1920, 1080, 30),
                profile("hd", "hd", "vs0", "h720", "H264", 1280, 720, 30),
                profile("fhd", "fhd", "vs0", "h1080", "H264", 1920, 1080, 30));
        MediaConfigurationHelper helper = new MediaConfigurationHelper(new ScriptedService(), profiles, source("vs0", 0),
                false, false, deviceInfo("Acme"));

        Profile primary = helper.getPrimaryProfile();
        // Among the vs0 profiles fhd wins: H.264 at 1920×1080, ahead of hd at 1280×720 and of the
        // JPEG profile of equal size.
        assertEquals("fhd", primary.getToken());
        // The secondary is the JPEG profile, not hd, even though hd is H.264.
        assertEquals("jpeg", helper.getSecondaryProfile(primary).get().getToken());
    }

    @Test
    void secondaryEncoderIsRewrittenToFourCifButNeverThePrimarys() {
        // The compatible encoders are main, already used by PRIMARY, and sub.
        ScriptedService media = secondaryDevice(encoder("trt:Configurations", "main", "H264", 1920, 1080, 30)
                + encoder("trt:Configurations", "sub", "H264", 1280, 720, 30));
        MediaConfigurationHelper helper = new MediaConfigurationHelper(media, profiles(PRIMARY), source("vs0", 0),
                true, true, deviceInfo("Acme"));

        Profile secondary = helper.getSecondaryProfile(helper.getPrimaryProfile()).get();
        // sub is taken and rewritten to JPEG at width 704, the 4CIF size that the scripted options
        // offer for JPEG.
        assertEquals("sub", secondary.getVideoEncoderConfiguration().getToken());
        assertEquals(VideoEncoding.JPEG, secondary.getVideoEncoderConfiguration().getEncoding());
        assertEquals(704, secondary.getVideoEncoderConfiguration().getResolution().getWidth());
        // There is exactly one rewrite, aimed at sub; main is left untouched.
        assertEquals(1, media.sent("SetVideoEncoderConfiguration").size());
        assertTrue(media.sent("SetVideoEncoderConfiguration").get(0).contains("token=\"sub\""));

        // With main as the only compatible encoder, no SetVideoEncoderConfiguration is sent at
        // all, so the primary's encoder is not rewritten even without a secondary.
        ScriptedService onlyPrimary = secondaryDevice(encoder("trt:Configurations", "main", "H264", 1920, 1080, 30));
        helper = new MediaConfigurationHelper(onlyPrimary, profiles(PRIMARY), source("vs0", 0), true, true, deviceInfo("Acme"));
        helper.getSecondaryProfile(helper.getPrimaryProfile());
        assertEquals(List.of(), onlyPrimary.sent("SetVideoEncoderConfiguration"));
    }

    @Test
    void conformancePrimaryTakesTheLargestSourceConfiguration() {
        String small = "<trt:Configurations token='small'><tt:Name>small</tt:Name><tt:SourceToken>vs0</tt:SourceToken>"
                + "<tt:Bounds x='0' y='0' width='640' height='480'/></trt:Configurations>";
        String large = "<trt:Configurations token='large'><tt:Name>large</tt:Name><tt:SourceToken>vs0</tt:SourceToken>"
                + "<tt:Bounds x='0' y='0' width='1920' height='1080'/></trt:Configurations>";
        ScriptedService media = new ScriptedService()
                .answer("CreateProfile", "<trt:CreateProfileResponse><trt:Profile token='p0'><tt:Name>VideoXpert0P</tt:Name>"
                        + "</trt:Profile></trt:CreateProfileResponse>")
                .answer("GetCompatibleVideoSourceConfigurations", "<trt:GetCompatibleVideoSourceConfigurationsResponse>"
                        + small + large + "</trt:GetCompatibleVideoSourceConfigurationsResponse>")
                .answer("GetVideoSourceConfigurationOptions", "<trt:GetVideoSourceConfigurationOptionsResponse><trt:Options>"
                        + "<tt:BoundsRange><tt:XRange><tt:Min>0</tt:Min><tt:Max>0</tt:Max></tt:XRange>"
                        + "<tt:WidthRange><tt:Min>320</tt:Min><tt:Max>1920</tt:Max></tt:WidthRange>"
                        + "<tt:HeightRange><tt:Min>240</tt:Min><tt:Max>1080</tt:Max></tt:HeightRange></tt:BoundsRange>"
                        + "<tt:VideoSourceTokensAvailable>vs0</tt:VideoSourceTokensAvailable>"
                        + "</trt:Options></trt:GetVideoSourceConfigurationOptionsResponse>")
                .answer("SetVideoSourceConfiguration", "<trt:SetVideoSourceConfigurationResponse/>")
                .answer("GetVideoSourceConfiguration", "<trt:GetVideoSourceConfigurationResponse>"
                        + large.replace("trt:Configurations", "trt:Configuration") + "</trt:GetVideoSourceConfigurationResponse>")
                .answer("AddVideoSourceConfiguration", "<trt:AddVideoSourceConfigurationResponse/>")
                .answer("AddVideoEncoderConfiguration", "<trt:AddVideoEncoderConfigurationResponse/>")
                .answer("GetVideoEncoderConfiguration", "<trt:GetVideoEncoderConfigurationResponse>"
                        + encoder("trt:Configuration", "main", "H264", 1920, 1080, 30) + "</trt:GetVideoEncoderConfigurationResponse>");
        // The only listed profile is named main rather than VideoXpert0P, and CreateProfile
        // answers with p0 VideoXpert0P.
        MediaConfigurationHelper helper = new MediaConfigurationHelper(media,
                profiles(profile("pm", "main", "vs0", "main", "H264", 1920, 1080, 30)), source("vs0", 0), true, true, deviceInfo("Acme"));

        helper.getPrimaryProfile();
        // Of the two compatible source configurations, small at 640×480 and large at 1920×1080,
        // large is the one set; it fits the 1920×1080 maximum of the options.
        assertTrue(media.sent("SetVideoSourceConfiguration").get(0).contains("token=\"large\""));
    }

    @Test
    void audioTakesTheConfigurationOfItsOwnSource() {
        // Profile pa carries an audio configuration of source as1, and pb one of as0, both spliced
        // in before the closing Profiles tag.
        String otherSource = profile("pa", "a", "vs0", "e1", "H264", 1920, 1080, 30).replace("</trt:Profiles>",
                audio("asc-other", "as1", "AAC") + "</trt:Profiles>");
        String ownSource = profile("pb", "b", "vs0", "e2", "H264", 1280, 720, 30).replace("</trt:Profiles>",
                audio("asc-own", "as0", "AAC") + "</trt:Profiles>");
        ScriptedService media = new ScriptedService()
                .answer("AddAudioSourceConfiguration", "<trt:AddAudioSourceConfigurationResponse/>");
        AudioSource as0 = parse(GetAudioSourcesResponse.class, "<trt:GetAudioSourcesResponse><trt:AudioSources token='as0'>"
                + "<tt:Channels>1</tt:Channels></trt:AudioSources></trt:GetAudioSourcesResponse>").getAudioSources().get(0);

        // PRIMARY is the profile being configured, while the candidate audio configurations come
        // from the listed profiles.
        Profile compatible = new MediaConfigurationHelper(media, profiles(otherSource, ownSource), source("vs0", 0),
                false, false, deviceInfo("Acme")).configureAudio(as0, profiles(PRIMARY).get(0));
        // asc-own wins because its source token is as0, even though pa is listed first.
        assertEquals("asc-own", compatible.getAudioSourceConfiguration().getToken());

        String g711 = profile("pc", "c", "vs0", "e3", "H264", 1280, 720, 30).replace("</trt:Profiles>",
                audio("asc-g711", "as0", "G711") + "</trt:Profiles>");
        // From here on, the device also offers asc-any, a compatible configuration for as1.
        media.answer("GetCompatibleAudioSourceConfigurations", "<trt:GetCompatibleAudioSourceConfigurationsResponse>"
                + "<trt:Configurations token='asc-any'><tt:Name>any</tt:Name><tt:SourceToken>as1</tt:SourceToken></trt:Configurations>"
                + "</trt:GetCompatibleAudioSourceConfigurationsResponse>");
        Profile fromSource = new MediaConfigurationHelper(media, profiles(g711), source("vs0", 0), false, false,
                deviceInfo("Acme")).configureAudio(as0, profiles(PRIMARY).get(0));
        // The listed profile's as0 configuration is still preferred over the compatible one for
        // another source, though its encoding is G711.
        assertEquals("asc-g711", fromSource.getAudioSourceConfiguration().getToken());
    }

    /**
     * A device on which the primary profile exists and the secondary is to be created, offering
     * these encoder configurations as compatible, and H.264 and JPEG (which conformance mode
     * prefers for the secondary) options with 4CIF.
     */
    private static ScriptedService secondaryDevice(String compatibleEncoders) {
        // The script covers creating p1 VideoXpert0S, adding source and encoder configurations,
        // rewriting an encoder, and listing compatible encoders and their options.
        return new ScriptedService()
                .answer("CreateProfile", "<trt:CreateProfileResponse><trt:Profile token='p1'><tt:Name>VideoXpert0S</tt:Name>"
                        + "</trt:Profile></trt:CreateProfileResponse>")
                .answer("AddVideoSourceConfiguration", "<trt:AddVideoSourceConfigurationResponse/>")
                .answer("AddVideoEncoderConfiguration", "<trt:AddVideoEncoderConfigurationResponse/>")
                .answer("SetVideoEncoderConfiguration", "<trt:SetVideoEncoderConfigurationResponse/>")
                .answer("GetCompatibleVideoEncoderConfigurations", "<trt:GetCompatibleVideoEncoderConfigurationsResponse>"
                        + compatibleEncoders + "</trt:GetCompatibleVideoEncoderConfigurationsResponse>")
                .answer("GetVideoEncoderConfigurationOptions", "<trt:GetVideoEncoderConfigurationOptionsResponse><trt:Options>"
                        + "<tt:JPEG><tt:ResolutionsAvailable><tt:Width>704</tt:Width><tt:Height>480</tt:Height></tt:ResolutionsAvailable>"
                        + range("FrameRateRange", 1, 30) + range("EncodingIntervalRange", 1, 1) + "</tt:JPEG>"
                        + "<tt:H264><tt:ResolutionsAvailable><tt:Width>1920</tt:Width><tt:Height>1080</tt:Height></tt:ResolutionsAvailable>"
                        + "<tt:ResolutionsAvailable><tt:Width>704</tt:Width><tt:Height>480</tt:Height></tt:ResolutionsAvailable>"
                        + range("GovLengthRange", 1, 60) + range("FrameRateRange", 1, 30) + range("EncodingIntervalRange", 1, 1)
                        + "<tt:H264ProfilesSupported>Main</tt:H264ProfilesSupported></tt:H264>"
                        + "</trt:Options></trt:GetVideoEncoderConfigurationOptionsResponse>");
    }

    /**
     * Builds a tt Min/Max element: range("FrameRateRange", 1, 30) gives
     * <tt:FrameRateRange><tt:Min>1</tt:Min><tt:Max>30</tt:Max></tt:FrameRateRange>.
     */
    static String range(String element, int min, int max) {
        return "<tt:" + element + "><tt:Min>" + min + "</tt:Min><tt:Max>" + max + "</tt:Max></tt:" + element + ">";
    }

    /**
     * Builds audio source and encoder configurations to splice into a profile before its closing
     * tag; the encoder token is aec- plus the configuration token, e.g. aec-asc-own.
     */
    private static String audio(String configToken, String sourceToken, String encoding) {
        return "<tt:AudioSourceConfiguration token='" + configToken + "'><tt:Name>a</tt:Name><tt:SourceToken>" + sourceToken
                + "</tt:SourceToken></tt:AudioSourceConfiguration><tt:AudioEncoderConfiguration token='aec-" + configToken
                + "'><tt:Name>a</tt:Name><tt:Encoding>" + encoding + "</tt:Encoding></tt:AudioEncoderConfiguration>";
    }
}
