// Stand-in for an ONVIF device's device management service (tds): identity, services, users, NTP, clock, firmware, reboot, backup and restore.
package stubs.device.onvif;

import static stubs.device.onvif.OnvifDevice.TDS;
import static stubs.device.onvif.OnvifDevice.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.onvif.ver10.device.wsdl.CreateUsersResponse;
import org.onvif.ver10.device.wsdl.DeleteUsersResponse;
import org.onvif.ver10.device.wsdl.DeviceServiceCapabilities;
import org.onvif.ver10.device.wsdl.GetCapabilitiesResponse;
import org.onvif.ver10.device.wsdl.GetDeviceInformationResponse;
import org.onvif.ver10.device.wsdl.GetNTPResponse;
import org.onvif.ver10.device.wsdl.GetNetworkInterfacesResponse;
import org.onvif.ver10.device.wsdl.GetServiceCapabilitiesResponse;
import org.onvif.ver10.device.wsdl.GetServicesResponse;
import org.onvif.ver10.device.wsdl.GetSystemBackupResponse;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTimeResponse;
import org.onvif.ver10.device.wsdl.GetUsersResponse;
import org.onvif.ver10.device.wsdl.Service;
import org.onvif.ver10.device.wsdl.SetNTPResponse;
import org.onvif.ver10.device.wsdl.SetSystemDateAndTimeResponse;
import org.onvif.ver10.device.wsdl.SetUserResponse;
import org.onvif.ver10.device.wsdl.StartFirmwareUpgradeResponse;
import org.onvif.ver10.device.wsdl.StartSystemRestoreResponse;
import org.onvif.ver10.device.wsdl.SystemCapabilities;
import org.onvif.ver10.device.wsdl.SystemRebootResponse;
import org.onvif.ver10.media.wsdl.ProfileCapabilities;
import org.onvif.ver10.media.wsdl.StreamingCapabilities;
import org.onvif.ver10.schema.AttachmentData;
import org.onvif.ver10.schema.BackupFile;
import org.onvif.ver10.schema.Capabilities;
import org.onvif.ver10.schema.CapabilitiesExtension;
import org.onvif.ver10.schema.Date;
import org.onvif.ver10.schema.DateTime;
import org.onvif.ver10.schema.EventCapabilities;
import org.onvif.ver10.schema.ImagingCapabilities;
import org.onvif.ver10.schema.MediaCapabilities;
import org.onvif.ver10.schema.MediaCapabilitiesExtension;
import org.onvif.ver10.schema.NTPInformation;
import org.onvif.ver10.schema.NetworkHost;
import org.onvif.ver10.schema.NetworkHostType;
import org.onvif.ver10.schema.NetworkInterface;
import org.onvif.ver10.schema.NetworkInterfaceInfo;
import org.onvif.ver10.schema.PTZCapabilities;
import org.onvif.ver10.schema.RealTimeStreamingCapabilities;
import org.onvif.ver10.schema.RecordingCapabilities;
import org.onvif.ver10.schema.ReplayCapabilities;
import org.onvif.ver10.schema.SearchCapabilities;
import org.onvif.ver10.schema.SetDateTimeType;
import org.onvif.ver10.schema.SystemDateTime;
import org.onvif.ver10.schema.Time;
import org.onvif.ver10.schema.TimeZone;
import org.onvif.ver10.schema.User;
import org.onvif.ver10.schema.UserLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2004._08.xop.include.Include;
import org.w3c.dom.Element;

import stubs.device.onvif.OnvifDevice.Attachment;
import stubs.device.onvif.OnvifDevice.Fault;

/**
 * The device service: what the device is, where its services are and what they can do, its
 * users, NTP servers, clock and time zone; firmware and restore files go by HTTP POST to the
 * upload URIs it hands out, its backup (its clock and NTP settings) comes as an MTOM attachment.
 */
final class DeviceService
{
   private static final Logger LOG = LoggerFactory.getLogger(DeviceService.class);
   /** the services it offers, device service first */
   private static final String[] SERVICES = {TDS, OnvifDevice.TRT, OnvifDevice.TEV, OnvifDevice.TPTZ, OnvifDevice.TIMG,
                                             OnvifDevice.TSE, OnvifDevice.TRC, OnvifDevice.TRP};
   /** the name and offset of a POSIX TZ string (IEEE 1003.1 section 8.3) */
   private static final Pattern POSIX = Pattern.compile("^(?:<[^>]+>|[A-Za-z]{3,})([+-]?)(\\d{1,2})(?::(\\d{2}))?");

