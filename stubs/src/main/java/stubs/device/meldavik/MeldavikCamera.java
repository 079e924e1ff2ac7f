// Stand-in for a Meldavik network camera: its device description, SSDP answers, SOAP control services, GENA events, firmware pull and restart.
package stubs.device.meldavik;

import com.google.common.base.Splitter;
import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.schemas.service.alarmarrayconfiguration._1.AlarmStates;
import com.meldavik.schemas.service.alarmarrayconfiguration._1.GetAlarmStates;
import com.meldavik.schemas.service.alarmarrayconfiguration._1.GetAlarmStatesResponse;
import com.meldavik.schemas.service.cameraconfiguration._1.CameraConfig;
import com.meldavik.schemas.service.cameraconfiguration._1.ConfigurableInt;
import com.meldavik.schemas.service.cameraconfiguration._1.Distinguishers;
import com.meldavik.schemas.service.pelcoconfiguration._1.MeldavikConfig;
import com.meldavik.schemas.service.pelcoconfiguration._1.Restart;
import com.meldavik.schemas.service.pelcoconfiguration._1.RestartResponse;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetArraySize;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetArraySizeResponse;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetRelayStates;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetRelayStatesResponse;
import com.meldavik.schemas.service.relayarrayconfiguration._1.RelayConfig;
import com.meldavik.schemas.service.relayarrayconfiguration._1.RelayStates;
import com.meldavik.schemas.service.relayarrayconfiguration._1.TriggerRelay;
import com.meldavik.schemas.service.relayarrayconfiguration._1.TriggerRelayResponse;
import com.meldavik.schemas.service.softwareupdate._1.GetModules;
import com.meldavik.schemas.service.softwareupdate._1.GetModulesResponse;
import com.meldavik.schemas.service.softwareupdate._1.ModuleCatalog;
import com.meldavik.schemas.service.softwareupdate._1.Update;
import com.meldavik.schemas.service.softwareupdate._1.UpdateResponse;
import com.meldavik.schemas.service.streamconfiguration._1.Setting;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

import stubs.device.onvif.OnvifDevice;
import stubs.device.ssdp.SsdpResponder;

/**
 * A Meldavik camera on one address: {@code /Device.xml} (a root device holding the Meldavik
 * device, which holds a camera, an alarm array of {@value #INPUTS} inputs and a relay array of
 * {@value #RELAYS} relays), answers to SSDP searches on port 1900, the SOAP 1.1 control services
 * at {@code /control/<Service>-1} (and preset control 2 at {@code /control/PresetControl-2}),
 * SetVelocity datagrams on UDP port {@value #VELOCITY_PORT}, GENA at {@code /event/<Service>-1}
 * for motion, the alarm inputs, video loss and analytic alarms (VideoAnalytics:2), the snapshot
 * at {@code /jpeg} and RTSP on port 554 ({@link MeldavikMedia}, {@link MeldavikHead}). With
 * credentials set, the control services and the snapshot need HTTP Basic authorization, and RTSP
 * too; the description and GENA do not. Without stream discovery (Atlas mode) the video and audio
 * come only as output sessions. A model name starting with IMM makes an Optera camera, with its
 * panoramic streams. With --onvif it also offers the ONVIF device services ({@link #offerOnvif()}).
 *
 * <pre>
 * MeldavikCamera &lt;ip&gt; [--user U --password P] [--model M] [--port HTTP] [--atlas] [--onvif] [--events SECONDS]
 * </pre>
 *
 * Then, on standard input: {@code motion on|off}, {@code alarm INPUT on|off}, {@code videoloss
 * on|off}, {@code analytic ALGORITHM on|off} (an algorithm id such as
 * urn:meldavik-com:AlgorithmId:MotionDetection:1 or pa:MotionDetection). With --events, every
 * that many seconds in turn: motion on, alarm 0 on, video loss, motion off, alarm 0 off, video
 * back.
 */
