// Stand-in for a Panasonic network camera: its /cgi-bin HTTP interface, UPnP description and SSDP answers, RTSP video and audio (through the shared RTSP stand-in) and the TCP alarm notifications it pushes.
package stubs.device.panasonic;

import com.google.common.base.Splitter;
import com.google.common.net.InetAddresses;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubs.device.rtsp.RtspServer;
import stubs.device.ssdp.SsdpResponder;

/**
 * A camera that keeps its settings, PTZ position, presets and alarm terminals, and answers the
 * /cgi-bin requests on port 80 of its address from them, in key=value text; its UPnP description
 * (manufacturer Panasonic, its model) is at /upnp/description.xml, which it names to SSDP searches
 * on port 1900. It serves two H.264
 * streams and G.711 audio over RTSP. Once an address is registered (reg_addr) and the alarm protocol
 * is on (pana_alm not 0), each alarm or motion it sees is pushed to that address and the pana_port
 * over a new TCP connection: a 13-byte message whose byte 12 holds the notification type (bits 7-5:
 * 1 high to low, 2 low to high, 3 motion) and the channel (bits 4-0).
 *
 * <pre>
 * PanasonicCamera &lt;address&gt; [--user U --password P] [--model M] [--events SECONDS]
 * </pre>
 *
 * --events raises, every that many seconds in turn, alarm 1 active, motion, alarm 1 inactive.
 */
public class PanasonicCamera implements AutoCloseable
{
   static final int HIGH_TO_LOW = 1;
   static final int LOW_TO_HIGH = 2;
   static final int MOTION = 3;

   private static final int HTTP_PORT = 80;
   private static final String DESCRIPTION_PATH = "/upnp/description.xml";
   private static final int STREAMS = 2;
   private static final int PAN_MIN = 0;
   private static final int PAN_MAX = 359;
   private static final int TILT_MIN = -90;
   private static final int TILT_MAX = 90;
   private static final int ZOOM_MIN = 10;
   private static final int ZOOM_MAX = 900;
   private static final int PRESETS = 16;
   private static final String RESOLUTIONS = "320x240,640x480,1280x960";
   private static final List<String> DELIVERY_MODES = Arrays.asList("uni", "uni_manual", "multi");

