// Stand-in for a Hikvision network camera: its ISAPI HTTP interface (XML, Digest auth), UPnP description and SSDP answers, RTSP video through the shared RTSP stand-in and ONVIF services (edge storage) through the ONVIF stand-in.
package stubs.device.hikvision;

import com.google.common.net.InetAddresses;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import stubs.device.onvif.OnvifDevice;
import stubs.device.rtsp.RtspServer;
import stubs.device.ssdp.SsdpResponder;

/**
 * A one-input PTZ camera that keeps its streams, PTZ position and velocity, presets (at first 1
 * "Door" and 2 "Lobby"), home position and patterns (at first 1 "Sweep left" and 2 "Sweep right"), and answers the ISAPI requests on port 80 of its address from them, in XML (lists
 * unwrapped: repeated elements under the list element). Paths are matched without regard to case or
 * doubled slashes, as the device does. Its two streams, 101 and 102, are served over RTSP on port
 * 554 at /Streaming/Channels/&lt;id&gt;. With credentials set, every request needs HTTP Digest
 * authorization; its UPnP description, open to all, it names to SSDP searches on port 1900.
 * Beside ISAPI it is an ONVIF device (the ONVIF stand-in's services under /onvif/, WS-Discovery on
 * UDP 3702), whose search, recording and replay services give its edge storage.
 *
 * <pre>
 * HikvisionCamera &lt;address&gt; [--user U --password P] [--model M] [--type IPCamera|IPDome|IPZoom|NVR...]
 * </pre>
 */
public class HikvisionCamera implements AutoCloseable
{
   private static final int HTTP_PORT = 80;
   private static final int RTSP_PORT = 554;
   private static final String DESCRIPTION_PATH = "/upnp/description.xml";
   private static final int PTZ_CHANNEL = 1;
   private static final int PAN_MIN = 0;
   private static final int PAN_MAX = 3600;
   private static final int TILT_MIN = -900;
   private static final int TILT_MAX = 2700;
   private static final int ZOOM_MIN = 10;
   private static final int ZOOM_MAX = 1000;
   private static final int SPEED_MAX = 100;
   private static final int MAX_PRESETS = 256;
   private static final Pattern KEY_FRAME = Pattern.compile("/isapi/streaming/channels/(\\d+)/requestkeyframe");
   private static final Pattern PICTURE = Pattern.compile("/isapi/streaming/channels/(\\d+)/picture");
   private static final Pattern PTZ = Pattern.compile("/isapi/ptzctrl/channels/(\\d+)/([a-z]+)(?:/(\\d+))?(?:/(goto|start))?");

   private final InetAddress address;
   private final String serial;
   private final String mac;
   private String model = "IPC-SIM1";
   private String deviceType = "IPCamera";
   private String apiVersion = "2.0";
   private String user;
   private String password;
   private HttpServer http;
   private RtspServer rtsp;
   private OnvifDevice onvif;
   private SsdpResponder ssdp;

   /** streaming channel id to its video settings */
   private final Map<Integer, Stream> streams = new TreeMap<>();
   private final Map<Integer, Integer> keyFrameRequests = new TreeMap<>();
   private int snapshots;

   // PTZ: position (tenths of a degree; zoom steps), velocity and the time the position was last
   // brought up to date
   private double pan;
   private double tilt;
   private double zoom = ZOOM_MIN;
   private int panSpeed;
   private int tiltSpeed;
   private int zoomSpeed;
   private long movedAt = System.nanoTime();
   private final Map<Integer, Preset> presets = new TreeMap<>();
   private Preset home;
   private final Map<Integer, Sweep> patterns = new TreeMap<>();
   private Integer runningPattern;

   public HikvisionCamera(InetAddress address)
   {
      this.address = address;
      byte[] ip = address.getAddress();
      this.mac = String.format("02:00:00:%02x:%02x:%02x", ip[1], ip[2], ip[3]);
      this.serial = String.format("SIM%03d%03d%03d", ip[1] & 0xff, ip[2] & 0xff, ip[3] & 0xff);
      streams.put(101, new Stream(1920, 1080, "CBR", 4096, 2500));
      streams.put(102, new Stream(640, 360, "VBR", 1024, 1500));
      setPreset(1, "Door", 900, 100, 100);
      setPreset(2, "Lobby", 1800, -200, 300);
      setHome(450, 0, 10);
      setPattern(1, "Sweep left", -50);
      setPattern(2, "Sweep right", 50);
   }