public class MeldavikCamera implements AutoCloseable
{
   static final int INPUTS = 2;
   static final int RELAYS = 2;
   static final int VELOCITY_PORT = 30001;
   static final String DEVICE = "urn:schemas-meldavik-com:device:";
   static final String SERVICE = "urn:schemas-meldavik-com:service:";
   private static final Logger LOG = LoggerFactory.getLogger(MeldavikCamera.class);
   private static final String DESCRIPTION_PATH = "/Device.xml";
   /** The state of a video input that receives a signal (diagnostic reporting); 0 is none. */
   private static final int RECEIVING = 4;
   private static final String[] CAMERA_SERVICES = {"VideoOutput", "StreamControl", "StreamDiscovery", "AudioOutput",
         "CameraConfiguration", "StreamConfiguration", "PositioningControl", "LensControl", "ScriptControl"};
   private static final String[] CAMERA_EVENTS = {"MotionDetection", "DiagnosticReporting"};

   private final InetAddress address;
   private final int httpPort;
   private final String model;
   private final boolean atlas;
   private final String udn;
   private final SoapEndpoint soap = new SoapEndpoint();
   private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("meldavik-%d").setDaemon(true).build());
   private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
         new ThreadFactoryBuilder().setNameFormat("meldavik-timer").setDaemon(true).build());
   private final GenaPublisher gena = new GenaPublisher(executor);
   private final MeldavikHead head;
   private final MeldavikMedia media;
   /** control path -> service type */
   private final Map<String, String> services = new LinkedHashMap<>();
   private final boolean[] inputs = new boolean[INPUTS];
   private final boolean[] relays = new boolean[RELAYS];
   private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
   private boolean videoLost;
   private String ntpAddress = "ntp.local";
   private int restarts;
   private byte[] firmware;
   private String user;
   private String password;
   private HttpServer http;
   private SsdpResponder ssdp;
   private DatagramSocket velocity;
   private OnvifDevice onvif;

   /**
    * @param httpPort the HTTP port (80 for the drivers)
    * @param atlas whether the camera lacks stream discovery (media only through output sessions)
    */
   public MeldavikCamera(InetAddress address, int httpPort, String model, boolean atlas)
   {
      this.address = address;
      this.httpPort = httpPort;
      this.model = model;
      this.atlas = atlas;
      byte[] ip = address.getAddress();
      this.udn = String.format("uuid:meldavik-%d-%d-%d", ip[2] & 0xFF, ip[3] & 0xFF, httpPort);
      this.head = new MeldavikHead("udp://" + InetAddresses.toUriString(address) + ":" + VELOCITY_PORT);
      this.media = new MeldavikMedia(address, httpPort, !atlas, model.startsWith("IMM"));
      for (String service : CAMERA_SERVICES)
      {
         if (!atlas || !service.equals("StreamDiscovery"))
         {
            services.put(control(service), SERVICE + service + ":1");
         }
      }
      for (String service : new String[] {"AlarmArrayConfiguration", "RelayArrayConfiguration", "SoftwareUpdate", "MeldavikConfiguration"})
      {
         services.put(control(service), SERVICE + service + ":1");
      }
      services.put("/control/PresetControl-2", SERVICE + "PresetControl:2");
      head.register(soap);
      media.register(soap);
      register();
   }

   public static void main(String[] args) throws Exception
   {
      Map<String, String> options = new LinkedHashMap<>();
      for (int i = 1; i < args.length; i++)
      {
         boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
         options.put(args[i].substring(2), flag ? "true" : args[++i]);
      }
      MeldavikCamera camera = new MeldavikCamera(InetAddress.getByName(args[0]), Integer.parseInt(options.getOrDefault("port", "80")),
                                                 options.getOrDefault("model", "MDV-4120"), options.containsKey("atlas"));
      if (options.containsKey("onvif"))
      {
         camera.offerOnvif();
      }
      if (options.containsKey("user"))
      {
         camera.setCredentials(options.get("user"), options.get("password"));
      }
      camera.start();
      if (options.containsKey("events"))
      {
         camera.raiseEvents(Integer.parseInt(options.get("events")));
      }
      System.out.println("Meldavik stand-in at http://" + args[0] + ":" + camera.httpPort + DESCRIPTION_PATH
            + " (motion on|off, alarm N on|off, videoloss on|off, analytic ALGORITHM on|off)");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null;)
      {
         List<String> words = Splitter.on(' ').omitEmptyStrings().splitToList(line);
         boolean on = !words.isEmpty() && words.get(words.size() - 1).equals("on");
         if (words.size() == 2 && words.get(0).equals("motion"))
         {
            camera.setMotion(on);
         }
         else if (words.size() == 3 && words.get(0).equals("alarm"))
         {
            camera.setInput(Integer.parseInt(words.get(1)), on);
         }
         else if (words.size() == 2 && words.get(0).equals("videoloss"))
         {
            camera.setVideoLoss(on);
         }
         else if (words.size() == 3 && words.get(0).equals("analytic"))
         {
            camera.setAnalytic(words.get(1), on);
         }
         else if (!words.isEmpty())
         {
            System.out.println("unknown: " + line);
         }
      }
      Thread.currentThread().join();
   }

   /**
    * Offers the ONVIF device services too (those of the ONVIF stand-in, on its HTTP server under
    * /onvif/, with WS-Discovery on UDP 3702), its user being the one of the credentials. Call
    * before start; the HTTP port must be 80.
    */
   public void offerOnvif()
   {
      onvif = new OnvifDevice(address, media.rtsp());
      onvif.setManufacturer("Meldavik");
      onvif.setModel(model);
   }

   /**
    * From now on the control services, the snapshot and RTSP need these credentials.
    */
   public void setCredentials(String user, String password)
   {
      this.user = user;
      this.password = password;
      media.setCredentials(user, password);
   }

   public void start() throws IOException
   {
      http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
      http.setExecutor(executor);
      http.createContext(DESCRIPTION_PATH, exchange -> reply(exchange, 200, "text/xml", description().getBytes(StandardCharsets.UTF_8)));
      secured("/control/", this::control);
      secured("/jpeg", exchange -> reply(exchange, 200, "image/jpeg", media.snapshot()));
      http.createContext("/event/", gena::handle);
      if (onvif != null)
      {
         if (user != null)
         {
            onvif.setCredentials(user, password);
         }
         onvif.startWithin(http);
      }
      http.start();
      ssdp = new SsdpResponder(address, URI.create("http://" + InetAddresses.toUriString(address) + ":" + httpPort + DESCRIPTION_PATH),
                               "Linux UPnP/1.0 Meldavik/" + model, udn);
      velocity = new DatagramSocket(new InetSocketAddress(address, VELOCITY_PORT));
      executor.execute(this::takeVelocities);
      media.start();
      timer.scheduleWithFixedDelay(media::expire, 1, 1, TimeUnit.SECONDS);
   }

   /**
    * Raises events in turn, one every period: motion on, alarm 0 on, video loss, motion off,
    * alarm 0 off, video back.
    */
   public void raiseEvents(int seconds)
   {
      Runnable[] steps = {() -> setMotion(true), () -> setInput(0, true), () -> setVideoLoss(true), () -> setMotion(false),
            () -> setInput(0, false), () -> setVideoLoss(false)};
      int[] next = {0};
      timer.scheduleAtFixedRate(() -> steps[next[0]++ % steps.length].run(), seconds, seconds, TimeUnit.SECONDS);
   }

   /**
    * Motion starts or stops in the camera's view.
    */
   public void setMotion(boolean active)
   {
      LOG.info("Motion {}", active ? "on" : "off");
      gena.publish(event("MotionDetection"), SERVICE + "MotionDetection:1", "<alarmState>" + (active ? 1 : 0) + "</alarmState>");
   }

   /**
    * An alarm input goes active or inactive.
    */
   public void setInput(int input, boolean active)
   {
      String states;
      synchronized (this)
      {
         inputs[input] = active;
         states = String.format("<alarmStates><offset>0</offset><length>%d</length><changed>%s</changed><state1>%s</state1>"
               + "<state2>%s</state2><enabled>%s</enabled></alarmStates>", INPUTS, bitmap(new boolean[INPUTS], input), bitmap(new boolean[INPUTS], -1),
                                bitmap(inputs, -1), bitmap(new boolean[INPUTS], INPUTS));
      }
      LOG.info("Alarm input {} {}", input, active ? "on" : "off");
      gena.publish(event("AlarmArrayConfiguration"), SERVICE + "AlarmArrayConfiguration:1", states);
   }

   /**
    * The camera's video input loses its signal, or gets it back.
    */
   public void setVideoLoss(boolean lost)
   {
      int previous;
      synchronized (this)
      {
         previous = videoLost ? 0 : RECEIVING;
         videoLost = lost;
      }
      LOG.info("Video {}", lost ? "lost" : "back");
      gena.publish(event("DiagnosticReporting"), SERVICE + "DiagnosticReporting:1", String.format(
            "<pdDiagnostic><entries><entry><channelId>0</channelId><stateCur>%d</stateCur><statePrev>%d</statePrev></entry></entries></pdDiagnostic>",
            lost ? 0 : RECEIVING, previous));
   }

   /**
    * An analytic algorithm (by its id, such as urn:meldavik-com:AlgorithmId:MotionDetection:1)
    * raises or ends its alarm.
    */
   public void setAnalytic(String algorithm, boolean active)
   {
      LOG.info("Analytic {} {}", algorithm, active ? "on" : "off");
      gena.publish(event("VideoAnalytics"), SERVICE + "VideoAnalytics:2", String.format(
            "<analyticAlarm><analyticAlarm><type>%s</type><alarmState>%d</alarmState></analyticAlarm></analyticAlarm>", algorithm, active ? 1 : 0));
   }

   public InetAddress getAddress()
   {
      return address;
   }

   /**
    * @return the relays' states
    */
   public synchronized boolean[] getRelays()
   {
      return relays.clone();
   }

   /**
    * @return the last firmware update pulled, or null
    */
   public synchronized byte[] getFirmware()
   {
      return firmware;
   }

   public synchronized int getRestarts()
   {
      return restarts;
   }

   /**
    * @return the SIDs of the live subscriptions to a service's events
    */
   public List<String> getSubscribers(String service)
   {
      return gena.subscribers(event(service));
   }

   /**
    * @return pan, tilt and magnification of the head now
    */
   public double[] getPosition()
   {
      return head.getPosition();
   }

   /**
    * @return pan, tilt and zoom velocity of the head now, and its last focus and iris commands
    */
   public int[] getVelocity()
   {
      return head.getVelocity();
   }

   /**
    * @return the head's scripts (presets and patterns) by name, each with its description
    */
   public Map<String, String> getScripts()
   {
      return head.getScripts();
   }

   public boolean isPatternRunning()
   {
      return head.isPatternRunning();
   }

   /**
    * @return a video stream's setting, or empty if it has none of that name
    */
   public Optional<Setting> getStreamSetting(int stream, String name)
   {
      return media.getSetting(stream, name);
   }

   /**
    * @return the output sessions by id, each as "video|audio STREAM DESTINATION (PLAYS)"
    */
   public Map<String, String> getSessions()
   {
      return media.getSessions();
   }

   @Override
   public void close()
   {
      if (http != null)
      {
         http.stop(0);
         ssdp.close();
         velocity.close();
      }
      if (onvif != null)
      {
         onvif.close();
      }
      media.close();
      timer.shutdownNow();
      executor.shutdownNow();
   }

   private void register()
   {
      soap.on(GetModules.class, request -> {
         ModuleCatalog catalog = new ModuleCatalog();
         // The catalog always reports the same package version. A firmware pulled through Update
         // never changes it; the pulled bytes are only kept for getFirmware.
         catalog.setPackageVersion("4.2.7");
         GetModulesResponse response = new GetModulesResponse();
         response.setModuleCatalog(catalog);
         return response;
      });
      soap.on(Update.class, this::update);
      soap.on(com.meldavik.schemas.service.pelcoconfiguration._1.GetConfiguration.class, request -> {
         MeldavikConfig config = new MeldavikConfig();
         synchronized (this)
         {
            config.setNtpAddress(ntpAddress);
         }
         com.meldavik.schemas.service.pelcoconfiguration._1.GetConfigurationResponse response =
               new com.meldavik.schemas.service.pelcoconfiguration._1.GetConfigurationResponse();
         response.setMeldavikConfig(config);
         return response;
      });
      soap.on(Restart.class, request -> {
         if (!model.equals(request.getModelName()))
         {
            throw new SoapEndpoint.Fault("This is no " + request.getModelName());
         }
         // A restart here only ends the sessions, subscriptions and head moves, and counts them.
         // The HTTP server, SSDP, the velocity socket and RTSP keep running, so clients see no
         // outage.
         restart();
         return new RestartResponse();
      });
      soap.on(com.meldavik.schemas.service.cameraconfiguration._1.GetConfiguration.class, request -> {
         CameraConfig config = new CameraConfig();
         // The control mode, camera type and distinguishers are fixed for every model, including
         // an IMM Optera model. The model only changes which streams MeldavikMedia offers.
         config.setControlMode(configurable(1));
         config.setCameraType(configurable(0));
         Distinguishers distinguishers = new Distinguishers();
         distinguishers.setFixed(0);
         distinguishers.setPtz(1);
         distinguishers.setDome(0);
         distinguishers.setViewobject(1);
         config.setDistinguishers(distinguishers);
         com.meldavik.schemas.service.cameraconfiguration._1.GetConfigurationResponse response =
               new com.meldavik.schemas.service.cameraconfiguration._1.GetConfigurationResponse();
         response.setCameraConfig(config);
         return response;
      });
      soap.on(GetAlarmStates.class, request -> {
         AlarmStates states = new AlarmStates();
         synchronized (this)
         {
            states.setOffset(0);
            states.setLength(INPUTS);
            states.setChanged(bitmap(new boolean[INPUTS], INPUTS));
            states.setEnabled(bitmap(new boolean[INPUTS], INPUTS));
            states.setState1(bitmap(new boolean[INPUTS], -1));
            states.setState2(bitmap(inputs, -1));
         }
         GetAlarmStatesResponse response = new GetAlarmStatesResponse();
         response.setAlarmStates(states);
         return response;
      });
      registerRelays();
   }

   private void registerRelays()
   {
      soap.on(GetRelayStates.class, request -> {
         RelayStates states = new RelayStates();
         synchronized (this)
         {
            states.setOffset("0");
            states.setLength(RELAYS);
            states.setChanged(bitmap(new boolean[RELAYS], RELAYS));
            states.setEnabled(bitmap(new boolean[RELAYS], RELAYS));
            states.setState1(bitmap(new boolean[RELAYS], -1));
            states.setState2(bitmap(relays, -1));
         }
         GetRelayStatesResponse response = new GetRelayStatesResponse();
         response.setRelayStates(states);
         return response;
      });
      soap.on(GetArraySize.class, request -> {
         GetArraySizeResponse response = new GetArraySizeResponse();
         response.setSize(RELAYS);
         return response;
      });
      soap.on(com.meldavik.schemas.service.relayarrayconfiguration._1.GetConfiguration.class, request -> {
         RelayConfig config = new RelayConfig();
         synchronized (this)
         {
            config.setMode(relays[relay(request.getRelayID())] ? 1 : 0);
         }
         com.meldavik.schemas.service.relayarrayconfiguration._1.GetConfigurationResponse response =
               new com.meldavik.schemas.service.relayarrayconfiguration._1.GetConfigurationResponse();
         response.setRelayConfig(config);
         return response;
      });
      soap.on(TriggerRelay.class, request -> {
         if (request.getMode() != 0 && request.getMode() != 1)
         {
            throw new SoapEndpoint.Fault("Mode " + request.getMode() + " is neither off (0) nor on (1)");
         }
         synchronized (this)
         {
            relays[relay(request.getRelayID())] = request.getMode() == 1;
         }
         LOG.info("Relay {} {}", request.getRelayID(), request.getMode() == 1 ? "on" : "off");
         return new TriggerRelayResponse();
      });
   }

   /**
    * Takes a firmware update for this model: pulls the manifest and the update from the URLs
    * given, then reports it updating.
    */
   private UpdateResponse update(Update request)
   {
      UpdateResponse response = new UpdateResponse();
      if (!model.equals(request.getModelName()))
      {
         LOG.info("Firmware for {} refused", request.getModelName());
         return response;
      }
      byte[] manifest = pull(request.getManifestURL());
      NodeList names;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         names = factory.newDocumentBuilder().parse(new ByteArrayInputStream(manifest)).getElementsByTagNameNS("*", "modelName");
      }
      catch (Exception e)
      {
         throw new SoapEndpoint.Fault("Unreadable manifest: " + e.getMessage());
      }
      if (names.getLength() == 0 || !model.equals(names.item(0).getTextContent().trim()))
      {
         throw new SoapEndpoint.Fault("The manifest is not for " + model);
      }
      byte[] update = pull(request.getUpdateURL());
      synchronized (this)
      {
         firmware = update;
      }
      LOG.info("Firmware pulled: manifest {} bytes, update {} bytes", manifest.length, update.length);
      // Updating is reported as 1 as soon as both files are pulled. Nothing is installed, and the
      // camera goes on answering with the same model and catalog.
      response.setUpdating(1);
      return response;
   }

   private byte[] pull(String url)
   {
      try
      {
         HttpResponse<byte[]> file = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).build(),
                                                 HttpResponse.BodyHandlers.ofByteArray());
         if (file.statusCode() != 200)
         {
            throw new SoapEndpoint.Fault("GET " + url + " answered " + file.statusCode());
         }
         return file.body();
      }
      catch (IOException e)
      {
         throw new SoapEndpoint.Fault("GET " + url + " failed: " + e.getMessage());
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
         throw new SoapEndpoint.Fault("Interrupted");
      }
   }

   /**
    * Ends the output sessions, the event subscriptions and every move, as a restart does.
    */
   private void restart()
   {
      LOG.info("Restarting");
      media.endSessions();
      gena.clear();
      head.stop();
      synchronized (this)
      {
         restarts++;
      }
   }

   private void control(HttpExchange exchange) throws IOException
   {
      String service = services.get(exchange.getRequestURI().getPath());
      if (service == null || !exchange.getRequestMethod().equals("POST"))
      {
         reply(exchange, 404, "text/plain", "No such service".getBytes(StandardCharsets.UTF_8));
         return;
      }
      byte[] request = exchange.getRequestBody().readAllBytes();
      try
      {
         String answer = soap.answer(request, service, exchange.getRequestHeaders().getFirst("SOAPAction"));
         reply(exchange, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
      }
      catch (SoapEndpoint.Fault e)
      {
         LOG.info("Fault at {}: {}", exchange.getRequestURI().getPath(), e.getMessage());
         reply(exchange, 500, "text/xml; charset=utf-8", SoapEndpoint.fault(e.getMessage()).getBytes(StandardCharsets.UTF_8));
      }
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
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
         }
      });
      context.setAuthenticator(new BasicAuthenticator("Meldavik " + model)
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

   private String description()
   {
      StringBuilder camera = new StringBuilder();
      for (String service : CAMERA_SERVICES)
      {
         if (services.containsKey(control(service)))
         {
            camera.append(service(service, true, false));
         }
      }
      for (String service : CAMERA_EVENTS)
      {
         camera.append(service(service, false, true));
      }
      camera.append(service("VideoAnalytics", 2, false, true));
      String inner = device("Camera:1", udn + "-camera", "Camera", camera.toString(), "")
            + device("AlarmArray:1", udn + "-alarms", "Alarm inputs", service("AlarmArrayConfiguration", true, true), "")
            + device("RelayArray:1", udn + "-relays", "Relays", service("RelayArrayConfiguration", true, false), "");
      String top = device("Meldavik:1", udn + "-system", "System", "", inner);
      byte[] ip = address.getAddress();
      return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
            + "<device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>Meldavik " + model + "</friendlyName>"
            + "<manufacturer>Meldavik</manufacturer><modelName>" + model + "</modelName><serialNumber>MDV" + (ip[2] & 0xFF) + (ip[3] & 0xFF)
            + "</serialNumber>" + String.format("<macAddress>02:4D:44:56:%02X:%02X</macAddress>", ip[2] & 0xFF, ip[3] & 0xFF)
            + "<UDN>" + udn + "</UDN><serviceList>" + service("SoftwareUpdate", true, false) + service("MeldavikConfiguration", true, false)
            + "</serviceList><deviceList>" + top + "</deviceList></device></root>";
   }

   private String device(String type, String id, String name, String serviceList, String deviceList)
   {
      return "<device><deviceType>" + DEVICE + type + "</deviceType><friendlyName>" + name + "</friendlyName><manufacturer>Meldavik</manufacturer>"
            + "<modelName>" + model + "</modelName><UDN>" + id + "</UDN><serviceList>" + serviceList + "</serviceList>"
            + (deviceList.isEmpty() ? "" : "<deviceList>" + deviceList + "</deviceList>") + "</device>";
   }

   private static String service(String name, boolean control, boolean events)
   {
      return service(name, 1, control, events);
   }

   private static String service(String name, int version, boolean control, boolean events)
   {
      return "<service><serviceType>" + SERVICE + name + ":" + version + "</serviceType><serviceId>urn:meldavik-com:serviceId:" + name + "-1</serviceId>"
            + "<controlURL>" + (control ? control(name) : "") + "</controlURL><eventSubURL>" + (events ? event(name) : "") + "</eventSubURL></service>";
   }

   private static String control(String service)
   {
      return "/control/" + service + "-1";
   }

   private static String event(String service)
   {
      return "/event/" + service + "-1";
   }

   /**
    * Takes the positioning service's SetVelocity datagrams (no answer goes back).
    */
   private void takeVelocities()
   {
      byte[] buffer = new byte[4096];
      while (!velocity.isClosed())
      {
         try
         {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            velocity.receive(packet);
            head.velocityDatagram(packet.getData(), packet.getLength(), control("PositioningControl"), soap, SERVICE + "PositioningControl:1");
         }
         catch (SocketException e)
         {
            return;
         }
         catch (IOException | SoapEndpoint.Fault e)
         {
            LOG.warn("Velocity datagram refused: {}", e.getMessage());
         }
      }
   }

   private int relay(int id)
   {
      if (id < 0 || id >= RELAYS)
      {
         throw new SoapEndpoint.Fault("No relay " + id);
      }
      return id;
   }

   /**
    * A bitmap of the array (eight ids a byte, least significant bit first) in base64: the bits
    * set in the states, else only the given one, else (for the array's length) all.
    */
   private static String bitmap(boolean[] states, int only)
   {
      byte[] bits = new byte[(states.length + 7) / 8];
      for (int i = 0; i < states.length; i++)
      {
         if (states[i] || i == only || only == states.length)
         {
            bits[i / 8] |= 1 << (i % 8);
         }
      }
      return BaseEncoding.base64().encode(bits);
   }

   private static ConfigurableInt configurable(int value)
   {
      ConfigurableInt configurable = new ConfigurableInt();
      configurable.setValue(value);
      return configurable;
   }

   private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(body);
      }
   }
}
