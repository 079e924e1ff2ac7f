// Stand-in for an Axis network camera or video encoder (VAPIX 3): its CGIs, SOAP services, UPnP description and SSDP answers.
package stubs.device.axis;

import com.google.common.base.Splitter;
import com.google.common.net.InetAddresses;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.device.rtsp.RtspServer;
import stubs.device.ssdp.SsdpResponder;

/**
 * An Axis device on one address: param.cgi over the parameters it keeps, videostatus.cgi,
 * jpg/image.cgi, com/ptz.cgi (a PTZ head on camera 1 that moves while a continuous move runs; the
 * other cameras have no PTZ driver installed), the
 * action and event services at /vapix/services ({@link AxisActionService}), a UPnP device
 * description, answers to SSDP searches on port 1900, the sample clip at RTSP
 * /axis-media/media.amp (the shared RTSP stand-in), and HTTP Basic authentication when credentials
 * are set.
 *
 * <pre>
 * AxisDevice &lt;ip&gt; [--user U --password P] [--sources N] [--model M]
 * </pre>
 *
 * Then, on standard input: {@code motion WINDOW on|off}, {@code input PORT on|off}, {@code video
 * SOURCE on|off}.
 */
public class AxisDevice implements AutoCloseable
{
   private static final Logger LOG = LoggerFactory.getLogger(AxisDevice.class);
   static final String DESCRIPTION_PATH = "/upnp/rootdesc.xml";
   private static final String MEDIA_PATH = "axis-media/media.amp";

   private final InetAddress address;
   private final int httpPort;
   private final RtspServer rtsp;
   private final Map<String, String> parameters = new LinkedHashMap<>();
   private final Map<Integer, Boolean> videoActive = new LinkedHashMap<>();
   private final AxisActionService actions = new AxisActionService();
   private final ExecutorService executor = Executors.newCachedThreadPool();
   private final double[] position = {0, 0, 1};
   private final double[] velocity = {0, 0, 0};
   private long movedAt = System.nanoTime();
   private String user;
   private String password;
   private HttpServer http;
   private SsdpResponder ssdp;

   /**
    * @param httpPort the HTTP port (80 for the drivers), the RTSP port being 554
    */
   public AxisDevice(InetAddress address, int httpPort, String model, int sources)
   {
      this.address = address;
      this.httpPort = httpPort;
      this.rtsp = new RtspServer(address, 554);
      rtsp.serve(MEDIA_PATH, false);
      byte[] ip = address.getAddress();
      String mac = String.format("AC:CC:8E:%02X:%02X:%02X", ip[ip.length - 3], ip[ip.length - 2], ip[ip.length - 1]);
      put("root.Brand.Brand", "AXIS");
      put("root.Brand.ProdNbr", model);
      put("root.Brand.ProdFullName", "AXIS " + model + " Network Camera");
      put("root.Properties.API.HTTP.Version", "3");
      put("root.Properties.Firmware.Version", "9.80.1");
      put("root.Properties.Image.Resolution", "320x240,160x120");
      put("root.Properties.PTZ.PTZ", "yes");
      put("root.Properties.System.SerialNumber", mac.replace(":", ""));
      put("root.Network.Interface.I0.SystemDevice", "eth0");
      put("root.Network.eth0.MACAddress", mac);
      put("root.Network.RTSP.Enabled", "yes");
      put("root.Network.RTSP.Port", "554");
      put("root.ImageSource.NbrOfSources", Integer.toString(sources));
      for (int i = 0; i < sources; i++)
      {
         put("root.ImageSource.I" + i + ".Name", "Camera " + (i + 1));
         videoActive.put(i + 1, true);
      }
      put("root.StreamProfile.S0.Name", "Quality");
      put("root.StreamProfile.S0.Description", "Best image quality");
      put("root.StreamProfile.S0.Parameters", "videocodec=h264&resolution=320x240&fps=25&videokeyframeinterval=25&videobitrate=0");
      put("root.StreamProfile.S1.Name", "Mobile");
      put("root.StreamProfile.S1.Description", "For mobile devices");
      put("root.StreamProfile.S1.Parameters", "videocodec=h264&resolution=160x120&fps=15");
      put("root.PTZ.NbrOfCameras", "1");
      for (int i = 0; i < sources; i++)
      {
         put("root.PTZ.ImageSource.I" + i + ".PTZEnabled", Boolean.toString(i == 0));
         put("root.PTZ.PTZDriverStatuses.Driver" + (i + 1) + "Status", i == 0 ? "3" : "0");
      }
      for (String support : new String[] {"AbsolutePan", "AbsoluteTilt", "AbsoluteZoom", "ContinuousPan", "ContinuousTilt", "ContinuousZoom", "ServerPreset"})
      {
         put("root.PTZ.Support.S1." + support, "true");
      }
      int[] limits = {-180, 180, -90, 0, 1, 9999};
      String[] names = {"MinPan", "MaxPan", "MinTilt", "MaxTilt", "MinZoom", "MaxZoom"};
      for (int i = 0; i < names.length; i++)
      {
         put("root.PTZ.Limit.L1." + names[i], Integer.toString(limits[i]));
      }
      put("root.PTZ.Preset.P0.Position.P1.Name", "Home");
      put("root.PTZ.Preset.P0.Position.P1.Data", "pan=0.000000:tilt=0.000000:zoom=1.000000");
      put("root.PTZ.Preset.P0.Position.P2.Name", "Door");
      put("root.PTZ.Preset.P0.Position.P2.Data", "pan=45.500000:tilt=-10.000000:zoom=500.000000");
      actions.addWindow(0, "DefaultWindow");
      actions.addPort(0, "Input 1");
      actions.addPort(1, "Input 2");
   }

