// Stand-in for an Arecont Vision camera: its HTTP parameter and image requests and its RTSP H.264 streams with motion SEI.
package stubs.device.arecont;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubs.device.rtsp.RtspServer;

/**
 * An Arecont Vision camera on one address: HTTP on port 80 answers {@code /get?<name>} (and
 * {@code /get?model=releasename}) with {@code name=value} from the parameters it keeps, or
 * {@code Error: ...} for one it does not know, and {@code /image?res=half|full} with a JPEG of
 * that size. RTSP on port 554 serves {@code h264.sdp} and, with more than one sensor,
 * {@code h264.sdp1..n}; each H.264 frame carries a motion SEI unit, its first payload byte 0x01
 * and its second the motion level (0 while there is no motion). With credentials, HTTP asks for
 * Basic and RTSP for Basic or Digest authorization.
 *
 * <pre>
 * ArecontDevice &lt;ip&gt; [--user U --password P] [--model AV2115DN] [--sensors N] [--motion-period SECONDS]
 * </pre>
 * On its command line, "motion on" and "motion off" read from standard input switch motion.
 */
public class ArecontDevice implements AutoCloseable
{
   private static final int HTTP_PORT = 80;
   private static final int RTSP_PORT = 554;
   private static final String REALM = "Arecont";
   private static final byte SEI = 0x06;
   private static final byte MOTION_LEVEL = 0x40;
   private static final Pattern FIRST_DIGITS = Pattern.compile("[0-9]+");

   private final InetAddress address;
   private final int sensors;
   private final Map<String, String> parameters = new ConcurrentHashMap<>();
   private final RtspServer rtsp;
   private volatile boolean motion;
   private volatile String user;
   private volatile String password;
   private HttpServer http;

   /**
    * @param model the release name, such as AV2115DN; "model" is its first run of digits
    * @param sensors the number of sensors, each a stream of its own
    */
   public ArecontDevice(InetAddress address, String model, int sensors)
   {
      this.address = address;
      this.sensors = sensors;
      Matcher digits = FIRST_DIGITS.matcher(model);
      byte[] ip = address.getAddress();
      parameters.put("model", digits.find() ? digits.group() : model);
      parameters.put("releasename", model);
      // This value is the same for every model and every instance, where a camera reports the
      // firmware it actually runs.
      parameters.put("fwversion", "65181");
      // The MAC is derived from the second to fourth bytes of the IP address, so an address
      // x.1.2.3 gives 00:1A:07:01:02:03; a camera reports its own hardware address instead.
      parameters.put("mac", String.format("00:1A:07:%02X:%02X:%02X", ip[1], ip[2], ip[3]));
      parameters.put("sensorcount", Integer.toString(sensors));
      parameters.put("rtspport", Integer.toString(RTSP_PORT));
      parameters.put("imgwidth", "320");
      parameters.put("imgheight", "240");
      parameters.put("ratelimit_mode", "off");
      parameters.put("ratelimit", "1000");
      parameters.put("bitrate", "2000");
      parameters.put("fps", "25");
      this.rtsp = new RtspServer(address, RTSP_PORT);
   }

   /**
    * Sets one of the parameters /get answers with; null removes it, so that /get answers Error.
    */
   public void setParameter(String name, String value)
   {
      if (value == null)
      {
         parameters.remove(name);
      }
      else
      {
         parameters.put(name, value);
      }
   }

   public void setCredentials(String user, String password)
   {
      this.password = password;
      this.user = user;
      rtsp.setCredentials(user, password);
   }

   public void setMotion(boolean motion)
   {
      this.motion = motion;
   }

   /**
    * The RTSP server of the streams, to change how it serves them.
    */
   public RtspServer getRtspServer()
   {
      return rtsp;
   }