   private final InetAddress address;
   private final byte[] mac;
   private String model = "CAM-SIM1";
   private String user;
   private String password;
   private HttpServer http;
   private RtspServer rtsp;
   private SsdpResponder ssdp;
   private final ExecutorService notifier = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
         .setNameFormat("panasonic-notify-%d").setDaemon(true).build());

   // settings
   private int rtspPort = 554;
   private final String[] delivery = {"uni", "uni"};
   private final int[] bitrate = {1024, 512};
   private final int[] keyFrameRequests = new int[STREAMS];

   // PTZ: position, velocity and the time the position was last brought up to date
   private double pan;
   private double tilt;
   private double zoom = ZOOM_MIN;
   private int panSpeed;
   private int tiltSpeed;
   private int zoomSpeed;
   private long movedAt = System.nanoTime();
   private final Map<Integer, Preset> presets = new TreeMap<>();
   private int homePreset;

   // alarm terminals: "alarm" or "none", and "no" (normally open) or "nc" (normally closed)
   private final String[] terminals = {"alarm", "alarm", "none"};
   private final String[] terminalDefaults = {"no", "no", "no"};
   private int panaAlm;
   private int panaPort;
   private int panaRetry;
   private String noticeAddress;
   private boolean noticeOn;
   private int sequence;

   public PanasonicCamera(InetAddress address)
   {
      this.address = address;
      byte[] ip = address.getAddress();
      this.mac = new byte[] {0x00, (byte) 0x80, 0x45, ip[1], ip[2], ip[3]};
   }

   public static void main(String[] args) throws Exception
   {
      if (args.length < 1)
      {
         System.out.println("usage: PanasonicCamera <address> [--user U --password P] [--model M] [--events SECONDS]");
         System.exit(2);
      }
      PanasonicCamera camera = new PanasonicCamera(InetAddress.getByName(args[0]));
      int events = 0;
      for (int i = 1; i + 1 < args.length; i += 2)
      {
         switch (args[i])
         {
            case "--user": camera.user = args[i + 1]; break;
            case "--password": camera.password = args[i + 1]; break;
            case "--model": camera.model = args[i + 1]; break;
            case "--events": events = Integer.parseInt(args[i + 1]); break;
            default: throw new IllegalArgumentException("Unknown option " + args[i]);
         }
      }
      camera.setPreset(1, "Door", 90, 10, 100);
      camera.setPreset(3, "Lobby", 180, -20, 300);
      camera.setHomePreset(1);
      camera.start();
      System.out.println("Panasonic stand-in at http://" + args[0] + "/cgi-bin/");
      if (events > 0)
      {
         ScheduledExecutorService raiser = Executors.newSingleThreadScheduledExecutor();
         Runnable[] cycle = {() -> camera.alarm(1, true), camera::motion, () -> camera.alarm(1, false)};
         int[] next = {0};
         raiser.scheduleAtFixedRate(() -> cycle[next[0]++ % cycle.length].run(), events, events, TimeUnit.SECONDS);
      }
   }

   /**
    * Asks for these credentials (HTTP Basic) from the next start on.
    */
   public void setCredentials(String user, String password)
   {
      this.user = user;
      this.password = password;
   }

   public synchronized void setPreset(int id, String name, int pan, int tilt, int zoom)
   {
      presets.put(id, new Preset(name, pan, tilt, zoom));
   }

   /**
    * @param id the preset the camera goes to as home; 0 for none
    */
   public synchronized void setHomePreset(int id)
   {
      homePreset = id;
   }

   public void start() throws IOException
   {
      http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
      for (HttpContext context : Arrays.asList(http.createContext("/cgi-bin/", this::handle), http.createContext("/SnapshotJPEG", this::handle)))
      {
         if (user != null)
         {
            context.setAuthenticator(new BasicAuthenticator("Panasonic")
            {
               @Override
               public boolean checkCredentials(String u, String p)
               {
                  return user.equals(u) && password.equals(p);
               }
            });
         }
      }
      // the UPnP description is open to all
      http.createContext(DESCRIPTION_PATH, this::handle);
      http.start();
      rtsp(rtspPort);
      ssdp = new SsdpResponder(address, URI.create("http://" + InetAddresses.toUriString(address) + DESCRIPTION_PATH),
                               "Linux UPnP/1.0 " + model, "uuid:" + macText());
   }

   /**
    * An alarm terminal's input changes; the camera pushes it when the terminal is an alarm input.
    */
   public synchronized void alarm(int terminal, boolean active)
   {
      if (terminals[terminal - 1].equals("alarm"))
      {
         boolean normallyOpen = terminalDefaults[terminal - 1].equals("no");
         push(active == normallyOpen ? HIGH_TO_LOW : LOW_TO_HIGH, terminal);
      }
   }

   /**
    * The camera's motion detection sees motion.
    */
   public synchronized void motion()
   {
      push(MOTION, 1);
   }

   /**
    * @return the delivery mode of stream 1 or 2: uni, uni_manual or multi
    */
   public synchronized String deliveryMode(int stream)
   {
      return delivery[stream - 1];
   }

   public synchronized int keyFrameRequests(int stream)
   {
      return keyFrameRequests[stream - 1];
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
    * @return the address and port notifications go to, or null when none is registered
    */
   public synchronized InetSocketAddress notificationTarget()
   {
      return noticeAddress == null || !noticeOn || panaAlm == 0 ? null : new InetSocketAddress(noticeAddress, panaPort);
   }

   @Override
   public void close()
   {
      if (http != null)
      {
         http.stop(0);
      }
      if (rtsp != null)
      {
         rtsp.close();
      }
      if (ssdp != null)
      {
         ssdp.close();
      }
      notifier.shutdownNow();
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      try
      {
         Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
         if (exchange.getRequestMethod().equals("POST"))
         {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)));
         }
         String path = exchange.getRequestURI().getPath();
         byte[] body;
         String type = "text/plain";
         int status = 200;
         try
         {
            if (path.equals("/SnapshotJPEG"))
            {
               body = snapshot(params.getOrDefault("Resolution", "640x480"));
               type = "image/jpeg";
            }
            else if (path.equals(DESCRIPTION_PATH))
            {
               body = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>"
                     + "urn:schemas-upnp-org:device:Basic:1</deviceType><manufacturer>Panasonic</manufacturer><modelNumber>" + model
                     + "</modelNumber><UDN>uuid:" + macText() + "</UDN></device></root>").getBytes(StandardCharsets.UTF_8);
               type = "text/xml";
            }
            else
            {
               body = cgi(path.substring(path.lastIndexOf('/') + 1), params).getBytes(StandardCharsets.US_ASCII);
            }
         }
         catch (IllegalArgumentException e)
         {
            status = 400;
            body = (e.getMessage() + "\r\n").getBytes(StandardCharsets.US_ASCII);
         }
         catch (UnsupportedOperationException e)
         {
            status = 404;
            body = (e.getMessage() + "\r\n").getBytes(StandardCharsets.US_ASCII);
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

   private synchronized String cgi(String name, Map<String, String> params)
   {
      switch (name)
      {
         case "get_capability":
            return capabilities();
         case "set_rtsp":
            rtsp(number(params, "rtsp_port", 1, 65535));
            return lines("RTSP_MODE=" + number(params, "rtsp_mode", 0, 1), "RTSP_PORT=" + rtspPort);
         case "getinfo":
            return info();
         case "set_h264":
         case "set_h264_2":
            int stream = name.endsWith("_2") ? 2 : 1;
            String mode = params.getOrDefault("h264_unimulti", "");
            if (!DELIVERY_MODES.contains(mode))
            {
               throw new IllegalArgumentException("h264_unimulti must be one of " + DELIVERY_MODES);
            }
            delivery[stream - 1] = mode;
            return lines("OK");
         case "h264_I_insert":
            keyFrameRequests[number(params, "stream", 1, STREAMS) - 1]++;
            return lines("OK");
         case "absget":
            int[] at = position();
            return lines("PAN=" + at[0], "TILT=" + at[1], "ZOOM=" + at[2]);
         case "absctrl":
            move();
            pan = params.containsKey("pan") ? clamped(params, "pan", PAN_MIN, PAN_MAX) : pan;
            tilt = params.containsKey("tilt") ? clamped(params, "tilt", TILT_MIN, TILT_MAX) : tilt;
            zoom = params.containsKey("zoom") ? clamped(params, "zoom", ZOOM_MIN, ZOOM_MAX) : zoom;
            return lines("OK");
         case "directctrl":
            move();
            panSpeed = clamped(params, "rpan", -256, 256);
            tiltSpeed = clamped(params, "rtilt", -256, 256);
            zoomSpeed = clamped(params, "rzoom", -4, 4);
            return lines("OK");
         case "setdata":
            return presets();
         case "camctrl":
            int id = number(params, "preset", 0, PRESETS);
            Preset preset = presets.get(id == 0 ? homePreset : id);
            if (preset == null)
            {
               throw new IllegalArgumentException("No preset " + id);
            }
            pan = preset.pan;
            tilt = preset.tilt;
            zoom = preset.zoom;
            panSpeed = tiltSpeed = zoomSpeed = 0;
            movedAt = System.nanoTime();
            return lines("OK");
         case "get_io":
            List<String> io = new ArrayList<>();
            for (int i = 0; i < terminals.length; i++)
            {
               io.add(String.format("terminal %d: %s", i + 1, terminals[i]));
            }
            return lines(io.toArray(new String[0]));
         case "terminal_default":
            for (int i = 0; i < terminals.length; i++)
            {
               String value = params.getOrDefault("input" + (i + 1), terminalDefaults[i]);
               if (!value.equals("no") && !value.equals("nc"))
               {
                  throw new IllegalArgumentException("input" + (i + 1) + " must be no or nc");
               }
               terminalDefaults[i] = value;
            }
            return lines("OK");
         case "pana_alm":
            panaAlm = number(params, "pana_alm", 0, 255);
            panaRetry = number(params, "pana_retry", 0, 9);
            panaPort = number(params, "pana_port", 1, 65535);
            return lines("OK");
         case "reg_addr":
            noticeAddress = params.get("notice1_addr");
            noticeOn = number(params, "notice1_onoff", 0, 1) == 1;
            return lines("OK");
         case "del_addr":
            if (number(params, "del", 1, 8) == 1)
            {
               noticeAddress = null;
               noticeOn = false;
            }
            return lines("OK");
         default:
            throw new UnsupportedOperationException("No such command: " + name);
      }
   }

   /**
    * Serves the two video streams, and the first with audio for the audio path, on that RTSP port.
    */
   private synchronized void rtsp(int port)
   {
      if (rtsp != null && port == rtspPort)
      {
         return;
      }
      if (rtsp != null)
      {
         rtsp.close();
      }
      rtspPort = port;
      rtsp = new RtspServer(address, port);
      if (user != null)
      {
         rtsp.setCredentials(user, password);
      }
      rtsp.serve("MediaInput/h264/stream_1", false);
      rtsp.serve("MediaInput/h264/stream_2", false);
      rtsp.serve("MediaInput/h264", true);
      rtsp.start();
   }

   private String capabilities()
   {
      return lines("common.category=camera",
            "video_server.image.format=h264,jpeg",
            "video_server.image.h264.resolution=" + RESOLUTIONS,
            "video_server.image.jpeg.resolution=" + RESOLUTIONS,
            "video_server.audio.audio_input.number=1",
            "video_server.cam_ctrl.ptz.supported=yes",
            "video_server.cam_ctrl.ptz.command=camctrl,default_zoom,direct_256r",
            "video_server.cam_ctrl.ptz.pan_range.abs_value=" + PAN_MIN + "," + PAN_MAX,
            "video_server.cam_ctrl.ptz.tilt_range.abs_value=" + TILT_MIN + "," + TILT_MAX,
            "video_server.cam_ctrl.preset.supported=yes",
            "video_server.cam_ctrl.preset.number=" + PRESETS,
            "video_server.peripheral.io.number=" + terminals.length,
            "video_server.peripheral.io.trm1=alarm_in",
            "video_server.peripheral.io.trm2=alarm_in,alarm_out",
            "video_server.peripheral.io.trm3=alarm_in,aux_out");
   }

   private String macText()
   {
      return Arrays.stream(new int[] {0, 1, 2, 3, 4, 5}).mapToObj(i -> String.format("%02X", mac[i])).collect(Collectors.joining(":"));
   }

   private String info()
   {
      // Version, stream mode, resolutions and audio settings are fixed text here, and the bitrates
      // never change because no command sets them, unlike a real camera, which reports its current
      // settings.
      return lines("MAC=" + macText(), "NAME=" + model, "VERSION=1.00", "StreamMode=h264",
            "iResolution_h264=320", "iBitrate_h264=" + bitrate[0], "sDelivery_h264=" + delivery[0],
            "iResolution_h264_2=320", "iBitrate_h264_2=" + bitrate[1], "sDelivery_h264_2=" + delivery[1],
            "aEnc=g711", "aBitrate2=64", "aInInterval=40", "aEnable=in");
   }

   /**
    * PREHOME the home preset (0 for none), PREPOSI a flag per preset (index 0 is preset 1) and
    * PREPOSINAME a quoted name per preset, up to the last preset that has a name.
    */
   private String presets()
   {
      StringBuilder flags = new StringBuilder();
      List<String> names = new ArrayList<>();
      int named = 0;
      for (int id = 1; id <= PRESETS; id++)
      {
         Preset preset = presets.get(id);
         flags.append(preset == null ? '0' : '1');
         names.add("\"" + (preset == null ? "" : preset.name) + "\"");
         named = preset == null || preset.name.isEmpty() ? named : id;
      }
      names = names.subList(0, named);
      return lines("PREHOME,\"" + homePreset + "\"", "PREPOSI,\"" + flags + "\"", "PREPOSINAME," + String.join(",", names));
   }

   /**
    * Brings the position up to date with the velocity: full speed (256) pans or tilts 64 degrees a
    * second, zoom speed 4 zooms 200 steps a second.
    */
   private void move()
   {
      long now = System.nanoTime();
      double seconds = (now - movedAt) / 1e9;
      movedAt = now;
      pan = Math.max(PAN_MIN, Math.min(PAN_MAX, pan + panSpeed / 4.0 * seconds));
      tilt = Math.max(TILT_MIN, Math.min(TILT_MAX, tilt + tiltSpeed / 4.0 * seconds));
      zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom + zoomSpeed * 50.0 * seconds));
   }

   /**
    * Sends one notification to the registered address, over a connection of its own, trying again
    * pana_retry times when it cannot connect.
    */
   private void push(int type, int channel)
   {
      InetSocketAddress target = notificationTarget();
      if (target == null)
      {
         return;
      }
      ByteBuffer message = ByteBuffer.allocate(13);
      message.put(mac).putInt((int) (System.currentTimeMillis() / 1000)).putShort((short) ++sequence).put((byte) (type << 5 | channel));
      byte[] bytes = message.array();
      int tries = panaRetry + 1;
      notifier.execute(() -> {
         for (int i = 0; i < tries; i++)
         {
            try (Socket socket = new Socket(target.getAddress(), target.getPort()))
            {
               socket.getOutputStream().write(bytes);
               return;
            }
            catch (IOException e)
            {
               System.out.println("Notification to " + target + " failed: " + e.getMessage());
            }
         }
      });
   }

   private static byte[] snapshot(String resolution) throws IOException
   {
      List<String> size = Splitter.on('x').splitToList(resolution);
      // The JPEG is a blank (all black) image of the requested size, unlike a real camera, which
      // sends its current picture.
      BufferedImage image = new BufferedImage(Integer.parseInt(size.get(0)), Integer.parseInt(size.get(1)), BufferedImage.TYPE_INT_RGB);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "jpg", out);
      return out.toByteArray();
   }

   private static int number(Map<String, String> params, String name, int min, int max)
   {
      try
      {
         int value = Integer.parseInt(params.getOrDefault(name, ""));
         if (value >= min && value <= max)
         {
            return value;
         }
      }
      catch (NumberFormatException e)
      {
         // answered below
      }
      throw new IllegalArgumentException(String.format("%s must be %d..%d", name, min, max));
   }

   /**
    * A number that goes only as far as the camera can: a value out of range is taken as the
    * nearest bound.
    */
   private static int clamped(Map<String, String> params, String name, int min, int max)
   {
      return Math.max(min, Math.min(max, number(params, name, Integer.MIN_VALUE, Integer.MAX_VALUE)));
   }

   private static Map<String, String> form(String text)
   {
      Map<String, String> params = new LinkedHashMap<>();
      if (text != null)
      {
         for (String pair : Splitter.on('&').omitEmptyStrings().split(text))
         {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
         }
      }
      return params;
   }

   private static String lines(String... lines)
   {
      return String.join("\r\n", lines) + "\r\n";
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
}
