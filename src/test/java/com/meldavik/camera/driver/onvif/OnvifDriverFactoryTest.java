/*
 * Checks that OnvifDriverFactory.readConfig lays a JSON file found in the configuration directory
 * over the built-in defaults. The file sets conformance mode and one vendor's PTZ blacklist and
 * default user, while anything it leaves out keeps its default value. The directory is chosen
 * through a JVM-wide system property that is set only for the read and restored afterwards.
 */
package com.meldavik.camera.driver.onvif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnvifDriverFactoryTest {

    @Test
    void configurationFileIsLaidOverTheDefaults(@TempDir Path dir) throws Exception {
        // The file name is the factory's fully qualified class name plus .json, which is the name
        // readConfig looks for in the directory.
        Files.write(dir.resolve(OnvifDriverFactory.class.getName() + ".json"), ("{\"enable_profile_s_conformance_mode\": true,"
                + " \"vendors\": {\"Acme\": {\"ptz_model_blacklist\": \"X.*\", \"default_username\": \"root\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        String previous = System.setProperty(ConfigUtil.CONFIG_DIR_PROPERTY, dir.toString());
        OnvifDriverConfiguration config;
        try {
            config = new OnvifDriverConfiguration(OnvifDriverFactory.readConfig());
        } finally {
            // Restores the property exactly as it was found, clearing it if it was unset, so later
            // tests in the same JVM see the same configuration directory.
            if (previous == null) {
                System.clearProperty(ConfigUtil.CONFIG_DIR_PROPERTY);
            } else {
                System.setProperty(ConfigUtil.CONFIG_DIR_PROPERTY, previous);
            }
        }

        assertTrue(config.profileSConformanceModeEnabled());
        // The file sets no timeout, so 3000 comes from the defaults underneath it.
        assertEquals(3000, config.getConfigRequestTimeOutMs());
        assertTrue(config.isPTZBlackListed("Acme", "X100"));
        // AX100 contains a match for X.* but does not match it as a whole, so the blacklist
        // pattern has to match the entire model name.
        assertFalse(config.isPTZBlackListed("Acme", "AX100"));
        assertEquals("root", config.getDefaultCredentials("Acme").map(Credentials::getUser).orElse(null));
        // A vendor the file does not mention gets no default credentials.
        assertEquals(Optional.empty(), config.getDefaultCredentials("Other"));
    }
}