   public static void main(String[] args) throws Exception
   {
      if (args.length < 1)
      {
         System.out.println("usage: HikvisionCamera <address> [--user U --password P] [--model M] [--type IPCamera|IPDome|IPZoom|NVR...]");
         System.exit(2);
      }
      HikvisionCamera camera = new HikvisionCamera(InetAddress.getByName(args[0]));
      for (int i = 1; i + 1 < args.length; i += 2)
      {
         switch (args[i])
         {
            case "--user": camera.user = args[i + 1]; break;
            case "--password": camera.password = args[i + 1]; break;
            case "--model": camera.model = args[i + 1]; break;
            case "--type": camera.deviceType = args[i + 1]; break;
            default: throw new IllegalArgumentException("Unknown option " + args[i]);
         }
      }
      camera.start();
      System.out.println("Hikvision stand-in at http://" + args[0] + "/ISAPI/ and " + camera.rtsp.uri("Streaming/Channels/101"));
   }

   /**
    * Asks for these credentials (HTTP Digest, and on RTSP) from the next start on.
    */
   public void setCredentials(String user, String password)
   {
      this.user = user;
      this.password = password;
   }

   /**
    * @param type the deviceType the camera reports, such as IPCamera or NVR
    * @param version the API version it reports, such as 2.0
    */
   public synchronized void setIdentity(String type, String version)
   {
      this.deviceType = type;
      this.apiVersion = version;
   }

   public synchronized void setPreset(int id, String name, int pan, int tilt, int zoom)
   {
      presets.put(id, new Preset(name, pan, tilt, zoom));
   }

   public synchronized void setHome(int pan, int tilt, int zoom)
   {
      home = new Preset("Home", pan, tilt, zoom);
   }

   /**
    * A pattern that, once started, pans at that speed.
    */
   public synchronized void setPattern(int id, String name, int panSpeed)
   {
      patterns.put(id, new Sweep(name, panSpeed));
   }

   public void start() throws IOException
   {
      rtsp = new RtspServer(address, RTSP_PORT);
      onvif = new OnvifDevice(address, rtsp);
      onvif.setManufacturer("Hikvision");
      onvif.setModel(model);
      if (user != null)
      {
         onvif.setCredentials(user, password);
      }
      for (int id : streams.keySet())
      {
         rtsp.serve("Streaming/Channels/" + id, false);
      }
      http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
      DigestAuthenticator authenticator = user == null ? null : new DigestAuthenticator("IP Camera", user, password);
      http.createContext("/", exchange -> {
         if (authenticator == null || authenticator.authorized(exchange))
         {
            handle(exchange);
         }
      });
      // the UPnP description is open to all
      http.createContext(DESCRIPTION_PATH, this::handle);
      onvif.startWithin(http);
      rtsp.start();
      http.start();
      ssdp = new SsdpResponder(address, descriptionLocation(), "Linux UPnP/1.0 " + model, "uuid:" + mac);
   }

   /**
    * @return where its UPnP device description is, as an SSDP answer's LOCATION gives it
    */
   public URI descriptionLocation()
   {
      return URI.create("http://" + InetAddresses.toUriString(address) + DESCRIPTION_PATH);
   }

   public synchronized int keyFrameRequests(int streamingChannel)
   {
      return keyFrameRequests.getOrDefault(streamingChannel, 0);
   }

   public synchronized int snapshots()
   {
      return snapshots;
   }

   /**
    * @return pan, tilt and zoom now
    */
   public synchronized int[] position()
   {
      move();
      return new int[] {(int) Math.round(pan), (int) Math.round(tilt), (int) Math.round(zoom)};
   }

   /**
    * @return pan, tilt and zoom velocity now
    */
   public synchronized int[] velocity()
   {
      return new int[] {panSpeed, tiltSpeed, zoomSpeed};
   }

   /**
    * @return the id of the pattern last started, or null
    */
   public synchronized Integer runningPattern()
   {
      return runningPattern;
   }