   private final OnvifDevice device;
   private final List<User> users = new ArrayList<>();
   private boolean ntpFromDhcp;
   private final List<NetworkHost> ntpServers = new ArrayList<>();
   private SetDateTimeType dateTimeType = SetDateTimeType.MANUAL;
   private boolean daylightSavings;
   private String timeZone = "UTC0";
   /** its clock less the host's */
   private long clockOffsetMillis;
   /**
    * Firmware posted to the upload URI is only kept here and never applied, so
    * GetDeviceInformation still reports firmware 1.0.0 after an upgrade.
    */
   byte[] firmware;
   int reboots;

   DeviceService(OnvifDevice device)
   {
      this.device = device;
      device.on(TDS, "GetSystemDateAndTime", (r, p) -> dateAndTime());
      device.on(TDS, "SetSystemDateAndTime", (r, p) -> setDateAndTime(r));
      device.on(TDS, "GetDeviceInformation", (r, p) -> information());
      device.on(TDS, "GetNetworkInterfaces", (r, p) -> networkInterfaces());
      device.on(TDS, "GetServices", (r, p) -> services(Boolean.parseBoolean(text(r, "IncludeCapability"))));
      device.on(TDS, "GetCapabilities", (r, p) -> capabilities());
      device.on(TDS, "GetServiceCapabilities", (r, p) -> {
         GetServiceCapabilitiesResponse response = new GetServiceCapabilitiesResponse();
         response.setCapabilities(serviceCapabilities());
         return response;
      });
      device.on(TDS, "GetUsers", (r, p) -> {
         GetUsersResponse response = new GetUsersResponse();
         users.forEach(u -> response.getUser().add(user(u.getUsername(), null, u.getUserLevel())));
         return response;
      });
      device.on(TDS, "CreateUsers", (r, p) -> {
         for (User user : users(r))
         {
            if (password(user.getUsername()) != null)
            {
               throw Fault.sender("Username already exists", "OperationProhibited", "UsernameClash");
            }
            users.add(user);
         }
         return new CreateUsersResponse();
      });
      device.on(TDS, "SetUser", (r, p) -> {
         for (User user : users(r))
         {
            users.set(users.indexOf(find(user.getUsername())), user);
         }
         return new SetUserResponse();
      });
      device.on(TDS, "DeleteUsers", (r, p) -> {
         OnvifDevice.children(r, "Username").forEach(name -> users.remove(find(name.getTextContent().trim())));
         return new DeleteUsersResponse();
      });
      device.on(TDS, "GetNTP", (r, p) -> {
         NTPInformation ntp = new NTPInformation();
         ntp.setFromDHCP(ntpFromDhcp);
         ntp.getNTPManual().addAll(ntpServers);
         GetNTPResponse response = new GetNTPResponse();
         response.setNTPInformation(ntp);
         return response;
      });
      device.on(TDS, "SetNTP", (r, p) -> {
         // The NTP settings are only stored and echoed by GetNTP; the clock never synchronises
         // with these servers, even when DateTimeType is NTP.
         ntpFromDhcp = Boolean.parseBoolean(text(r, "FromDHCP"));
         ntpServers.clear();
         OnvifDevice.children(r, "NTPManual").forEach(host -> ntpServers.add(OnvifDevice.read(host, NetworkHost.class)));
         return new SetNTPResponse();
      });
      device.on(TDS, "StartFirmwareUpgrade", (r, p) -> {
         StartFirmwareUpgradeResponse response = new StartFirmwareUpgradeResponse();
         response.setUploadUri(device.url("/onvif/upload/firmware"));
         response.setUploadDelay(OnvifDevice.DATATYPES.newDuration(0));
         // The device reports an expected downtime of 10 s but never goes down: an upload is taken
         // at once and answering goes on.
         response.setExpectedDownTime(OnvifDevice.DATATYPES.newDuration(10_000));
         return response;
      });
      device.on(TDS, "StartSystemRestore", (r, p) -> {
         StartSystemRestoreResponse response = new StartSystemRestoreResponse();
         response.setUploadUri(device.url("/onvif/upload/restore"));
         response.setExpectedDownTime(OnvifDevice.DATATYPES.newDuration(10_000));
         return response;
      });
      device.on(TDS, "SystemReboot", (r, p) -> {
         // Reboot only counts the call and closes the event service; a real device restarts and
         // stops answering for a while, while this one keeps its users, clock and settings.
         reboots++;
         device.events.close();
         SystemRebootResponse response = new SystemRebootResponse();
         response.setMessage("Rebooting in 10 seconds");
         return response;
      });
      device.on(TDS, "GetSystemBackup", (r, p) -> backup());
   }

