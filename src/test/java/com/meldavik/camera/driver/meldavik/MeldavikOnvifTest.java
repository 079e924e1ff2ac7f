package com.meldavik.camera.driver.meldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.camera.driver.api.User;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.meldavik.MeldavikCamera;

/**
 * A camera that offers the ONVIF device services too: users, NTP, clock, backup and restore, and
 * the recordings of its edge storage go through them.
 */
class MeldavikOnvifTest extends HostedDriver {

    @BeforeAll
    void start() throws Exception {
        MeldavikCamera standIn = new MeldavikCamera(InetAddress.getByName("127.0.0.76"), 80, "MDV-4120", false);
        // offerOnvif is called before start, which HostedDriver.start invokes after setting the
        // credentials.
        standIn.offerOnvif();
        start(standIn, Optional.of(new Credentials("admin", "secret")));
    }

    @Test
    void usersAreCreatedChangedAndDeleted() {
        assertTrue(driver.isAuthenticated());
        driver.createUsers(ImmutableList.of(new User("viewer", "pw123", "User")));
        driver.updateUsers(ImmutableList.of(new User("viewer", "pw456", "Operator")));
        assertEquals(ImmutableList.of("admin", "viewer"), driver.getUsers().stream().map(User::getUserName).collect(Collectors.toList()));
        driver.deleteUsers(ImmutableList.of("viewer"));
        // Only admin remains.
        assertEquals(1, driver.getUsers().size());
    }

    @Test
    void ntpServersAreSetAndTheConfiguredAddressStandsForNtp() {
        // An IP address is read back unchanged.
        driver.setNTPSettings(new NtpInformation(false, ImmutableList.of("10.9.8.7")));
        assertEquals(ImmutableList.of("10.9.8.7"), driver.getNTPSettings().get().getNtpServerList());
        driver.setNTPSettings(new NtpInformation(false, ImmutableList.of("ntp")));
        // The bare name ntp is read back as ntp.local.
        assertEquals(ImmutableList.of("ntp.local"), driver.getNTPSettings().get().getNtpServerList());
    }

    @Test
    void theClockIsSetInATimeZone() {
        // The zone is given as a POSIX TZ rule for central European time with summer time, and the
        // driver reports it back as the zone id Europe/Paris.
        driver.setSystemDateTime(DateTimeSource.MANUAL, false, Optional.of(LocalDateTime.now(ZoneOffset.UTC)),
                Optional.of("CET-1CEST,M3.5.0,M10.5.0/3"));
        assertEquals(Optional.of("Europe/Paris"), driver.getSystemDateTime().getTimeZone());
    }

    @Test
    void aBackupRestores() {
        assertTrue(driver.isBackupSupported());
        FileAttachment backup = driver.getDeviceBackup();
        // The backup is text that holds a TZ= entry.
        assertTrue(new String(backup.getData(), StandardCharsets.UTF_8).contains("TZ="));
        assertTrue(driver.restore(backup.getData()));
        // restore returns false for bytes that are not a backup, rather than throwing.
        assertFalse(driver.restore("no backup".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void recordingsOfTheEdgeStorageAreFound() {
        List<DataSource> sources = new ArrayList<>(cameraDevice().getVideoDataSources());
        assertEquals(2, driver.getEdgeStorage().get().getRecordings(RecordingQueryOptions.builder().startTime(DateTime.now().minusDays(1))
                .endTime(DateTime.now()).dataSources(sources).build()).size());
    }

    @Test
    void withoutOnvifThoseJobsAreUnsupported() throws Exception {
        try (MeldavikCamera plain = new MeldavikCamera(InetAddress.getByName("127.0.0.77"), 80, "MDV-4120", false)) {
            plain.start();
            MeldavikDeviceDriver other = (MeldavikDeviceDriver) factory.getDeviceDriver(plain.getAddress(), Optional.empty());
            other.init();
            // getUsers throws UnsupportedOperationException, while getEdgeStorage reports absence
            // as an empty Optional.
            assertThrows(UnsupportedOperationException.class, other::getUsers);
            assertFalse(other.getEdgeStorage().isPresent());
            other.close();
        }
    }
}
