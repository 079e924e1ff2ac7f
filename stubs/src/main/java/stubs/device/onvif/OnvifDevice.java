// Stand-in for an ONVIF device (a network video transmitter of Profile S and G): WS-Discovery, its SOAP services, snapshots and uploads.
package stubs.device.onvif;

import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;
import com.google.common.xml.XmlEscapers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2003._05.soap_envelope.Detail;
import org.w3._2003._05.soap_envelope.Faultcode;
import org.w3._2003._05.soap_envelope.Faultreason;
import org.w3._2003._05.soap_envelope.Reasontext;
import org.w3._2003._05.soap_envelope.Subcode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws._2005._04.discovery.ObjectFactory;
import org.xmlsoap.schemas.ws._2005._04.discovery.ProbeMatchType;
import org.xmlsoap.schemas.ws._2005._04.discovery.ProbeMatchesType;

import stubs.device.rtsp.RtspServer;

/**
 * An ONVIF device on one address. It answers a WS-Discovery Probe sent to UDP port 3702 with the
 * address of its device service; on HTTP port 80 it serves the device, media, PTZ, imaging,
 * events, search, recording and replay services (SOAP 1.2, namespaces under
 * http://www.onvif.org/), its snapshots and the upload URIs of firmware and restore; its video
 * comes from the RTSP stand-in on port 554. Each answer comes from its own state. With
 * credentials set, every SOAP request but GetSystemDateAndTime must carry a WS-Security
 * UsernameToken digest of one of its users, else it is answered with the NotAuthorized fault, and
 * snapshots, uploads and RTSP take HTTP Basic. A request runs under the device's lock.
 * <p>
 * Command line: {@code <address> [--user U --password P] [--manufacturer M] [--model M] [--legacy]
 * [--events SECONDS]}. The manufacturer picks the event topics; --legacy answers GetServices with
 * ActionNotSupported, so clients fall back to GetCapabilities; --events raises motion on, input
 * on, motion off, input off in turn, one every SECONDS. Lines "motion on|off" and "input on|off"
 * on standard input raise the same.
 */
public class OnvifDevice implements AutoCloseable
{
   static final String TDS = "http://www.onvif.org/ver10/device/wsdl";
   static final String TRT = "http://www.onvif.org/ver10/media/wsdl";
   static final String TEV = "http://www.onvif.org/ver10/events/wsdl";
   static final String TSE = "http://www.onvif.org/ver10/search/wsdl";
   static final String TRC = "http://www.onvif.org/ver10/recording/wsdl";
   static final String TRP = "http://www.onvif.org/ver10/replay/wsdl";
   static final String TPTZ = "http://www.onvif.org/ver20/ptz/wsdl";
   static final String TIMG = "http://www.onvif.org/ver20/imaging/wsdl";
   static final String WSNT = "http://docs.oasis-open.org/wsn/b-2";
   static final String TOPICS = "http://www.onvif.org/ver10/topics";
   static final String AXIS_TOPICS = "http://www.axis.com/2009/event/topics";
   static final DatatypeFactory DATATYPES;

   private static final Logger LOG = LoggerFactory.getLogger(OnvifDevice.class);
   private static final String ENVELOPE = "http://www.w3.org/2003/05/soap-envelope";
   private static final String ERROR = "http://www.onvif.org/ver10/error";
   private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
   private static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
   private static final String SNAPSHOT = "/onvif/snapshot/";
   private static final String UPLOAD = "/onvif/upload/";
   private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

   final InetAddress address;
   final RtspServer rtsp;
   final DeviceService device;
   final MediaService media;
   final PtzService ptz;
   final ImagingService imaging;
   final EventService events;
   final RecordingService recordings;
   String user;
   String password;
   String manufacturer = "Generic";
   String model = "NVT-1";
   boolean legacy;

   /** each operation by its body element, "namespace/Name" */
   private final Map<String, Operation> operations = new HashMap<>();
   private HttpServer http;
   private ExecutorService threads;
   private DatagramSocket discovery;