   void setAdministrator(String name, String password)
   {
      users.clear();
      users.add(user(name, password, UserLevel.ADMINISTRATOR));
   }

   /**
    * @return a user's password, or null where it has no such user
    */
   String password(String name)
   {
      return users.stream().filter(u -> u.getUsername().equals(name)).map(u -> u.getPassword() == null ? "" : u.getPassword())
                  .findFirst().orElse(null);
   }

   /**
    * Takes a file posted to an upload URI.
    *
    * @return whether it took it
    */
   boolean upload(String kind, byte[] data)
   {
      if (kind.equals("firmware"))
      {
         LOG.info("Firmware of {} bytes uploaded", data.length);
         firmware = data;
         return true;
      }
      Properties backup = new Properties();
      try
      {
         backup.load(new ByteArrayInputStream(data));
      }
      catch (IOException | IllegalArgumentException e)
      {
         return false;
      }
      // Restore reads only the properties format that backup() writes, which has to hold TZ, and
      // resets only the clock and NTP settings; users stay as they are.
      if (!kind.equals("restore") || !backup.containsKey("TZ"))
      {
         return false;
      }
      timeZone = backup.getProperty("TZ");
      daylightSavings = Boolean.parseBoolean(backup.getProperty("DaylightSavings"));
      dateTimeType = SetDateTimeType.fromValue(backup.getProperty("DateTimeType", "Manual"));
      ntpFromDhcp = Boolean.parseBoolean(backup.getProperty("NTP.FromDHCP"));
      ntpServers.clear();
      for (String server : backup.getProperty("NTP.Manual", "").split(",", -1))
      {
         if (!server.isEmpty())
         {
            String[] typeAndAddress = server.split(":", 2);
            NetworkHost host = new NetworkHost();
            host.setType(NetworkHostType.fromValue(typeAndAddress[0]));
            switch (host.getType())
            {
            case DNS:
               host.setDNSname(typeAndAddress[1]);
               break;
            case I_PV_6:
               host.setIPv6Address(typeAndAddress[1]);
               break;
            default:
               host.setIPv4Address(typeAndAddress[1]);
               break;
            }
            ntpServers.add(host);
         }
      }
      LOG.info("Configuration restored");
      return true;
   }

   private Attachment backup()
   {
      Properties backup = new Properties();
      backup.setProperty("TZ", timeZone);
      backup.setProperty("DaylightSavings", Boolean.toString(daylightSavings));
      backup.setProperty("DateTimeType", dateTimeType.value());
      backup.setProperty("NTP.FromDHCP", Boolean.toString(ntpFromDhcp));
      backup.setProperty("NTP.Manual", ntpServers.stream().map(h -> h.getType().value() + ":"
            + (h.getType() == NetworkHostType.DNS ? h.getDNSname() : h.getType() == NetworkHostType.I_PV_6 ? h.getIPv6Address() : h.getIPv4Address()))
            .collect(Collectors.joining(",")));
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try
      {
         backup.store(data, "ONVIF stand-in " + device.address.getHostAddress());
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
      Include include = new Include();
      include.setHref("cid:backup");
      AttachmentData attachment = new AttachmentData();
      attachment.setInclude(include);
      attachment.setContentType("text/plain");
      BackupFile file = new BackupFile();
      file.setName("configuration.properties");
      file.setData(attachment);
      GetSystemBackupResponse response = new GetSystemBackupResponse();
      response.getBackupFiles().add(file);
      return new Attachment(response, "backup", data.toByteArray());
   }

   private GetSystemDateAndTimeResponse dateAndTime()
   {
      LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC).plusNanos(clockOffsetMillis * 1_000_000);
      TimeZone zone = new TimeZone();
      zone.setTZ(timeZone);
      SystemDateTime time = new SystemDateTime();
      time.setDateTimeType(dateTimeType);
      time.setDaylightSavings(daylightSavings);
      time.setTimeZone(zone);
      time.setUTCDateTime(dateTime(utc));
      // Only the name and the standard offset of the TZ string are read, so any DST part with its
      // own offset and switch rules is ignored. DaylightSavings true adds a flat hour all year,
      // whereas POSIX TZ rules shift the time only between the rule's dates. "CET-1" gives
      // offsetSeconds 3600, and the sign "-" turns it into UTC+1.
      Matcher posix = POSIX.matcher(timeZone);
      if (posix.find())
      {
         // POSIX offsets are hours west of Greenwich.
         int offsetSeconds = Integer.parseInt(posix.group(2)) * 3600 + (posix.group(3) == null ? 0 : Integer.parseInt(posix.group(3)) * 60);
         time.setLocalDateTime(dateTime(utc.plusSeconds((posix.group(1).equals("-") ? offsetSeconds : -offsetSeconds) + (daylightSavings ? 3600 : 0))));
      }
      GetSystemDateAndTimeResponse response = new GetSystemDateAndTimeResponse();
      response.setSystemDateAndTime(time);
      return response;
   }