   public static void main(String[] args) throws Exception
   {
      Map<String, String> options = new LinkedHashMap<>();
      for (int i = 1; i + 1 < args.length; i += 2)
      {
         options.put(args[i].substring(2), args[i + 1]);
      }
      AxisDevice device = new AxisDevice(InetAddress.getByName(args[0]), 80, options.getOrDefault("model", "Q6155-E"),
            Integer.parseInt(options.getOrDefault("sources", "1")));
      if (options.containsKey("user"))
      {
         device.setCredentials(options.get("user"), options.get("password"));
      }
      device.start();
      System.out.println("Axis stand-in at http://" + args[0] + "/ (motion W on|off, input P on|off, video N on|off)");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null;)
      {
         List<String> words = Splitter.on(' ').omitEmptyStrings().splitToList(line);
         if (words.size() == 3)
         {
            int index = Integer.parseInt(words.get(1));
            boolean on = words.get(2).equals("on");
            switch (words.get(0))
            {
               case "motion":
                  device.setMotion(index, on);
                  break;
               case "input":
                  device.setInput(index, on);
                  break;
               case "video":
                  device.setVideoActive(index, on);
                  break;
               default:
                  System.out.println("unknown: " + line);
            }
         }
      }
      Thread.currentThread().join();
   }

   /**
    * From now on every request needs these credentials (HTTP Basic).
    */
   public void setCredentials(String user, String password)
   {
      this.user = user;
      this.password = password;
      rtsp.setCredentials(user, password);
   }

   public void start() throws IOException
   {
      http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
      http.setExecutor(executor);
      secured("/axis-cgi/param.cgi", this::param);
      secured("/axis-cgi/videostatus.cgi", this::videoStatus);
      secured("/axis-cgi/jpg/image.cgi", this::image);
      secured("/axis-cgi/com/ptz.cgi", this::ptz);
      secured("/vapix/services", actions::handle);
      http.createContext(DESCRIPTION_PATH, exchange -> reply(exchange, 200, "text/xml", description()));
      http.start();
      ssdp = new SsdpResponder(address, URI.create("http://" + InetAddresses.toUriString(address) + ":" + httpPort + DESCRIPTION_PATH),
                               "Linux UPnP/1.0 Axis", "uuid:" + udn());
      rtsp.start();
   }

   /**
    * Motion in a motion detection window starts or stops; the action rules that match run.
    */
   public void setMotion(int window, boolean active)
   {
      actions.fire(executor, "VideoAnalytics/MotionDetection", "window", window, "motion", active);
   }

   /**
    * A digital input port goes active or inactive; the action rules that match run.
    */
   public void setInput(int port, boolean active)
   {
      actions.fire(executor, "Device/IO/Port", "port", port, "state", active);
   }

   private synchronized boolean hasSource(int source)
   {
      return videoActive.containsKey(source);
   }

   public synchronized void setVideoActive(int source, boolean active)
   {
      videoActive.put(source, active);
   }

   /**
    * @return the action rules on the device, by id
    */
   public Map<Integer, String> getActionRules()
   {
      return actions.ruleNames();
   }

   /**
    * @return pan, tilt and zoom of the PTZ head now
    */
   public synchronized double[] getPosition()
   {
      move();
      return position.clone();
   }

   @Override
   public void close()
   {
      if (http != null)
      {
         http.stop(0);
      }
      if (ssdp != null)
      {
         ssdp.close();
      }
      rtsp.close();
      executor.shutdownNow();
   }

   private synchronized void put(String key, String value)
   {
      parameters.put(key, value);
   }

   private void secured(String path, HttpHandler handler)
   {
      HttpContext context = http.createContext(path, exchange -> {
         try
         {
            handler.handle(exchange);
         }
         catch (RuntimeException e)
         {
            LOG.warn("{} failed", exchange.getRequestURI(), e);
            reply(exchange, 500, "text/plain", e.toString());
         }
      });
      context.setAuthenticator(new BasicAuthenticator("AXIS_" + getSerial())
      {
         @Override
         public Result authenticate(HttpExchange exchange)
         {
            return user == null ? new Success(null) : super.authenticate(exchange);
         }

         @Override
         public boolean checkCredentials(String name, String pass)
         {
            return name.equals(user) && pass.equals(password);
         }
      });
   }

   private synchronized String getSerial()
   {
      return parameters.get("root.Properties.System.SerialNumber");
   }

   /**
    * action=list[&group=G1,G2]: each group's parameters as root.X=value lines, an error line for a
    * group that has none.
    */
   private void param(HttpExchange exchange) throws IOException
   {
      Map<String, String> query = query(exchange);
      // Only action=list is served; any other action gets the failure line and changes nothing
      // here, whereas the camera's param.cgi also accepts update, add and remove and changes its
      // parameters.
      if (!"list".equals(query.get("action")))
      {
         reply(exchange, 200, "text/plain", "# Request failed: unknown action\n");
         return;
      }
      StringBuilder out = new StringBuilder();
      synchronized (this)
      {
         for (String group : Splitter.on(',').omitEmptyStrings().split(query.getOrDefault("group", "root")))
         {
            String prefix = group.startsWith("root") ? group : "root." + group;
            List<Map.Entry<String, String>> found = parameters.entrySet().stream()
                  .filter(e -> e.getKey().equals(prefix) || e.getKey().startsWith(prefix + "."))
                  .collect(Collectors.toList());
            if (found.isEmpty())
            {
               out.append("# Error: Error -1 getting param in group '").append(group).append("'\n");
            }
            found.forEach(e -> out.append(e.getKey()).append('=').append(e.getValue()).append('\n'));
         }
      }
      reply(exchange, 200, "text/plain", out.toString());
   }

   private void videoStatus(HttpExchange exchange) throws IOException
   {
      StringBuilder out = new StringBuilder();
      synchronized (this)
      {
         for (String source : Splitter.on(',').split(query(exchange).getOrDefault("status", "1")))
         {
            Boolean active = videoActive.get(Integer.valueOf(source));
            out.append("Video ").append(source).append(" = ").append(active == null ? "no such source" : active ? "video" : "no video").append('\n');
         }
      }
      reply(exchange, 200, "text/plain", out.toString());
   }

   /**
    * A JPEG of the asked resolution, each camera in a grey of its own.
    */
   private void image(HttpExchange exchange) throws IOException
   {
      Map<String, String> query = query(exchange);
      int camera = Integer.parseInt(query.getOrDefault("camera", "1"));
      if (!hasSource(camera))
      {
         reply(exchange, 404, "text/plain", "No such camera: " + camera);
         return;
      }
      // Every camera gives one flat grey frame of whatever WxH is asked, and any other image.cgi
      // argument, such as compression, is ignored here, whereas the camera's image.cgi applies it
      // to the JPEG it sends.
      List<String> size = Splitter.on('x').splitToList(query.getOrDefault("resolution", "320x240"));
      BufferedImage picture = new BufferedImage(Integer.parseInt(size.get(0)), Integer.parseInt(size.get(1)), BufferedImage.TYPE_INT_RGB);
      int grey = Math.min(255, 32 * camera);
      Graphics2D g = picture.createGraphics();
      g.setColor(new Color(grey, grey, grey));
      g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
      g.dispose();
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(picture, "jpeg", jpeg);
      reply(exchange, 200, "image/jpeg", jpeg.toByteArray());
   }

   /**
    * camera=1 with query=position, pan/tilt/zoom, continuouspantiltmove/continuouszoommove or
    * gotoserverpresetname.
    */
   private void ptz(HttpExchange exchange) throws IOException
   {
      Map<String, String> query = query(exchange);
      if (!"1".equals(query.get("camera")))
      {
         reply(exchange, 400, "text/plain", "Error: no PTZ on camera " + query.get("camera"));
         return;
      }
      synchronized (this)
      {
         move();
         if ("position".equals(query.get("query")))
         {
            reply(exchange, 200, "text/plain", String.format("pan=%.4f%ntilt=%.4f%nzoom=%.0f%n", position[0], position[1], position[2]));
            return;
         }
         String[] axes = {"pan", "tilt", "zoom"};
         for (int i = 0; i < axes.length; i++)
         {
            if (query.containsKey(axes[i]))
            {
               position[i] = limit(i, Double.parseDouble(query.get(axes[i])));
            }
         }
         if (query.containsKey("continuouspantiltmove"))
         {
            List<String> xy = Splitter.on(',').trimResults().splitToList(query.get("continuouspantiltmove"));
            velocity[0] = Double.parseDouble(xy.get(0));
            velocity[1] = Double.parseDouble(xy.get(1));
         }
         if (query.containsKey("continuouszoommove"))
         {
            velocity[2] = Double.parseDouble(query.get("continuouszoommove"));
         }
         if (query.containsKey("gotoserverpresetname"))
         {
            String preset = parameters.entrySet().stream()
                  .filter(e -> e.getKey().startsWith("root.PTZ.Preset.P0.") && e.getKey().endsWith(".Name") && e.getValue().equals(query.get("gotoserverpresetname")))
                  .map(e -> parameters.get(e.getKey().replaceFirst("Name$", "Data"))).findFirst().orElse(null);
            if (preset == null)
            {
               reply(exchange, 400, "text/plain", "Error: no such preset");
               return;
            }
            Map<String, String> data = Splitter.on(':').withKeyValueSeparator('=').split(preset);
            for (int i = 0; i < axes.length; i++)
            {
               position[i] = Double.parseDouble(data.get(axes[i]));
            }
         }
      }
      // Arguments not handled above, such as move=home or rzoom, are ignored here and still get a
      // 204, whereas the camera's ptz.cgi acts on them.
      reply(exchange, 204, "text/plain", "");
   }

   /**
    * Moves the head by its velocity since the last call: a speed of 100 is 100 units a second.
    */
   private void move()
   {
      long now = System.nanoTime();
      double seconds = (now - movedAt) / 1e9;
      movedAt = now;
      for (int i = 0; i < 3; i++)
      {
         position[i] = limit(i, position[i] + velocity[i] * seconds);
      }
   }

   private double limit(int axis, double value)
   {
      String[] names = {"Pan", "Tilt", "Zoom"};
      double min = Double.parseDouble(parameters.get("root.PTZ.Limit.L1.Min" + names[axis]));
      double max = Double.parseDouble(parameters.get("root.PTZ.Limit.L1.Max" + names[axis]));
      return Math.max(min, Math.min(max, value));
   }

   private synchronized String description()
   {
      return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
            + "<device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>" + parameters.get("root.Brand.ProdFullName")
            + " - " + getSerial() + "</friendlyName><manufacturer>AXIS</manufacturer><modelName>" + parameters.get("root.Brand.ProdFullName")
            + "</modelName><modelNumber>" + parameters.get("root.Brand.ProdNbr") + "</modelNumber><serialNumber>" + getSerial()
            + "</serialNumber><UDN>uuid:" + udn() + "</UDN></device></root>";
   }

   private String udn()
   {
      return "Upnp-BasicDevice-1_0-" + getSerial();
   }

   static Map<String, String> query(HttpExchange exchange)
   {
      String raw = exchange.getRequestURI().getRawQuery();
      Map<String, String> query = new LinkedHashMap<>();
      for (String pair : Splitter.on('&').omitEmptyStrings().split(raw == null ? "" : raw))
      {
         int equals = pair.indexOf('=');
         String key = equals < 0 ? pair : pair.substring(0, equals);
         query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
      return query;
   }

   static void reply(HttpExchange exchange, int status, String type, String body) throws IOException
   {
      reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
   }

   static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(body);
      }
   }
}