   @Override
   public void close()
   {
      if (http != null)
      {
         http.stop(0);
      }
      if (onvif != null)
      {
         onvif.close();
      }
      if (ssdp != null)
      {
         ssdp.close();
      }
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      try
      {
         String method = exchange.getRequestMethod();
         // as sent: a path that starts with two slashes would read as an authority
         String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/").toLowerCase();
         byte[] request = exchange.getRequestBody().readAllBytes();
         byte[] body;
         String type = "application/xml";
         int status = 200;
         try
         {
            Matcher picture = PICTURE.matcher(path);
            if (method.equals("GET") && picture.matches())
            {
               body = snapshot(Integer.parseInt(picture.group(1)), form(exchange.getRequestURI().getRawQuery()));
               type = "image/jpeg";
            }
            else
            {
               body = isapi(method, path, request).getBytes(StandardCharsets.UTF_8);
            }
         }
         catch (IllegalArgumentException e)
         {
            status = 400;
            body = status(4, "Invalid Operation", e.getMessage()).getBytes(StandardCharsets.UTF_8);
         }
         catch (UnsupportedOperationException e)
         {
            status = 404;
            body = status(4, "Invalid Operation", e.getMessage()).getBytes(StandardCharsets.UTF_8);
         }
         exchange.getResponseHeaders().set("Content-Type", type);
         exchange.sendResponseHeaders(status, body.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(body);
         }
      }
      finally
      {
         exchange.close();
      }
   }

   private synchronized String isapi(String method, String path, byte[] request)
   {
      String call = method + " " + path;
      switch (call)
      {
         case "GET /isapi/system/deviceinfo":
            return deviceInfo();
         case "GET " + DESCRIPTION_PATH:
            return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
                  + "</specVersion><device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>" + model + " - " + serial
                  + "</friendlyName><manufacturer>Hikvision</manufacturer><modelName>" + model + "</modelName><modelNumber>" + model
                  + "</modelNumber><serialNumber>" + serial + "</serialNumber><UDN>uuid:" + mac + "</UDN></device></root>";
         case "GET /isapi/system/video/inputs/channels":
            return "<VideoInputChannelList version=\"2.0\"><VideoInputChannel><id>1</id><inputPort>1</inputPort>"
                  + "<name>Camera 01</name></VideoInputChannel></VideoInputChannelList>";
         case "GET /isapi/streaming/channels":
            StringBuilder list = new StringBuilder("<StreamingChannelList version=\"2.0\">");
            streams.forEach((id, stream) -> list.append(streamingChannel(id, stream)));
            return list.append("</StreamingChannelList>").toString();
         case "GET /isapi/ptzctrl/channels":
            return "<PTZChannelList version=\"2.0\"><PTZChannel><id>" + PTZ_CHANNEL + "</id><enabled>true</enabled>"
                  + "<videoInputID>1</videoInputID><panSupport>true</panSupport><tiltSupport>true</tiltSupport>"
                  + "<zoomSupport>true</zoomSupport></PTZChannel></PTZChannelList>";
         default:
            break;
      }
      Matcher keyFrame = KEY_FRAME.matcher(path);
      if (method.equals("PUT") && keyFrame.matches())
      {
         keyFrameRequests.merge(stream(Integer.parseInt(keyFrame.group(1))), 1, Integer::sum);
         return status(1, "OK", "");
      }
      // A PUT to a streaming channel is answered 404 here, so a stream's settings never change,
      // while a real camera takes new video settings through a PUT to this resource.
      if (path.startsWith("/isapi/streaming/channels/") && method.equals("GET"))
      {
         int id = stream(Integer.parseInt(path.substring("/isapi/streaming/channels/".length())));
         return streamingChannel(id, streams.get(id));
      }
      Matcher ptz = PTZ.matcher(path);
      if (ptz.matches())
      {
         if (Integer.parseInt(ptz.group(1)) != PTZ_CHANNEL)
         {
            throw new UnsupportedOperationException("No PTZ channel " + ptz.group(1));
         }
         return ptz(method + " " + ptz.group(2) + (ptz.group(3) == null ? "" : " id") + (ptz.group(4) == null ? "" : " " + ptz.group(4)),
               ptz.group(3), request);
      }
      throw new UnsupportedOperationException("No such resource: " + call);
   }