   private SetSystemDateAndTimeResponse setDateAndTime(Element request)
   {
      String tz = text(request, "TZ");
      // A TZ is accepted when its start matches the name and offset, so text after the offset is
      // never checked.
      if (tz != null && !POSIX.matcher(tz).find())
      {
         throw Fault.sender("Invalid time zone", "InvalidArgVal", "InvalidTimeZone");
      }
      SetDateTimeType type = SetDateTimeType.fromValue(text(request, "DateTimeType"));
      DateTime utc = OnvifDevice.read(request, "UTCDateTime", DateTime.class);
      if (utc != null && type == SetDateTimeType.MANUAL)
      {
         try
         {
            LocalDateTime time = LocalDateTime.of(utc.getDate().getYear(), utc.getDate().getMonth(), utc.getDate().getDay(),
                                                  utc.getTime().getHour(), utc.getTime().getMinute(), utc.getTime().getSecond());
            // The host clock is never set; only the difference from it is kept, so this clock runs
            // at the host's rate from the moment it is set.
            clockOffsetMillis = time.toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
         }
         catch (DateTimeException | NullPointerException e)
         {
            throw Fault.sender("Invalid date and time", "InvalidArgVal", "InvalidDateTime");
         }
      }
      dateTimeType = type;
      daylightSavings = Boolean.parseBoolean(text(request, "DaylightSavings"));
      timeZone = tz == null ? timeZone : tz;
      return new SetSystemDateAndTimeResponse();
   }

   private static DateTime dateTime(LocalDateTime value)
   {
      Date date = new Date();
      date.setYear(value.getYear());
      date.setMonth(value.getMonthValue());
      date.setDay(value.getDayOfMonth());
      Time time = new Time();
      time.setHour(value.getHour());
      time.setMinute(value.getMinute());
      time.setSecond(value.getSecond());
      DateTime dateTime = new DateTime();
      dateTime.setDate(date);
      dateTime.setTime(time);
      return dateTime;
   }

   private GetDeviceInformationResponse information()
   {
      GetDeviceInformationResponse response = new GetDeviceInformationResponse();
      response.setManufacturer(device.manufacturer);
      response.setModel(device.model);
      // Firmware version and hardware id are fixed, and the serial number comes from the address's
      // hash, where a real device reports its own values.
      response.setFirmwareVersion("1.0.0");
      response.setSerialNumber(String.format("SN%08X", device.address.hashCode()));
      response.setHardwareId("HW1");
      return response;
   }

   private GetNetworkInterfacesResponse networkInterfaces()
   {
      byte[] ip = device.address.getAddress();
      NetworkInterfaceInfo info = new NetworkInterfaceInfo();
      // The hardware address is made from 02:00 and the four bytes of the device's IP address, not
      // read from any interface, and bytes above 127 print as unsigned hex.
      info.setHwAddress(String.format("02:00:%02x:%02x:%02x:%02x", ip[0], ip[1], ip[2], ip[3]));
      NetworkInterface nic = new NetworkInterface();
      nic.setToken("eth0");
      nic.setEnabled(true);
      nic.setInfo(info);
      GetNetworkInterfacesResponse response = new GetNetworkInterfacesResponse();
      response.getNetworkInterfaces().add(nic);
      return response;
   }

   private GetServicesResponse services(boolean includeCapability)
   {
      if (device.legacy)
      {
         throw Fault.receiver("Optional Action Not Implemented", "ActionNotSupported");
      }
      GetServicesResponse response = new GetServicesResponse();
      for (String namespace : SERVICES)
      {
         Service service = new Service();
         service.setNamespace(namespace);
         service.setXAddr(device.xaddr(namespace));
         if (includeCapability)
         {
            service.setCapabilities(new Service.Capabilities());
            service.getCapabilities().setAny(OnvifDevice.element(serviceCapabilities(namespace)));
         }
         response.getService().add(service);
      }
      return response;
   }

