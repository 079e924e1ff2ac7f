/*
 * Wraps an OnvifService for device management and converts between the driver's types and the
 * generated ONVIF schema classes. Most calls go through the private execute, which appends the
 * operation name to the action namespace and passes configRequestTimeoutMs for both timeout
 * arguments. getDeviceBackup calls the service directly so it can collect MIME attachments.
 * Upgrade and restore take two steps: a SOAP call returns an upload URI, then upload posts the
 * bytes with the JAX-RS client. isBackupSupported answers false until init has run and found
 * backup support.
 */
package com.meldavik.camera.onvif.soap;

import com.google.common.net.InetAddresses;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapAttachment;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.collections.CollectionUtils;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.onvif.ver10.device.wsdl.CreateUsers;
import org.onvif.ver10.device.wsdl.CreateUsersResponse;
import org.onvif.ver10.device.wsdl.DeleteUsers;
import org.onvif.ver10.device.wsdl.DeleteUsersResponse;
import org.onvif.ver10.device.wsdl.GetNTP;
import org.onvif.ver10.device.wsdl.GetNTPResponse;
import org.onvif.ver10.device.wsdl.GetServiceCapabilities;
import org.onvif.ver10.device.wsdl.GetServiceCapabilitiesResponse;
import org.onvif.ver10.device.wsdl.GetSystemBackup;
import org.onvif.ver10.device.wsdl.GetSystemBackupResponse;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTime;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTimeResponse;
import org.onvif.ver10.device.wsdl.GetUsers;
import org.onvif.ver10.device.wsdl.GetUsersResponse;
import org.onvif.ver10.device.wsdl.SetNTP;
import org.onvif.ver10.device.wsdl.SetNTPResponse;
import org.onvif.ver10.device.wsdl.SetSystemDateAndTime;
import org.onvif.ver10.device.wsdl.SetSystemDateAndTimeResponse;
import org.onvif.ver10.device.wsdl.SetUser;
import org.onvif.ver10.device.wsdl.SetUserResponse;
import org.onvif.ver10.device.wsdl.StartFirmwareUpgrade;
import org.onvif.ver10.device.wsdl.StartFirmwareUpgradeResponse;
import org.onvif.ver10.device.wsdl.StartSystemRestore;
import org.onvif.ver10.device.wsdl.StartSystemRestoreResponse;
import org.onvif.ver10.device.wsdl.SystemCapabilities;
import org.onvif.ver10.device.wsdl.SystemReboot;
import org.onvif.ver10.device.wsdl.SystemRebootResponse;
import org.onvif.ver10.schema.AttachmentData;
import org.onvif.ver10.schema.BackupFile;
import org.onvif.ver10.schema.NTPInformation;
import org.onvif.ver10.schema.NetworkHost;
import org.onvif.ver10.schema.NetworkHostType;
import org.onvif.ver10.schema.SetDateTimeType;
import org.onvif.ver10.schema.UserLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2004._08.xop.include.Include;

/**
 * Manages an ONVIF device through its device service: users, NTP, date and time, firmware
 * upgrade, reboot, backup and restore. Every request waits at most the configuration request
 * timeout. Firmware and restore files go by HTTP POST to the upload URI the device names; the
 * backup comes as a MIME attachment of GetSystemBackup. SOAP faults and HTTP 401 reach the caller
 * as the SOAP engine throws them (Soap12FaultException, SoapUnauthorizedException).
 */