   public synchronized void start() throws IOException
   {
      List<String> paths = new ArrayList<>(List.of("h264.sdp"));
      for (int i = 1; sensors > 1 && i <= sensors; i++)
      {
         paths.add("h264.sdp" + i);
      }
      for (String path : paths)
      {
         rtsp.serve(path, false);
         rtsp.setExtraNalUnits(path, () -> List.of(new byte[] {SEI, 0x01, motion ? MOTION_LEVEL : 0}));
      }
      http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
      Authenticator basic = new BasicAuthenticator(REALM)
      {
         @Override
         public boolean checkCredentials(String name, String secret)
         {
            return name.equals(user) && secret.equals(password);
         }
      };
      Authenticator authenticator = new Authenticator()
      {
         @Override
         public Result authenticate(HttpExchange exchange)
         {
            return user == null ? new Success(new HttpPrincipal("", REALM)) : basic.authenticate(exchange);
         }
      };
      HttpContext get = http.createContext("/get", this::get);
      HttpContext image = http.createContext("/image", this::image);
      get.setAuthenticator(authenticator);
      image.setAuthenticator(authenticator);
      http.start();
      try
      {
         rtsp.start();
      }
      catch (RuntimeException e)
      {
         http.stop(0);
         throw e;
      }
   }

   @Override
   public synchronized void close()
   {
      rtsp.close();
      if (http != null)
      {
         http.stop(0);
         http = null;
      }
   }

   /**
    * /get?name answers name=value; /get?name=sub (model=releasename) answers name=value of sub.
    */
   private void get(HttpExchange exchange) throws IOException
   {
      String query = Optional.ofNullable(exchange.getRequestURI().getQuery()).orElse("");
      String name = query.split("=", 2)[0];
      String key = query.contains("=") ? query.substring(query.indexOf('=') + 1) : query;
      String value = parameters.get(key);
      String body = value == null ? "Error: unknown parameter " + key : name + "=" + value;
      reply(exchange, 200, "text/plain", body.getBytes(StandardCharsets.US_ASCII));
   }

   /**
    * /image?res=half|full: a black JPEG of half or the full image size.
    */
   private void image(HttpExchange exchange) throws IOException
   {
      String query = Optional.ofNullable(exchange.getRequestURI().getQuery()).orElse("");
      int divisor = query.contains("res=half") ? 2 : 1;
      // The picture is always black, where a camera sends what its sensor sees. Its size comes
      // from the imgwidth and imgheight parameters, so the defaults give 320x240, or 160x120 for
      // res=half.
      BufferedImage picture = new BufferedImage(Integer.parseInt(parameters.getOrDefault("imgwidth", "320")) / divisor,
                                                Integer.parseInt(parameters.getOrDefault("imgheight", "240")) / divisor,
                                                BufferedImage.TYPE_INT_RGB);
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(picture, "jpeg", jpeg);
      reply(exchange, 200, "image/jpeg", jpeg.toByteArray());
   }

   private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(body);
      }
   }

   public static void main(String[] args) throws Exception
   {
      if (args.length == 0)
      {
         System.out.println("usage: ArecontDevice <ip> [--user U --password P] [--model AV2115DN] [--sensors N] [--motion-period SECONDS]");
         System.exit(2);
      }
      Map<String, String> options = new ConcurrentHashMap<>();
      for (int i = 1; i + 1 < args.length; i += 2)
      {
         options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
      }
      ArecontDevice device = new ArecontDevice(InetAddress.getByName(args[0]), options.getOrDefault("model", "AV2115DN"),
                                               Integer.parseInt(options.getOrDefault("sensors", "1")));
      if (options.containsKey("user"))
      {
         device.setCredentials(options.get("user"), options.getOrDefault("password", ""));
      }
      device.start();
      System.out.printf("Arecont stand-in %s at http://%s/get?model, %s%n", device.parameters.get("releasename"),
                        args[0], device.rtsp.uri("h264.sdp"));
      if (options.containsKey("motion-period"))
      {
         long period = Long.parseLong(options.get("motion-period"));
         ScheduledExecutorService toggle = Executors.newSingleThreadScheduledExecutor();
         toggle.scheduleAtFixedRate(() -> {
            device.setMotion(!device.motion);
            System.out.println("motion " + (device.motion ? "on" : "off"));
         }, period, period, TimeUnit.SECONDS);
      }
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
         if (line.trim().matches("motion (on|off)"))
         {
            device.setMotion(line.trim().endsWith("on"));
            System.out.println("motion " + (device.motion ? "on" : "off"));
         }
      }
      // Standard input closed: keep serving until killed.
      Thread.currentThread().join();
   }
}
