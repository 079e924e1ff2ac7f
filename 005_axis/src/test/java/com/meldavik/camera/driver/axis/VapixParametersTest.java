package com.meldavik.camera.driver.axis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.util.Parameters;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * A param.cgi reply as the Axis classes read it: keys with and without the leading root.
 */
class VapixParametersTest {

    private static final Parameters REPLY = Parameters.parse("root.Brand.Brand=AXIS\r\n"
            + "# Error: Error -1 getting param in group 'PTZ.ImageSource'\r\n"
            + "root.ImageSource.NbrOfSources=4\r\n"
            + "root.Properties.Image.Resolution=1920x1080,640x480\r\n"
            + "Video 2 = video\r\n", CharMatcher.anyOf("\r\n"));

    @Test
    void keysReadWithAndWithoutTheRootPrefix() {
        assertEquals(Optional.of("AXIS"), REPLY.get("Brand.Brand"));
        assertEquals(Optional.of("AXIS"), REPLY.get("root.Brand.Brand"));
        assertEquals(4, REPLY.getOrDefault("ImageSource.NbrOfSources", Integer.class, 1));
        assertEquals(Optional.of("video"), REPLY.get("Video 2"));
        assertEquals(Optional.of("video"), REPLY.get("root.Video 2"));
        assertFalse(REPLY.get("PTZ.NbrOfCameras").isPresent());
        assertFalse(REPLY.get("Brand").isPresent());
        assertEquals(ImmutableList.of(new Resolution(1920, 1080), new Resolution(640, 480)),
                REPLY.getValues("Properties.Image.Resolution", ',', Resolution.class));
    }
}