   /**
    * @param call the method, the resource, "id" where an id follows and the action, such as
    *        "PUT presets id goto"
    */
   private String ptz(String call, String id, byte[] request)
   {
      switch (call)
      {
         case "GET capabilities":
            return "<PTZChanelCap version=\"2.0\">"
                  + "<AbsolutePanTiltPositionSpace>" + range("X", PAN_MIN, PAN_MAX) + range("Y", TILT_MIN, TILT_MAX) + "</AbsolutePanTiltPositionSpace>"
                  + "<AbsoluteZoomPositionSpace>" + range("Z", ZOOM_MIN, ZOOM_MAX) + "</AbsoluteZoomPositionSpace>"
                  + "<ContinuousPanTiltSpace>" + range("X", -SPEED_MAX, SPEED_MAX) + range("Y", -SPEED_MAX, SPEED_MAX) + "</ContinuousPanTiltSpace>"
                  + "<ContinuousZoomSpace>" + range("Z", -SPEED_MAX, SPEED_MAX) + "</ContinuousZoomSpace>"
                  + "<maxPresetNum>" + MAX_PRESETS + "</maxPresetNum><maxPatternNum>" + patterns.size() + "</maxPatternNum>"
                  + "<isSupportHomePosition>true</isSupportHomePosition></PTZChanelCap>";
         case "GET status":
            int[] at = position();
            return String.format("<PTZStatus version=\"2.0\"><AbsoluteHigh><elevation>%d</elevation><azimuth>%d</azimuth>"
                  + "<absoluteZoom>%d</absoluteZoom></AbsoluteHigh></PTZStatus>", at[1], at[0], at[2]);
         case "PUT absolute":
            Document absolute = xml(request);
            move();
            stop();
            pan = number(absolute, "azimuth", PAN_MIN, PAN_MAX, pan);
            tilt = number(absolute, "elevation", TILT_MIN, TILT_MAX, tilt);
            zoom = number(absolute, "absoluteZoom", ZOOM_MIN, ZOOM_MAX, zoom);
            return status(1, "OK", "");
         case "PUT continuous":
            Document continuous = xml(request);
            move();
            runningPattern = null;
            panSpeed = (int) number(continuous, "pan", -SPEED_MAX, SPEED_MAX, 0);
            tiltSpeed = (int) number(continuous, "tilt", -SPEED_MAX, SPEED_MAX, 0);
            zoomSpeed = (int) number(continuous, "zoom", -SPEED_MAX, SPEED_MAX, 0);
            return status(1, "OK", "");
         case "GET presets":
            StringBuilder list = new StringBuilder("<PTZPresetList version=\"2.0\">");
            presets.forEach((number, preset) -> list.append(String.format("<PTZPreset><id>%d</id><presetName>%s</presetName>"
                  + "<enabled>true</enabled></PTZPreset>", number, preset.name)));
            return list.append("</PTZPresetList>").toString();
         case "PUT presets id goto":
            goTo(presets.get(Integer.valueOf(id)), "No preset " + id);
            return status(1, "OK", "");
         case "PUT homeposition goto":
            goTo(home, "No home position");
            return status(1, "OK", "");
         case "GET patterns":
            StringBuilder patternList = new StringBuilder("<PTZPatternList version=\"2.0\">");
            patterns.forEach((number, pattern) -> patternList.append(String.format("<PTZPattern><id>%d</id><patternID>%d</patternID>"
                  + "<patternName>%s</patternName><enabled>true</enabled></PTZPattern>", number, number, pattern.name)));
            return patternList.append("</PTZPatternList>").toString();
         case "PUT patterns id start":
            Sweep sweep = patterns.get(Integer.valueOf(id));
            if (sweep == null)
            {
               throw new IllegalArgumentException("No pattern " + id);
            }
            move();
            stop();
            // A started pattern here only pans at one fixed speed until it meets a pan limit,
            // where a real camera replays a recorded sequence of moves.
            panSpeed = sweep.panSpeed;
            runningPattern = Integer.valueOf(id);
            return status(1, "OK", "");
         // Any other PTZ call, such as saving a preset with a PUT to its id or deleting one, is
         // answered 404 in this stub, though the ISAPI of a real camera offers them.
         default:
            throw new UnsupportedOperationException("No such PTZ resource: " + call);
      }
   }

   private String deviceInfo()
   {
      return "<DeviceInfo version=\"" + apiVersion + "\"><deviceName>IP CAMERA</deviceName><deviceID>" + serial + "</deviceID>"
            + "<model>" + model + "</model><serialNumber>" + serial + "</serialNumber><macAddress>" + mac + "</macAddress>"
            + "<firmwareVersion>V5.5.0</firmwareVersion><firmwareReleasedDate>build 170725</firmwareReleasedDate>"
            + "<deviceType>" + deviceType + "</deviceType></DeviceInfo>";
   }

   private static String streamingChannel(int id, Stream stream)
   {
      return String.format("<StreamingChannel><id>%d</id><channelName>Camera 01</channelName><enabled>true</enabled>"
            + "<Video><enabled>true</enabled><videoInputChannelID>%d</videoInputChannelID><videoCodecType>H.264</videoCodecType>"
            + "<videoResolutionWidth>%d</videoResolutionWidth><videoResolutionHeight>%d</videoResolutionHeight>"
            + "<videoQualityControlType>%s</videoQualityControlType><constantBitRate>%d</constantBitRate>"
            + "<vbrUpperCap>%d</vbrUpperCap><maxFrameRate>%d</maxFrameRate></Video></StreamingChannel>",
            id, id / 100, stream.width, stream.height, stream.bitrateType, stream.bitrate, stream.bitrate, stream.frameRate);
   }

