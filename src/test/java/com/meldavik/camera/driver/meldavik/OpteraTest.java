package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.rtsp.RtpPackets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.meldavik.dragonfly.DragonflyDeviceDriver;

import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An IMM model gets the Optera (Dragonfly) driver, whose camera adds the panoramic stream.
 */
class OpteraTest extends HostedDriver {

    @BeforeAll
    void start() throws Exception {
        start("127.0.0.75", "IMM12027", false, Optional.empty());
    }

    @Test
    void theOpteraDriverStreamsThePanoramicView() throws Exception {
        assertInstanceOf(DragonflyDeviceDriver.class, driver);
        VideoDataSource immersive = cameraDevice().getVideoDataSources().get(2);
        assertEquals(cameraDevice().getId() + ":video/immersive", immersive.getId());
        // The panoramic stream's first packet is on track 1.
        assertEquals(1, RtpPackets.first(immersive).getTrackNumber());
    }
}
