/*
 * Runs the ONVIF driver's device management calls against the simulated ONVIF device that JobTest
 * starts. Each test changes something through the driver and reads it back through the driver or
 * the device object. Because start is an instance-level @BeforeAll, driver, device and env are
 * shared by all tests of the class, so users, NTP servers and the reboot count carry over from one
 * test to the next.
 */
package com.meldavik.camera.driver.onvif;

import static com.meldavik.camera.driver.onvif.OnvifTestSupport.ADMIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.User;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ONVIF driver's device management jobs (users, NTP, date and time, firmware, reboot, backup
 * and restore) against the ONVIF device stand-in.
 */
class OnvifDeviceManagementJobsTest extends OnvifTestSupport.JobTest {

    private static final String IP = "127.0.0.67";

    @BeforeAll
    void start() throws Exception {
        // Starts the shared device and driver at IP under the vendor name that the default
        // credentials test maps in its own vendor config.
        start(IP, "Hikvision", false);
    }

    /**
     * Lists users as name/level through List.toString, e.g. [admin/Administrator, op/Operator].
     */
    private String users() {
        return driver.getUsers().stream().map(u -> u.getUserName() + "/" + u.getUserLevel()).collect(Collectors.toList()).toString();
    }

    @Test
    void usersAreCreatedUpdatedAndDeleted() {
        driver.createUsers(ImmutableList.of(new User("op", "pw1", "Operator")));
        // admin is present from the start and is listed before op.
        assertEquals("[admin/Administrator, op/Operator]", users());
        // The update is matched by user name; what is checked is the level changing from Operator
        // to User.
        driver.updateUsers(ImmutableList.of(new User("op", "pw2", "User")));
        assertEquals("[admin/Administrator, op/User]", users());
        driver.deleteUsers(ImmutableList.of("op"));
        assertEquals("[admin/Administrator]", users());
    }

    @Test
    void ntpServersAreSetAndRead() {
        // An IP address and a host name are both accepted and read back in the order given.
        driver.setNTPSettings(new NtpInformation(false, ImmutableList.of("127.0.0.1", "ntp.example")));
        NtpInformation ntp = driver.getNTPSettings().get();
        assertEquals(ImmutableList.of("127.0.0.1", "ntp.example"), ntp.getNtpServerList());
    }

    @Test
    void timeIsSetWithItsZoneAndRead() {
        LocalDateTime utc = LocalDateTime.of(2024, 7, 1, 12, 0, 0);
        driver.setSystemDateTime(DateTimeSource.MANUAL, true, Optional.of(utc), Optional.of("America/New_York"));
        SystemDateTime time = driver.getSystemDateTime();
        assertEquals(DateTimeSource.MANUAL, time.getDateTimeSource());
        assertEquals(Optional.of("America/New_York"), time.getTimeZone());
        // The time set falls in daylight saving time, when the zone is four hours behind UTC, so
        // 12:00 UTC is read back as local hour 8.
        assertEquals(utc.getHour() - 4, time.getLocalDateTime().get().getHour());
    }

    @Test
    void firmwareIsUploadedAndTheDeviceRebooted(@TempDir Path dir) throws Exception {
        File firmware = Files.write(dir.resolve("fw.bin"), "firmware 2.0".getBytes(StandardCharsets.UTF_8)).toFile();
        assertTrue(driver.upgradeSystemFirmware(firmware));
        // The device keeps the uploaded bytes, which are compared here with the file's content.
        assertArrayEquals(Files.readAllBytes(firmware.toPath()), device.getFirmware());
        driver.reboot();
        // The reboot count covers the whole class; in this class only this test reboots.
        assertEquals(1, device.getReboots());
    }

    @Test
    void defaultCredentialsAreThoseConfiguredForItsVendor() throws Exception {
        // A separate factory is given a vendor entry for the same vendor name; the driver it
        // builds for IP reports that entry's user name and password as its defaults.
        OnvifDriverFactory configured = new OnvifDriverFactory();
        configured.setDriverEnvironment(env);
        configured.start(OnvifDriverConfig.builder().vendorConfig(ImmutableMap.of("Hikvision", new OnvifVendorConfig(null, "admin", "12345"))).build());
        DeviceDriver other = OnvifTestSupport.driver(configured, IP, ADMIN);
        assertEquals(Optional.of(new Credentials("admin", "12345")), other.getDefaultCredentials());
        // The extra driver and factory are closed here, while the shared ones stay open for the
        // other tests.
        other.close();
        configured.stop();
    }

    @Test
    void backupIsHandedOutAndRestored() {
        assertTrue(driver.isBackupSupported());
        // The NTP servers are set before the backup and changed after it, so restoring the backup
        // has to bring back the first list.
        driver.setNTPSettings(new NtpInformation(false, ImmutableList.of("ntp1.example")));
        FileAttachment backup = driver.getDeviceBackup();
        driver.setNTPSettings(new NtpInformation(false, ImmutableList.of("ntp2.example")));
        assertTrue(driver.restore(backup.getData()));
        assertEquals(ImmutableList.of("ntp1.example"), driver.getNTPSettings().get().getNtpServerList());
    }
}