public class OnvifDeviceManagementClient {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifDeviceManagementClient.class);
    /**
     * Namespace prefix; each SOAP action is this followed by the operation name.
     */
    private static final String ACTION = "http://www.onvif.org/ver10/device/wsdl/";

    private final OnvifService deviceService;
    private final int configRequestTimeoutMs;
    private final Client jaxRsClient;
    /**
     * Written by init and read by isBackupSupported with no synchronization.
     */
    private boolean backupSupported = false;

    public OnvifDeviceManagementClient(OnvifService deviceService, int configRequestTimeoutMs, Client jaxRsClient) {
        this.deviceService = deviceService;
        this.configRequestTimeoutMs = configRequestTimeoutMs;
        this.jaxRsClient = jaxRsClient;
    }

    /**
     * Reads the device service capabilities. A device that does not know GetServiceCapabilities
     * supports no backup.
     */
    public void init() {
        try {
            GetServiceCapabilitiesResponse response = execute(new GetServiceCapabilities(), "GetServiceCapabilities",
                    GetServiceCapabilitiesResponse.class);
            // A missing capabilities element and a missing System section both count as no backup
            // support.
            SystemCapabilities system = response.getCapabilities() == null ? null : response.getCapabilities().getSystem();
            // Boolean.TRUE.equals treats a null isSystemBackup as false.
            backupSupported = system != null && Boolean.TRUE.equals(system.isSystemBackup());
        } catch (Soap12FaultException e) {
            // Only an ActionNotSupported fault is tolerated. Any other fault propagates and leaves
            // backupSupported unchanged.
            if (!OnvifUtil.isActionNotSupportedFault(e)) {
                throw e;
            }
            LOG.debug("Device at {} has no service capabilities", deviceService.getServiceEndpoint());
            backupSupported = false;
        }
    }

    public void setUser(List<User> users) {
        SetUser request = new SetUser();
        // Each user is converted before execute, so an unknown level throws BadRequestException
        // and no request is sent.
        users.stream().map(this::toOnvifUser).forEach(request.getUser()::add);
        execute(request, "SetUser", SetUserResponse.class);
    }

    public void createUsers(List<User> users) {
        CreateUsers request = new CreateUsers();
        // Same conversion as setUser, so the same BadRequestException applies before anything is
        // sent.
        users.stream().map(this::toOnvifUser).forEach(request.getUser()::add);
        execute(request, "CreateUsers", CreateUsersResponse.class);
    }

    public void deleteUser(List<String> userNames) {
        DeleteUsers request = new DeleteUsers();
        // The names go to the device as given; an empty list still sends a DeleteUsers request.
        request.getUsername().addAll(userNames);
        execute(request, "DeleteUsers", DeleteUsersResponse.class);
    }

    /**
     * The device's users with their levels; devices do not hand out passwords, so these are
     * null.
     */
    public List<User> getUsers() {
        // A user with no UserLevel gets a null level string instead of causing an exception.
        return execute(new GetUsers(), "GetUsers", GetUsersResponse.class).getUser().stream()
                .map(u -> new User(u.getUsername(), u.getPassword(), u.getUserLevel() == null ? null : u.getUserLevel().value()))
                .collect(Collectors.toList());
    }

    /**
     * The servers from DHCP when the device takes them from there, else the manual ones.
     */
    public Optional<NtpInformation> getNTPSettings() {
        NTPInformation ntp = execute(new GetNTP(), "GetNTP", GetNTPResponse.class).getNTPInformation();
        // A response without NTPInformation gives empty rather than an NtpInformation with no
        // servers.
        if (ntp == null) {
            return Optional.empty();
        }
        // isFromDHCP chooses which list is reported; the other list is ignored even when it is
        // filled.
        List<NetworkHost> hosts = ntp.isFromDHCP() ? ntp.getNTPFromDHCP() : ntp.getNTPManual();
        return Optional.of(new NtpInformation(ntp.isFromDHCP(), hosts.stream().map(this::toAddress).collect(Collectors.toList())));
    }

    public void setNTPSettings(NtpInformation information) {
        SetNTP request = new SetNTP();
        request.setFromDHCP(information.isFromDHCP());
        // Manual servers are sent only when DHCP is off, so when fromDHCP is true the server list
        // in information is dropped.
        if (!information.isFromDHCP()) {
            information.getNtpServerList().stream().map(this::toNetworkHost).forEach(request.getNTPManual()::add);
        }
        execute(request, "SetNTP", SetNTPResponse.class);
    }

    /**
     * The time zone is given as a region where one has the device's POSIX rules, else as
     * "Greenwich/Custom"; it is left out when the device's string does not parse.
     */
    public SystemDateTime getSystemDateTime() {
        org.onvif.ver10.schema.SystemDateTime time = execute(new GetSystemDateAndTime(), "GetSystemDateAndTime",
                GetSystemDateAndTimeResponse.class).getSystemDateAndTime();
        Optional<String> region = Optional.empty();
        // A missing or empty TZ string skips parsing and leaves region empty.
        if (time.getTimeZone() != null && time.getTimeZone().getTZ() != null && !time.getTimeZone().getTZ().isEmpty()) {
            try {
                region = Optional.of(new PosixTimeZone(time.getTimeZone().getTZ()).toRegion());
            } catch (IllegalArgumentException e) {
                LOG.debug("Unreadable time zone '{}' from {}", time.getTimeZone().getTZ(), deviceService.getServiceEndpoint());
            }
        }
        // Any date-time type other than NTP maps to MANUAL, and a missing UTC or local time
        // becomes an empty Optional through toLocalDateTime.
        return new SystemDateTime(time.getDateTimeType() == SetDateTimeType.NTP ? DateTimeSource.NTP : DateTimeSource.MANUAL,
                time.isDaylightSavings(), region, toLocalDateTime(time.getUTCDateTime()), toLocalDateTime(time.getLocalDateTime()));
    }

    /**
     * The time zone (a region or a POSIX string) goes to the device as a POSIX string. Once the
     * device clock is set, the device time offset is measured again.
     */
    public void setSystemDateTime(DateTimeSource source, boolean enableDst, Optional<LocalDateTime> utcTime,
            Optional<String> timeZone) {
        SetSystemDateAndTime request = new SetSystemDateAndTime();
        request.setDateTimeType(source == DateTimeSource.NTP ? SetDateTimeType.NTP : SetDateTimeType.MANUAL);
        request.setDaylightSavings(enableDst);
        timeZone.ifPresent(zone -> {
            org.onvif.ver10.schema.TimeZone tz = new org.onvif.ver10.schema.TimeZone();
            // Whichever form the caller gives, the device receives the toPosix output.
            tz.setTZ(new PosixTimeZone(zone).toPosix());
            request.setTimeZone(tz);
        });
        utcTime.ifPresent(utc -> request.setUTCDateTime(toOnvifDateTime(utc)));
        execute(request, "SetSystemDateAndTime", SetSystemDateAndTimeResponse.class);
        // The offset is measured again only when a UTC time was sent, and only after
        // SetSystemDateAndTime has returned, so the measurement sees the new clock.
        if (utcTime.isPresent()) {
            deviceService.getDeviceTimeOffset().set(OnvifHandshakeHelper.calculateDeviceTimeOffset(deviceService));
        }
    }

    /**
     * StartFirmwareUpgrade, then after the upload delay the file goes to the upload URI.
     *
     * @return whether the device took the file
     */
    public boolean upgradeSystemFirmware(File firmware) {
        StartFirmwareUpgradeResponse response = execute(new StartFirmwareUpgrade(), "StartFirmwareUpgrade",
                StartFirmwareUpgradeResponse.class);
        if (response.getUploadDelay() != null) {
            // The delay is turned into milliseconds against the current date, and the calling
            // thread sleeps that long before the upload begins.
            SleepUtil.sleepForMillis(response.getUploadDelay().getTimeInMillis(new Date()));
        }
        // A non-2xx answer gives false; an exception from the POST itself propagates to the
        // caller.
        return upload(response.getUploadUri(), Entity.entity(firmware, MediaType.APPLICATION_OCTET_STREAM_TYPE));
    }

    public void reboot() {
        String message = execute(new SystemReboot(), "SystemReboot", SystemRebootResponse.class).getMessage();
        LOG.info("Reboot of {}: {}", deviceService.getServiceEndpoint(), message);
    }

    /**
     * The first backup file. Its data is the MIME part its xop:Include names, or the first part
     * where the reference was resolved while reading.
     */
    public FileAttachment getDeviceBackup() {
        List<SoapAttachment> attachments = new ArrayList<>();
        // This four-argument execute fills attachments with the response's MIME parts. Unlike the
        // private execute, it passes no configured timeouts.
        GetSystemBackupResponse response = deviceService.execute(new GetSystemBackup(), ACTION + "GetSystemBackup",
                GetSystemBackupResponse.class, attachments);
        // Only the first backup file is used, and a response with none is an error.
        BackupFile file = CollectionUtils.firstFrom(response.getBackupFiles())
                .orElseThrow(() -> new DriverException("No backup file from %s", deviceService.getServiceEndpoint()));
        Optional<AttachmentData> data = Optional.ofNullable(file.getData());
        // Looks for the part whose Content-ID equals the cid: target of the href. A missing data
        // element, Include or href leaves named empty.
        Optional<SoapAttachment> named = data.map(AttachmentData::getInclude).map(Include::getHref)
                .flatMap(href -> attachments.stream().filter(a -> isReferenced(href, a)).findFirst());
        // Falls back to the first attachment; with no attachments at all the call fails.
        SoapAttachment part = named.orElseGet(() -> CollectionUtils.firstFrom(attachments)
                .orElseThrow(() -> new DriverException("No backup data from %s", deviceService.getServiceEndpoint())));
        // The content type from AttachmentData wins. The MIME part's own type is used only when
        // the data element or its content type is missing.
        return new FileAttachment(file.getName(), data.map(AttachmentData::getContentType).orElse(part.getContentType()),
                part.getData());
    }

    public boolean isBackupSupported() {
        return backupSupported;
    }

    /**
     * StartSystemRestore, then the backup goes to the upload URI.
     *
     * @return whether the device took the backup
     */
    public boolean restore(byte[] data) {
        StartSystemRestoreResponse response = execute(new StartSystemRestore(), "StartSystemRestore",
                StartSystemRestoreResponse.class);
        // The upload starts as soon as StartSystemRestore returns; there is no wait, unlike the
        // firmware path.
        return upload(response.getUploadUri(), Entity.entity(data, MediaType.APPLICATION_OCTET_STREAM_TYPE));
    }

    private <T> T execute(Object body, String operation, Class<T> responseClass) {
        return deviceService.execute(body, ACTION + operation, responseClass, configRequestTimeoutMs, configRequestTimeoutMs);
    }

    /**
     * HTTP POST with the device credentials (Basic or Digest, as the device asks).
     */
    private boolean upload(String uploadUri, Entity<?> file) {
        // Only the connect timeout is set on this request.
        Invocation.Builder request = jaxRsClient.target(uploadUri).request()
                .property(ClientProperties.CONNECT_TIMEOUT, configRequestTimeoutMs);
        // Credentials go as request properties for Jersey's HttpAuthenticationFeature; with no
        // credentials the POST is sent without them.
        deviceService.getCredentials().ifPresent(c -> request
                .property(HttpAuthenticationFeature.HTTP_AUTHENTICATION_USERNAME, c.getUser())
                .property(HttpAuthenticationFeature.HTTP_AUTHENTICATION_PASSWORD, c.getPassword()));
        Response response = request.post(file);
        // close in finally releases the response whatever its status.
        try {
            // Any 2xx counts as accepted: e.g. 204 gives true, while 302 or 500 gives false.
            if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                LOG.warn("Upload to {} failed: HTTP {}", uploadUri, response.getStatus());
                return false;
            }
            return true;
        } finally {
            response.close();
        }
    }

    private static boolean isReferenced(String href, SoapAttachment attachment) {
        // Only cid: references can match. The rest is URL-decoded before the comparison, so
        // cid:a%40b matches a Content-ID of a@b.
        return href.startsWith("cid:")
                && URLDecoder.decode(href.substring(4), StandardCharsets.UTF_8).equals(attachment.getContentId());
    }

    private org.onvif.ver10.schema.User toOnvifUser(User user) {
        org.onvif.ver10.schema.User onvifUser = new org.onvif.ver10.schema.User();
        onvifUser.setUsername(user.getUserName());
        onvifUser.setPassword(user.getPassword());
        try {
            // An unknown level string from fromValue is turned into a BadRequestException that
            // names the level and the user.
            onvifUser.setUserLevel(UserLevel.fromValue(user.getUserLevel()));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Unknown user level '" + user.getUserLevel() + "' for " + user.getUserName());
        }
        return onvifUser;
    }

    private String toAddress(NetworkHost host) {
        // Anything that is neither DNS nor IPv6, including a null type, is read as IPv4.
        if (host.getType() == NetworkHostType.DNS) {
            return host.getDNSname();
        }
        return host.getType() == NetworkHostType.I_PV_6 ? host.getIPv6Address() : host.getIPv4Address();
    }

    private NetworkHost toNetworkHost(String address) {
        NetworkHost host = new NetworkHost();
        if (!InetAddresses.isInetAddress(address)) {
            host.setType(NetworkHostType.DNS);
            host.setDNSname(address);
        } else if (address.contains(":")) {
            host.setType(NetworkHostType.I_PV_6);
            host.setIPv6Address(address);
        } else {
            host.setType(NetworkHostType.I_PV_4);
            host.setIPv4Address(address);
        }
        return host;
    }

    private static Optional<LocalDateTime> toLocalDateTime(org.onvif.ver10.schema.DateTime dateTime) {
        // Any missing part yields empty rather than a partial value; LocalDateTime.of still throws
        // on out-of-range fields.
        if (dateTime == null || dateTime.getDate() == null || dateTime.getTime() == null) {
            return Optional.empty();
        }
        return Optional.of(LocalDateTime.of(dateTime.getDate().getYear(), dateTime.getDate().getMonth(),
                dateTime.getDate().getDay(), dateTime.getTime().getHour(), dateTime.getTime().getMinute(),
                dateTime.getTime().getSecond()));
    }

    /**
     * Only whole seconds are sent; the nanoseconds of the LocalDateTime are dropped.
     */
    private static org.onvif.ver10.schema.DateTime toOnvifDateTime(LocalDateTime utc) {
        org.onvif.ver10.schema.Date date = new org.onvif.ver10.schema.Date();
        date.setYear(utc.getYear());
        date.setMonth(utc.getMonthValue());
        date.setDay(utc.getDayOfMonth());
        org.onvif.ver10.schema.Time time = new org.onvif.ver10.schema.Time();
        time.setHour(utc.getHour());
        time.setMinute(utc.getMinute());
        time.setSecond(utc.getSecond());
        org.onvif.ver10.schema.DateTime dateTime = new org.onvif.ver10.schema.DateTime();
        dateTime.setDate(date);
        dateTime.setTime(time);
        return dateTime;
    }
}
