/*
 * Exercises PTZ and lens control of the first camera against an ONVIF device on a loopback
 * address, with conformance mode off. All tests share one driver and so one device. Each test
 * changes state through the controller and reads it back through the same controller.
 */
package com.meldavik.camera.driver.onvif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.vms.soap.Soap12FaultException;

import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ONVIF driver's PTZ (continuous and absolute moves, presets, home, preset tours) and
 * focus/iris jobs against the ONVIF device stand-in.
 */
class OnvifPtzJobsTest extends OnvifTestSupport.JobTest {

    private static final String IP = "127.0.0.64";

    @BeforeAll
    void start() throws Exception {
        start(IP, "Sony", false);
    }

    private PTZController ptz() {
        return driver.getCameraDevices().get(0).getPTZController();
    }

    @Test
    void ptzMovesContinuouslyAndStopsAndTakesAnAbsolutePosition() {
        // Pan and tilt read back as given, but a zoom velocity of 1 reads back as 100, so zoom is
        // not passed through unchanged.
        ptz().setVelocity(Optional.of(500), Optional.of(-250), Optional.of(1));
        assertEquals("500 -250 100", ptz().getPanVelocity() + " " + ptz().getTiltVelocity() + " " + ptz().getZoomVelocity());
        ptz().setVelocity(Optional.of(0), Optional.of(0), Optional.of(0));
        assertEquals("0 0 0", ptz().getPanVelocity() + " " + ptz().getTiltVelocity() + " " + ptz().getZoomVelocity());
        // The absolute position must read back equal on all three axes.
        PTZPosition position = new PTZPosition(Optional.of(250), Optional.of(-500), Optional.of(750));
        ptz().setPosition(position);
        assertEquals(position, ptz().getPosition());
    }

    @Test
    void presetsAreListedHomeFirstAndGoneTo() {
        assertEquals("[Home/Home, 1/Entrance, 2/Gate, 3/Yard]", ptz().getPTZPresets().stream()
                .map(p -> p.getId() + "/" + p.getDescription()).collect(Collectors.toList()).toString());
        // Presets are triggered by their id, the part before the slash above. Triggering by a
        // description such as Gate is answered with a SOAP fault.
        ptz().triggerPreset("2");
        ptz().gotoHomePreset();
        // the listed home preset goes home through its own trigger
        ptz().getPreset("Home").get().trigger();
        assertThrows(Soap12FaultException.class, () -> ptz().triggerPreset("Gate"));
    }

    @Test
    void presetToursAreListedAndStarted() {
        assertEquals("[PresetTour_1/Patrol]", ptz().getPTZPatterns().stream()
                .map(p -> p.getName() + "/" + p.getDescription()).collect(Collectors.toList()).toString());
        // A tour is started by the name getPTZPatterns reports for it.
        ptz().triggerPattern("PresetTour_1");
    }

    @Test
    void focusAndIrisMoveAndAreReadBack() throws Exception {
        FocusIrisController lens = driver.getCameraDevices().get(0).getFocusIrisController();
        lens.setIrisPosition(600);
        assertEquals(600, lens.getIrisPosition());
        lens.setFocusVelocity(-500);
        assertEquals(-500, lens.getFocusVelocity());
        lens.setFocusPosition(900);
        // The focus move takes time, so the position is polled every 100 ms for up to five seconds
        // before the final checks.
        long end = System.currentTimeMillis() + 5000;
        while (lens.getFocusPosition() != 900 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(900, lens.getFocusPosition());
        // Once the absolute focus move has finished, the focus velocity set earlier reads back as
        // zero.
        assertEquals(0, lens.getFocusVelocity());
    }
}
