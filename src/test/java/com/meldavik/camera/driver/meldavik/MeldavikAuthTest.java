package com.meldavik.camera.driver.meldavik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A camera whose services need credentials: no open auth, so velocity goes over SOAP.
 */
class MeldavikAuthTest extends HostedDriver {
    private static final String IP = "127.0.0.72";

    @BeforeAll
    void start() throws Exception {
        start(IP, "MDV-4120", false, Optional.of(new Credentials("admin", "secret")));
    }

    @Test
    void velocityGoesOverSoapWithoutOpenAuth() {
        PTZController ptz = cameraDevice().getPTZController();
        ptz.setVelocity(Optional.of(100), Optional.of(-50), Optional.of(-1));
        assertArrayEquals(new int[] {100, -25, -1}, Arrays.copyOf(camera.getVelocity(), 3));
        ptz.setVelocity(Optional.of(0), Optional.of(0), Optional.of(0));
        assertArrayEquals(new int[] {0, 0, 0}, Arrays.copyOf(camera.getVelocity(), 3));
    }

    @Test
    void wrongCredentialsAreRefused() throws Exception {
        // The wrong password is refused by init, not by getDeviceDriver.
        MeldavikDeviceDriver wrong = (MeldavikDeviceDriver) factory.getDeviceDriver(InetAddress.getByName(IP),
                Optional.of(new Credentials("admin", "wrong")));
        assertThrows(UnAuthorizedException.class, wrong::init);
    }
}