   static
   {
      try
      {
         DATATYPES = DatatypeFactory.newInstance();
      }
      catch (DatatypeConfigurationException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   /**
    * An operation of a service: the answer (a JAXB bean, or an Attachment) to its request element.
    * It throws a Fault to answer with one.
    */
   interface Operation
   {
      Object answer(Element request, String path);
   }

   /**
    * An answer sent as MTOM: the envelope, then the data as the MIME part its xop:Include names.
    */
   static final class Attachment
   {
      final Object body;
      final String contentId;
      final byte[] data;

      Attachment(Object body, String contentId, byte[] data)
      {
         this.body = body;
         this.contentId = contentId;
         this.data = data;
      }
   }

   /**
    * A SOAP 1.2 fault: Sender (HTTP 400) or Receiver (500), with subcodes in the ONVIF error
    * namespace and an optional detail bean.
    */
   static final class Fault extends RuntimeException
   {
      private final boolean sender;
      private final String[] subcodes;
      private Object detail;

      private Fault(boolean sender, String reason, String... subcodes)
      {
         super(reason);
         this.sender = sender;
         this.subcodes = subcodes;
      }

      static Fault sender(String reason, String... subcodes)
      {
         return new Fault(true, reason, subcodes);
      }

      static Fault receiver(String reason, String... subcodes)
      {
         return new Fault(false, reason, subcodes);
      }

      Fault withDetail(Object detail)
      {
         this.detail = detail;
         return this;
      }

      org.w3._2003._05.soap_envelope.Fault toSoap()
      {
         Faultcode code = new Faultcode();
         code.setValue(new QName(ENVELOPE, sender ? "Sender" : "Receiver"));
         Subcode next = null;
         for (int i = subcodes.length - 1; i >= 0; i--)
         {
            Subcode subcode = new Subcode();
            subcode.setValue(new QName(ERROR, subcodes[i]));
            subcode.setSubcode(next);
            next = subcode;
         }
         code.setSubcode(next);
         Reasontext text = new Reasontext();
         text.setLang("en");
         text.setValue(getMessage());
         Faultreason reason = new Faultreason();
         reason.getText().add(text);
         org.w3._2003._05.soap_envelope.Fault fault = new org.w3._2003._05.soap_envelope.Fault();
         fault.setCode(code);
         fault.setReason(reason);
         if (detail != null)
         {
            fault.setDetail(new Detail());
            fault.getDetail().getAny().add(element(detail));
         }
         return fault;
      }
   }

   public OnvifDevice(InetAddress address)
   {
      this(address, new RtspServer(address, 554));
   }

   /**
    * A device whose streams (and replays) come from an RTSP server it shares with another device
    * on its address.
    */
   public OnvifDevice(InetAddress address, RtspServer rtsp)
   {
      this.address = address;
      this.rtsp = rtsp;
      this.device = new DeviceService(this);
      this.media = new MediaService(this);
      this.ptz = new PtzService(this);
      this.imaging = new ImagingService(this);
      this.events = new EventService(this);
      this.recordings = new RecordingService(this);
   }

   public static void main(String[] args) throws Exception
   {
      OnvifDevice device = new OnvifDevice(InetAddress.getByName(args[0]));
      String user = null;
      String password = "";
      int eventSeconds = 0;
      for (int i = 1; i < args.length; i++)
      {
         switch (args[i])
         {
         case "--user":
            user = args[++i];
            break;
         case "--password":
            password = args[++i];
            break;
         case "--manufacturer":
            device.setManufacturer(args[++i]);
            break;
         case "--model":
            device.setModel(args[++i]);
            break;
         case "--legacy":
            device.setLegacy(true);
            break;
         case "--events":
            eventSeconds = Integer.parseInt(args[++i]);
            break;
         default:
            throw new IllegalArgumentException("Unknown setting " + args[i]);
         }
      }
      if (user != null)
      {
         device.setCredentials(user, password);
      }
      device.start();
      if (eventSeconds > 0)
      {
         int[] step = {0};
         Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            if (step[0] % 2 == 0)
            {
               device.setMotion(step[0] == 0);
            }
            else
            {
               device.setDigitalInput(step[0] == 1);
            }
            step[0] = (step[0] + 1) % 4;
         }, eventSeconds, eventSeconds, TimeUnit.SECONDS);
      }
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
         String[] words = line.trim().split("\\s+");
         boolean on = words.length == 2 && words[1].equals("on");
         if (words[0].equals("motion"))
         {
            device.setMotion(on);
         }
         else if (words[0].equals("input"))
         {
            device.setDigitalInput(on);
         }
         else
         {
            System.out.println("motion on|off, input on|off");
         }
      }
      Thread.currentThread().join();
   }

   /**
    * The administrator's credentials; from now on requests must be authorized. Set before start.
    */
   public void setCredentials(String user, String password)
   {
      this.user = user;
      this.password = password;
      device.setAdministrator(user, password);
      rtsp.setCredentials(user, password);
   }

   /**
    * The manufacturer it reports, which picks its event topics (Axis, Bosch, Hikvision, Honeywell,
    * OnCam Grandeye, Sony or any other for the plain ONVIF ones).
    */
   public void setManufacturer(String manufacturer)
   {
      this.manufacturer = manufacturer;
   }

   public void setModel(String model)
   {
      this.model = model;
   }

   /**
    * Whether it is an older device that knows GetCapabilities but not GetServices.
    */
   public void setLegacy(boolean legacy)
   {
      this.legacy = legacy;
   }

   /**
    * Raises the motion of its video source: a notification to each pull-point subscription that
    * asked for it.
    */
   public synchronized void setMotion(boolean active)
   {
      events.motion(active);
   }

   /**
    * Raises its digital input's state, as setMotion does.
    */
   public synchronized void setDigitalInput(boolean active)
   {
      events.digitalInput(active);
   }

   /**
    * @return the last firmware file uploaded, or null
    */
   public synchronized byte[] getFirmware()
   {
      return device.firmware;
   }

   /**
    * @return how many times it was asked to reboot
    */
   public synchronized int getReboots()
   {
      return device.reboots;
   }

   /**
    * Binds HTTP port 80, UDP port 3702 and RTSP port 554 on its address.
    *
    * @throws UncheckedIOException if one cannot be bound
    */
   public synchronized void start()
   {
      try
      {
         threads = newThreads();
         http = HttpServer.create(new InetSocketAddress(address, 80), 0);
         http.createContext("/", this::handle);
         http.setExecutor(threads);
         http.start();
         // The socket is bound to the device's own address and joins no multicast group, so Probes
         // reach it only when sent to that address, whereas a real device listens on the
         // WS-Discovery multicast group 239.255.255.250.
         discovery = new DatagramSocket(new InetSocketAddress(address, 3702));
         // Discovery only answers Probes: no Hello is sent at start and no Bye at close, which a
         // real WS-Discovery target service multicasts when it joins or leaves the network.
         threads.execute(this::discover);
         rtsp.start();
      }
      catch (IOException e)
      {
         close();
         throw new UncheckedIOException(e);
      }
      LOG.info("ONVIF device {} {} at {}", manufacturer, model, url(""));
   }

   /**
    * Offers its services under the /onvif/ paths of another device's HTTP server on port 80 of its
    * address, and answers WS-Discovery on UDP port 3702: for a device that offers ONVIF beside its
    * own services. The RTSP server is the other device's to start.
    *
    * @throws UncheckedIOException if the discovery port cannot be bound
    */
   public synchronized void startWithin(HttpServer server)
   {
      try
      {
         threads = newThreads();
         server.createContext("/onvif/", this::handle);
         discovery = new DatagramSocket(new InetSocketAddress(address, 3702));
         threads.execute(this::discover);
      }
      catch (IOException e)
      {
         close();
         throw new UncheckedIOException(e);
      }
   }

   @Override
   public void close()
   {
      synchronized (this)
      {
         events.close();
      }
      if (http != null)
      {
         http.stop(0);
      }
      if (discovery != null)
      {
         discovery.close();
      }
      if (threads != null)
      {
         threads.shutdownNow();
      }
      rtsp.close();
   }

   private ExecutorService newThreads()
   {
      return Executors.newCachedThreadPool(r -> {
         Thread thread = new Thread(r, "onvif-device " + address.getHostAddress());
         thread.setDaemon(true);
         return thread;
      });
   }

   void on(String namespace, String operation, Operation answer)
   {
      operations.put(namespace + "/" + operation, answer);
   }

   /**
    * @return the URL of a path on its HTTP port, such as http://127.0.0.61/onvif/device_service
    */
   String url(String path)
   {
      return "http://" + InetAddresses.toUriString(address) + path;
   }

   /**
    * @return the address of a service, by its namespace
    */
   String xaddr(String namespace)
   {
      return url("/onvif/" + namespace.replaceAll(".*/ver\\d+/(\\w+)/wsdl", "$1") + "_service");
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      try (exchange)
      {
         String path = exchange.getRequestURI().getPath();
         boolean post = exchange.getRequestMethod().equals("POST");
         if (!post && path.startsWith(SNAPSHOT))
         {
            if (authorized(exchange))
            {
               byte[] jpeg;
               synchronized (this)
               {
                  jpeg = media.snapshot(path.substring(SNAPSHOT.length()).replaceFirst("\\.jpg$", ""));
               }
               respond(exchange, jpeg == null ? 404 : 200, "image/jpeg", jpeg == null ? new byte[0] : jpeg);
            }
         }
         else if (post && path.startsWith(UPLOAD))
         {
            byte[] data = exchange.getRequestBody().readAllBytes();
            if (authorized(exchange))
            {
               boolean taken;
               synchronized (this)
               {
                  taken = device.upload(path.substring(UPLOAD.length()), data);
               }
               respond(exchange, taken ? 200 : 400, "text/plain", new byte[0]);
            }
         }
         else if (post)
         {
            soap(exchange, path);
         }
         else
         {
            respond(exchange, 404, "text/plain", new byte[0]);
         }
      }
   }

   /**
    * Whether an HTTP request carries Basic credentials of a user; if not, it is answered 401.
    */
   private boolean authorized(HttpExchange exchange) throws IOException
   {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (user == null)
      {
         return true;
      }
      if (authorization != null && authorization.startsWith("Basic "))
      {
         String[] credentials = new String(BaseEncoding.base64().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8)
               .split(":", 2);
         synchronized (this)
         {
            if (credentials.length == 2 && credentials[1].equals(device.password(credentials[0])))
            {
               return true;
            }
         }
      }
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ONVIF stand-in\"");
      respond(exchange, 401, "text/plain", new byte[0]);
      return false;
   }

   private void soap(HttpExchange exchange, String path) throws IOException
   {
      Object answer;
      int status = 200;
      try
      {
         Element envelope = parse(exchange.getRequestBody().readAllBytes());
         Element request = firstElement(first(envelope, "Body"));
         String operation = request.getNamespaceURI() + "/" + request.getLocalName();
         Operation handler = operations.get(operation);
         if (handler == null)
         {
            throw Fault.receiver("Optional Action Not Implemented", "ActionNotSupported");
         }
         synchronized (this)
         {
            // GetSystemDateAndTime is the only operation exempt here, whereas the ONVIF access
            // policy also lets GetWsdlUrl, GetHostname, GetEndpointReference, GetServices and
            // GetServiceCapabilities through without credentials, so with credentials set a client
            // that calls those first gets NotAuthorized here.
            if (!operation.equals(TDS + "/GetSystemDateAndTime"))
            {
               authenticate(first(envelope, "Header"));
            }
            answer = handler.answer(request, path);
         }
      }
      catch (Fault fault)
      {
         LOG.debug("Fault at {}: {}", path, fault.getMessage());
         status = fault.sender ? 400 : 500;
         answer = fault.toSoap();
      }
      catch (RuntimeException e)
      {
         LOG.warn("Request to {} failed", path, e);
         status = 500;
         answer = Fault.receiver(e.toString()).toSoap();
      }
      if (answer instanceof Attachment)
      {
         Attachment attachment = (Attachment) answer;
         String boundary = "uuid:" + UUID.randomUUID();
         ByteArrayOutputStream multipart = new ByteArrayOutputStream();
         multipart.writeBytes(("--" + boundary + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\""
               + "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <envelope>\r\n\r\n" + envelope(null, attachment.body)
               + "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <"
               + attachment.contentId + ">\r\n\r\n").getBytes(StandardCharsets.UTF_8));
         multipart.writeBytes(attachment.data);
         multipart.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
         respond(exchange, status, "multipart/related; type=\"application/xop+xml\"; start=\"<envelope>\"; "
               + "start-info=\"application/soap+xml\"; boundary=\"" + boundary + "\"", multipart.toByteArray());
      }
      else
      {
         respond(exchange, status, "application/soap+xml; charset=utf-8", envelope(null, answer).getBytes(StandardCharsets.UTF_8));
      }
   }

   /**
    * Passes where it has no credentials, or the header's UsernameToken holds a user's
    * Base64(SHA-1(nonce + created + password)).
    */
   private void authenticate(Element header)
   {
      if (user == null)
      {
         return;
      }
      Element token = header == null ? null : child(header, WSSE, "UsernameToken");
      if (token != null)
      {
         String secret = device.password(text(token, "Username"));
         String nonce = text(token, "Nonce");
         String created = text(token, "Created");
         if (secret != null && nonce != null && created != null)
         {
            try
            {
               MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
               sha1.update(BaseEncoding.base64().decode(nonce));
               sha1.update(created.getBytes(StandardCharsets.UTF_8));
               sha1.update(secret.getBytes(StandardCharsets.UTF_8));
               if (BaseEncoding.base64().encode(sha1.digest()).equals(text(token, "Password")))
               {
                  return;
               }
            }
            catch (NoSuchAlgorithmException | IllegalArgumentException e)
            {
               LOG.debug("Unreadable UsernameToken", e);
            }
         }
      }
      throw Fault.sender("Sender not Authorized", "NotAuthorized");
   }

   /**
    * Answers each WS-Discovery Probe for a network video transmitter (or for any type) with a
    * ProbeMatch holding its device service address.
    */
   private void discover()
   {
      byte[] buffer = new byte[65536];
      while (!discovery.isClosed())
      {
         DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
         try
         {
            discovery.receive(packet);
            Element envelope = parse(Arrays.copyOf(packet.getData(), packet.getLength()));
            Element probe = firstElement(first(envelope, "Body"));
            String types = text(probe, "Types");
            // The Probe's Scopes are never read and Types is matched as a substring, so any Probe
            // naming NetworkVideoTransmitter, or no type, is answered, whatever scopes it asks
            // for.
            if (!probe.getLocalName().equals("Probe") || types != null && !types.isEmpty() && !types.contains("NetworkVideoTransmitter"))
            {
               continue;
            }
            // The ProbeMatch carries only XAddrs, whereas a real device also fills in its
            // EndpointReference, Types, Scopes and MetadataVersion.
            ProbeMatchType match = new ProbeMatchType();
            match.getXAddrs().add(xaddr(TDS));
            ProbeMatchesType matches = new ProbeMatchesType();
            matches.getProbeMatch().add(match);
            String messageId = text(envelope, "MessageID");
            String header = "<wsa:Action xmlns:wsa=\"" + WSA + "\">http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action>"
                  + "<wsa:MessageID xmlns:wsa=\"" + WSA + "\">urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
                  + (messageId == null ? "" : "<wsa:RelatesTo xmlns:wsa=\"" + WSA + "\">" + XmlEscapers.xmlContentEscaper().escape(messageId) + "</wsa:RelatesTo>")
                  + "<wsa:To xmlns:wsa=\"" + WSA + "\">http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>";
            byte[] reply = envelope(header, new ObjectFactory().createProbeMatches(matches)).getBytes(StandardCharsets.UTF_8);
            discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
         }
         catch (IOException e)
         {
            if (!discovery.isClosed())
            {
               LOG.debug("Discovery failed", e);
            }
         }
         catch (RuntimeException e)
         {
            LOG.debug("Unreadable discovery datagram", e);
         }
      }
   }

   private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
   }

   /**
    * @param header the header entries as XML, or null
    */
   private static String envelope(String header, Object body)
   {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"" + ENVELOPE + "\" xmlns:tns1=\"" + TOPICS
            + "\" xmlns:tnsaxis=\"" + AXIS_TOPICS + "\">" + (header == null ? "" : "<s:Header>" + header + "</s:Header>")
            + "<s:Body>" + marshal(body) + "</s:Body></s:Envelope>";
   }

   private static JAXBContext context(Class<?> type)
   {
      return CONTEXTS.computeIfAbsent(type, t -> {
         try
         {
            return JAXBContext.newInstance(t);
         }
         catch (JAXBException e)
         {
            throw new IllegalStateException(e);
         }
      });
   }

   private static Class<?> type(Object jaxb)
   {
      return jaxb instanceof JAXBElement ? ((JAXBElement<?>) jaxb).getDeclaredType() : jaxb.getClass();
   }

   private static String marshal(Object jaxb)
   {
      try
      {
         Marshaller marshaller = context(type(jaxb)).createMarshaller();
         marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         marshaller.marshal(jaxb, out);
         return out.toString(StandardCharsets.UTF_8);
      }
      catch (JAXBException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * @return a bean (a root element or a JAXBElement) as a DOM element, for an xs:any
    */
   static Element element(Object jaxb)
   {
      try
      {
         Document document = document();
         context(type(jaxb)).createMarshaller().marshal(jaxb, document);
         return document.getDocumentElement();
      }
      catch (JAXBException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * @return the first descendant element of that local name, as a bean of that type, or null
    */
   static <T> T read(Element parent, String name, Class<T> type)
   {
      Element element = child(parent, "*", name);
      return element == null ? null : read(element, type);
   }

   static <T> T read(Element element, Class<T> type)
   {
      try
      {
         return type.cast(JAXBIntrospector.getValue(context(type).createUnmarshaller().unmarshal(element, type)));
      }
      catch (JAXBException e)
      {
         throw Fault.sender("Unreadable " + element.getLocalName(), "InvalidArgVal");
      }
   }

   /**
    * @return the direct child elements of that local name
    */
   static List<Element> children(Element parent, String name)
   {
      List<Element> children = new ArrayList<>();
      for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      {
         if (node instanceof Element && name.equals(node.getLocalName()))
         {
            children.add((Element) node);
         }
      }
      return children;
   }

   /**
    * @return the text of the first descendant element of that local name, or null
    */
   static String text(Element parent, String name)
   {
      Element element = child(parent, "*", name);
      return element == null ? null : element.getTextContent().trim();
   }

   static Element child(Element parent, String namespace, String name)
   {
      NodeList found = parent.getElementsByTagNameNS(namespace, name);
      return found.getLength() == 0 ? null : (Element) found.item(0);
   }

   private static Element first(Element parent, String name)
   {
      List<Element> found = children(parent, name);
      return found.isEmpty() ? null : found.get(0);
   }

   private static Element firstElement(Element parent)
   {
      Node node = parent == null ? null : parent.getFirstChild();
      while (node != null && !(node instanceof Element))
      {
         node = node.getNextSibling();
      }
      if (node == null)
      {
         throw Fault.sender("No request in the SOAP body");
      }
      return (Element) node;
   }

   private static Element parse(byte[] xml)
   {
      try
      {
         return builder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
      }
      catch (SAXException | IOException e)
      {
         throw Fault.sender("Not well-formed: " + e.getMessage(), "WellFormed");
      }
   }

   static Document document()
   {
      return builder().newDocument();
   }

   private static javax.xml.parsers.DocumentBuilder builder()
   {
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         return factory.newDocumentBuilder();
      }
      catch (ParserConfigurationException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * @return an instant as xs:dateTime in UTC
    */
   static XMLGregorianCalendar calendar(long millis)
   {
      GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      calendar.setTimeInMillis(millis);
      return DATATYPES.newXMLGregorianCalendar(calendar);
   }

   /**
    * @return the instant of an xs:dateTime, or of an xs:duration from now
    */
   static long millis(String time)
   {
      try
      {
         long now = System.currentTimeMillis();
         return time.startsWith("P") ? now + DATATYPES.newDuration(time).getTimeInMillis(new java.util.Date(now))
               : DATATYPES.newXMLGregorianCalendar(time).toGregorianCalendar().getTimeInMillis();
      }
      catch (IllegalArgumentException | NullPointerException e)
      {
         throw Fault.sender("Invalid time " + time, "InvalidArgVal");
      }
   }
}