   /**
    * @return the Capabilities element of a service, as GetServices gives it
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
   private JAXBElement<?> serviceCapabilities(String namespace)
   {
      Object capabilities;
      switch (namespace)
      {
      case TDS:
         capabilities = serviceCapabilities();
         break;
      case OnvifDevice.TRT:
         ProfileCapabilities profiles = new ProfileCapabilities();
         profiles.setMaximumNumberOfProfiles(MediaService.MAXIMUM_NUMBER_OF_PROFILES);
         StreamingCapabilities streaming = new StreamingCapabilities();
         streaming.setRTPMulticast(true);
         org.onvif.ver10.media.wsdl.Capabilities media = new org.onvif.ver10.media.wsdl.Capabilities();
         media.setProfileCapabilities(profiles);
         media.setStreamingCapabilities(streaming);
         capabilities = media;
         break;
      case OnvifDevice.TEV:
         org.onvif.ver10.events.wsdl.Capabilities events = new org.onvif.ver10.events.wsdl.Capabilities();
         events.setWSPullPointSupport(true);
         events.setWSSubscriptionPolicySupport(false);
         capabilities = events;
         break;
      case OnvifDevice.TPTZ:
         capabilities = new org.onvif.ver20.ptz.wsdl.Capabilities();
         break;
      case OnvifDevice.TIMG:
         capabilities = new org.onvif.ver20.imaging.wsdl.Capabilities();
         break;
      case OnvifDevice.TSE:
         capabilities = new org.onvif.ver10.search.wsdl.Capabilities();
         break;
      case OnvifDevice.TRC:
         capabilities = new org.onvif.ver10.recording.wsdl.Capabilities();
         break;
      default:
         capabilities = new org.onvif.ver10.replay.wsdl.Capabilities();
         break;
      }
      return new JAXBElement(new QName(namespace, "Capabilities"), capabilities.getClass(), capabilities);
   }

   private static DeviceServiceCapabilities serviceCapabilities()
   {
      SystemCapabilities system = new SystemCapabilities();
      system.setSystemBackup(true);
      DeviceServiceCapabilities capabilities = new DeviceServiceCapabilities();
      capabilities.setSystem(system);
      return capabilities;
   }

   /**
    * @return every category, as an older device answers GetCapabilities
    */
   private GetCapabilitiesResponse capabilities()
   {
      org.onvif.ver10.schema.ProfileCapabilities profiles = new org.onvif.ver10.schema.ProfileCapabilities();
      profiles.setMaximumNumberOfProfiles(MediaService.MAXIMUM_NUMBER_OF_PROFILES);
      MediaCapabilitiesExtension mediaExtension = new MediaCapabilitiesExtension();
      mediaExtension.setProfileCapabilities(profiles);
      RealTimeStreamingCapabilities streaming = new RealTimeStreamingCapabilities();
      streaming.setRTPMulticast(true);
      MediaCapabilities media = new MediaCapabilities();
      media.setXAddr(device.xaddr(OnvifDevice.TRT));
      media.setStreamingCapabilities(streaming);
      media.setExtension(mediaExtension);
      EventCapabilities events = new EventCapabilities();
      events.setXAddr(device.xaddr(OnvifDevice.TEV));
      events.setWSPullPointSupport(true);
      PTZCapabilities ptz = new PTZCapabilities();
      ptz.setXAddr(device.xaddr(OnvifDevice.TPTZ));
      ImagingCapabilities imaging = new ImagingCapabilities();
      imaging.setXAddr(device.xaddr(OnvifDevice.TIMG));
      RecordingCapabilities recording = new RecordingCapabilities();
      recording.setXAddr(device.xaddr(OnvifDevice.TRC));
      SearchCapabilities search = new SearchCapabilities();
      search.setXAddr(device.xaddr(OnvifDevice.TSE));
      ReplayCapabilities replay = new ReplayCapabilities();
      replay.setXAddr(device.xaddr(OnvifDevice.TRP));
      CapabilitiesExtension extension = new CapabilitiesExtension();
      extension.setRecording(recording);
      extension.setSearch(search);
      extension.setReplay(replay);
      Capabilities capabilities = new Capabilities();
      capabilities.setMedia(media);
      capabilities.setEvents(events);
      capabilities.setPTZ(ptz);
      capabilities.setImaging(imaging);
      capabilities.setExtension(extension);
      GetCapabilitiesResponse response = new GetCapabilitiesResponse();
      response.setCapabilities(capabilities);
      return response;
   }

   private static User user(String name, String password, UserLevel level)
   {
      User user = new User();
      user.setUsername(name);
      user.setPassword(password);
      user.setUserLevel(level);
      return user;
   }

   private static List<User> users(Element request)
   {
      return OnvifDevice.children(request, "User").stream().map(u -> OnvifDevice.read(u, User.class)).collect(Collectors.toList());
   }

   private User find(String name)
   {
      return users.stream().filter(u -> u.getUsername().equals(name)).findFirst()
                  .orElseThrow(() -> Fault.sender("No such user " + name, "InvalidArgVal", "UsernameMissing"));
   }
}