   /**
    * @return the id of a streaming channel the camera has
    */
   private int stream(int id)
   {
      if (!streams.containsKey(id))
      {
         throw new UnsupportedOperationException("No streaming channel " + id);
      }
      return id;
   }

   /**
    * A black JPEG image of the size asked for, else of the stream's size.
    */
   private byte[] snapshot(int id, Map<String, String> params) throws IOException
   {
      Stream stream;
      synchronized (this)
      {
         stream = streams.get(stream(id));
         snapshots++;
      }
      int width = Integer.parseInt(params.getOrDefault("videoResolutionWidthParamValue", Integer.toString(stream.width)));
      int height = Integer.parseInt(params.getOrDefault("videoResolutionHeightParamValue", Integer.toString(stream.height)));
      // The picture is always an all-black frame of the size asked for, where a real camera gives
      // a frame of its video.
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "jpg", out);
      return out.toByteArray();
   }

   private void goTo(Preset preset, String missing)
   {
      if (preset == null)
      {
         throw new IllegalArgumentException(missing);
      }
      stop();
      // An absolute move or a preset takes effect at once here, while a real PTZ head turns to the
      // target over time.
      pan = preset.pan;
      tilt = preset.tilt;
      zoom = preset.zoom;
      movedAt = System.nanoTime();
   }

   private void stop()
   {
      panSpeed = tiltSpeed = zoomSpeed = 0;
      runningPattern = null;
   }

   /**
    * Brings the position up to date with the velocity: full speed (100) pans or tilts 60 degrees
    * a second and zooms 500 steps a second.
    */
   private void move()
   {
      long now = System.nanoTime();
      double seconds = (now - movedAt) / 1e9;
      movedAt = now;
      pan = Math.max(PAN_MIN, Math.min(PAN_MAX, pan + panSpeed * 6.0 * seconds));
      tilt = Math.max(TILT_MIN, Math.min(TILT_MAX, tilt + tiltSpeed * 6.0 * seconds));
      zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom + zoomSpeed * 5.0 * seconds));
   }

   private static String range(String axis, int min, int max)
   {
      return String.format("<%sRange><Min>%d</Min><Max>%d</Max></%sRange>", axis, min, max, axis);
   }

   private static String status(int code, String text, String detail)
   {
      return String.format("<ResponseStatus version=\"2.0\"><statusCode>%d</statusCode><statusString>%s</statusString>"
            + "<subStatusCode>%s</subStatusCode></ResponseStatus>", code, text, detail.isEmpty() ? "ok" : detail);
   }

   private static Document xml(byte[] body)
   {
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException("Not an XML body: " + e.getMessage());
      }
   }

   /**
    * The number in an element of that name, as far as the camera goes (a value out of range is
    * taken as the nearest bound), or the value it had when there is no such element.
    */
   private static double number(Document document, String name, int min, int max, double current)
   {
      NodeList nodes = document.getElementsByTagNameNS("*", name);
      if (nodes.getLength() == 0)
      {
         return current;
      }
      try
      {
         return Math.max(min, Math.min(max, Integer.parseInt(nodes.item(0).getTextContent().trim())));
      }
      catch (NumberFormatException e)
      {
         throw new IllegalArgumentException(name + " must be a number");
      }
   }

   private static Map<String, String> form(String text)
   {
      Map<String, String> params = new LinkedHashMap<>();
      if (text != null)
      {
         for (String pair : text.split("&"))
         {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
         }
      }
      return params;
   }

   private static final class Stream
   {
      final int width;
      final int height;
      final String bitrateType;
      final int bitrate;
      /** hundredths of a frame a second */
      final int frameRate;

      Stream(int width, int height, String bitrateType, int bitrate, int frameRate)
      {
         this.width = width;
         this.height = height;
         this.bitrateType = bitrateType;
         this.bitrate = bitrate;
         this.frameRate = frameRate;
      }
   }

   private static final class Preset
   {
      final String name;
      final int pan;
      final int tilt;
      final int zoom;

      Preset(String name, int pan, int tilt, int zoom)
      {
         this.name = name;
         this.pan = pan;
         this.tilt = tilt;
         this.zoom = zoom;
      }
   }

   private static final class Sweep
   {
      final String name;
      final int panSpeed;

      Sweep(String name, int panSpeed)
      {
         this.name = name;
         this.panSpeed = panSpeed;
      }
   }
}
