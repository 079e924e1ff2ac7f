/*
 * Checks that OnvifDataSourcesManager picks up a secondary profile that the device completes after
 * the manager was built. The builder takes the media service, the device info, the indexed source
 * vs0 and the starting profile list. The primary data source exists from the start, and refresh
 * re-reads the profiles through GetProfiles.
 */
package com.meldavik.camera.driver.onvif;

import static com.meldavik.camera.driver.onvif.OnvifTestSupport.deviceInfo;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.profile;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.profiles;
import static com.meldavik.camera.driver.onvif.OnvifTestSupport.source;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.onvif.OnvifTestSupport.ScriptedService;

import org.junit.jupiter.api.Test;

class OnvifDataSourcesManagerTest {

    @Test
    void profileConfiguredAfterStartGetsItsVideoSourceOnRefresh() throws Exception {
        String primary = profile("p0", "VideoXpert0P", "vs0", "main", "H264", 1920, 1080, 30);
        // The device creates the secondary profile but refuses it an encoder configuration.
        ScriptedService media = new ScriptedService()
                .answer("CreateProfile", "<trt:CreateProfileResponse><trt:Profile token='p1'><tt:Name>VideoXpert0S</tt:Name>"
                        + "</trt:Profile></trt:CreateProfileResponse>")
                .answer("AddVideoSourceConfiguration", "<trt:AddVideoSourceConfigurationResponse/>")
                .answer("GetStreamUri", "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://127.0.0.61/stream</tt:Uri>"
                        + "</trt:MediaUri></trt:GetStreamUriResponse>");
        DeviceInformation info = deviceInfo("Acme");
        // Only the primary is listed at build time, so a secondary has to come from profile
        // creation, which the scripted device leaves without an encoder.
        OnvifDataSourcesManager manager = OnvifDataSourcesManager.builder().clear()
                .withCameraId("cam")
                .withContext(OnvifTestSupport.context(info, null))
                .withDeviceInfo(info)
                .withIndexedSource(source("vs0", 0))
                .withMediaService(media)
                .withProfile(profiles(primary))
                .build();
        assertTrue(manager.getPrimaryDataSource().isPresent());
        // There is no secondary data source while p1 has no encoder configuration.
        assertFalse(manager.getSecondaryDataSource().isPresent());

        // GetProfiles is scripted only from here on, so refresh is what reads it; p1 now has
        // encoder sub at 704×480 and 15 fps.
        media.answer("GetProfiles", "<trt:GetProfilesResponse>" + primary
                + profile("p1", "VideoXpert0S", "vs0", "sub", "H264", 704, 480, 15) + "</trt:GetProfilesResponse>");
        manager.refresh();
        assertTrue(manager.getSecondaryDataSource().isPresent());
    }
}
