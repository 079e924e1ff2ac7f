/*
 * Shared fixtures for the ONVIF driver tests. One part starts running components: an OnvifDevice
 * on a loopback address, the factory activated on a host environment, and a driver initialised
 * from it, all bundled by JobTest for classes that share them. The other part builds objects from
 * SOAP body XML. parse wraps a body in an envelope that declares the prefixes the fragments use,
 * profile and encoder write media XML, and cameras builds OnvifCameraDevice instances whose device
 * and media calls go to ScriptedService. ScriptedService answers each operation from stored XML
 * and records every request.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.driver.util.ws.WsEndpointReference;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.soap.Soap12Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.NamespaceContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.TestInstance;
import org.onvif.ver10.media.wsdl.GetProfilesResponse;
import org.onvif.ver10.schema.Profile;

import stubs.device.onvif.OnvifDevice;
import stubs.host.HostEnvironment;

/**
 * What the ONVIF tests share: device answers written as the XML of a SOAP body and read by the SOAP
 * engine, a media service that answers from such XML, and cameras built on it.
 */
public final class OnvifTestSupport {

    /**
     * The address the XML-built objects are placed at: context() gives it to the driver context,
     * and the scripted services and capability answers use it in their URLs.
     */
    public static final String DEVICE_IP = "127.0.0.61";

    /**
     * The prefixes any fragment in these tests may use. parse declares them on the envelope, so a
     * fragment using a prefix not listed here is not well-formed XML and fails to parse.
     */
    private static final String NAMESPACES = "xmlns:s='http://www.w3.org/2003/05/soap-envelope'"
            + " xmlns:tt='http://www.onvif.org/ver10/schema'"
            + " xmlns:tds='http://www.onvif.org/ver10/device/wsdl'"
            + " xmlns:trt='http://www.onvif.org/ver10/media/wsdl'"
            + " xmlns:tev='http://www.onvif.org/ver10/events/wsdl'"
            + " xmlns:wsnt='http://docs.oasis-open.org/wsn/b-2'"
            + " xmlns:wstop='http://docs.oasis-open.org/wsn/t-1'"
            + " xmlns:tns1='http://www.onvif.org/ver10/topics'"
            + " xmlns:wsa='http://www.w3.org/2005/08/addressing'";

    /**
     * The administrator the device stand-ins of the job tests have.
     */
    public static final Optional<Credentials> ADMIN = Optional.of(new Credentials("admin", "secret"));

    private OnvifTestSupport() {
    }

    /**
     * The ONVIF device stand-in on that address with the administrator {@link #ADMIN}, started.
     */
    public static OnvifDevice device(String ip, String manufacturer) throws Exception {
        OnvifDevice device = new OnvifDevice(InetAddress.getByName(ip));
        // These match ADMIN, so drivers made with ADMIN authenticate and drivers made with any
        // other credentials do not.
        device.setCredentials("admin", "secret");
        // The manufacturer name selects vendor-specific behaviour in the driver, such as the
        // eventing strategy that OnvifEventJobsTest relies on.
        device.setManufacturer(manufacturer);
        device.start();
        return device;
    }

    /**
     * The factory as the host activates it: the environment bound, then started with its
     * configuration (the bundled vendors; conformance mode, where the driver gives its profiles
     * audio encoders, as asked).
     */
    public static OnvifDriverFactory factory(DriverEnvironment env, boolean conformanceMode) {
        OnvifDriverFactory factory = new OnvifDriverFactory();
        factory.setDriverEnvironment(env);
        // The vendor configuration is the one embedded in the factory, not one read from a
        // configuration directory as OnvifDriverFactoryTest does.
        factory.start(OnvifDriverConfig.builder().vendorConfig(OnvifDriverFactory.getEmbeddedVendorConfig())
                .profileSConformanceMode(conformanceMode).build());
        return factory;
    }

    /**
     * A driver for the device at that address, initialised as the host does it.
     */
    public static DeviceDriver driver(OnvifDriverFactory factory, String ip, Optional<Credentials> credentials)
            throws Exception {
        DeviceDriver driver = factory.getDeviceDriver(InetAddress.getByName(ip), credentials);
        // Authentication happens here: with wrong credentials this call throws
        // UnAuthorizedException, as OnvifMediaJobsTest checks.
        driver.init();
        return driver;
    }

    /**
     * A job test's setup: the device stand-in, the factory activated as the host does and the
     * initialised driver, closed after the test class.
     */
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    public abstract static class JobTest {
        protected final HostEnvironment env = new HostEnvironment(InetAddress.getLoopbackAddress());
        protected OnvifDevice device;
        protected OnvifDriverFactory factory;
        protected DeviceDriver driver;

        protected void start(String ip, String manufacturer, boolean conformanceMode) throws Exception {
            device = device(ip, manufacturer);
            factory = factory(env, conformanceMode);
            driver = driver(factory, ip, ADMIN);
        }

        @AfterAll
        void stop() {
            // Torn down in reverse order: the driver before the factory that made it, the
            // environment after the factory, and the device last.
            driver.close();
            factory.stop();
            env.close();
            device.close();
        }
    }

    /**
     * Reads a SOAP body as the SOAP engine reads a device's answer.
     */
    public static <T> T parse(Class<T> type, String bodyXml) {
        // Puts the body inside an envelope that declares NAMESPACES, so fragments can use those
        // prefixes without declaring them.
        String envelope = "<s:Envelope " + NAMESPACES + "><s:Body>" + bodyXml + "</s:Body></s:Envelope>";
        // This request is never sent; it only serves to parse the envelope into the requested
        // type.
        return Soap12Request.createRequest(new Object())
                .parseResponseStream(type, new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A profile of one video source with an encoder configuration.
     */
    public static String profile(String token, String name, String sourceToken, String encoderToken,
            String encoding, int width, int height, int fps) {
        // The source configuration's bounds are always 1920x1080, whatever width and height the
        // encoder is given. Its token is vsc- followed by the source token.
        return "<trt:Profiles token='" + token + "'><tt:Name>" + name + "</tt:Name>"
                + "<tt:VideoSourceConfiguration token='vsc-" + sourceToken + "'><tt:Name>src</tt:Name>"
                + "<tt:SourceToken>" + sourceToken + "</tt:SourceToken>"
                + "<tt:Bounds x='0' y='0' width='1920' height='1080'/></tt:VideoSourceConfiguration>"
                + encoder("tt:VideoEncoderConfiguration", encoderToken, encoding, width, height, fps)
                + "</trt:Profiles>";
    }

    public static String encoder(String element, String token, String encoding, int width, int height, int fps) {
        // The rate control always carries an encoding interval of 1 and a bitrate limit of 4000.
        // OnvifStreamSettingsUtilTest changes the interval by replacing that exact text.
        return "<" + element + " token='" + token + "'><tt:Name>" + token + "</tt:Name><tt:Encoding>" + encoding
                + "</tt:Encoding><tt:Resolution><tt:Width>" + width + "</tt:Width><tt:Height>" + height
                + "</tt:Height></tt:Resolution><tt:RateControl><tt:FrameRateLimit>" + fps
                + "</tt:FrameRateLimit><tt:EncodingInterval>1</tt:EncodingInterval><tt:BitrateLimit>4000"
                + "</tt:BitrateLimit></tt:RateControl></" + element + ">";
    }

    public static List<Profile> profiles(String... profiles) {
        // The fragments are concatenated inside one GetProfilesResponse, so the returned list
        // keeps their order.
        return parse(GetProfilesResponse.class,
                "<trt:GetProfilesResponse>" + String.join("", profiles) + "</trt:GetProfilesResponse>").getProfiles();
    }

    public static IndexedVideoSource source(String token, int index) {
        IndexedVideoSource source = new IndexedVideoSource(index);
        source.setToken(token);
        return source;
    }

    public static DeviceInformation deviceInfo(String vendor) {
        // The id, model, serial and firmware are fixed; only the vendor varies between calls.
        return DeviceInformation.builder().withId("dev-1").withVendor(vendor).withModelNumber("M1")
                .withSerialNumber("S1").withFirmwareVersion("1.0").build();
    }

    /**
     * A driver context as OnvifDeviceDriver leaves it: the device's address, the host's environment
     * and the configuration.
     */
    public static DriverContext context(DeviceInformation info, DriverEnvironment env) throws Exception {
        // The context is made with no credentials.
        DriverContext context = new DriverContext(InetAddress.getByName(DEVICE_IP), Optional.empty(), info, null, env);
        // The configuration property holds a configuration built entirely from defaults.
        context.setProperty(Constants.CONFIG_PROP, new OnvifDriverConfiguration(OnvifDriverConfig.builder().build()));
        return context;
    }

    /**
     * One camera per video source token, each with one H.264 profile (token "p-" + source token)
     * that the media service streams.
     */
    public static ImmutableList<OnvifCameraDevice> cameras(DriverContext context, String... sourceTokens) throws Exception {
        // The device service answers only GetCapabilities, reporting media at DEVICE_IP with RTP
        // multicast off.
        ScriptedService device = new ScriptedService().answer("GetCapabilities", "<tds:GetCapabilitiesResponse>"
                + "<tds:Capabilities><tt:Media><tt:XAddr>http://" + DEVICE_IP + "/onvif/media_service</tt:XAddr>"
                + "<tt:StreamingCapabilities><tt:RTPMulticast>false</tt:RTPMulticast></tt:StreamingCapabilities>"
                + "</tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>");
        // The media service answers only GetStreamUri, returning one RTSP URI for every profile.
        // It is shared by all cameras built here, and any other media request to it throws.
        ScriptedService media = new ScriptedService().answer("GetStreamUri", "<trt:GetStreamUriResponse><trt:MediaUri>"
                + "<tt:Uri>rtsp://" + DEVICE_IP + "/stream</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse>");
        // Capabilities are read through the scripted device service, so this sends it a
        // GetCapabilities request, which it answers and records.
        OnvifCapabilities capabilities = OnvifCapabilities.getCapabilities(device);
        List<String> xml = new ArrayList<>();
        for (String token : sourceTokens) {
            // Each source token t gets profile p-t with encoder enc-t, H.264 1920x1080 at 30 fps;
            // for tokens A and B this gives p-A with enc-A and p-B with enc-B.
            xml.add(profile("p-" + token, "main", token, "enc-" + token, "H264", 1920, 1080, 30));
        }
        // All profiles are parsed once, and every camera receives the whole list.
        List<Profile> profiles = profiles(xml.toArray(new String[0]));
        ImmutableList.Builder<OnvifCameraDevice> cameras = ImmutableList.builder();
        for (int i = 0; i < sourceTokens.length; i++) {
            // Camera i gets the source with token i and index i, its own time offset starting at
            // zero, unicast transport, and profile creation switched off.
            cameras.add(OnvifCameraDevice.builder()
                    .withContext(context)
                    .withIndexedSource(source(sourceTokens[i], i))
                    .withDeviceInfo(context.getDeviceInfo())
                    .withCanCreateProfiles(false)
                    .withCapabilities(capabilities)
                    .withProfiles(profiles)
                    .withDeviceTimeOffset(new AtomicInteger())
                    .withOnvifMediaService(media)
                    .withTransportPreference(TransportPreference.UNICAST)
                    .build());
        }
        return cameras.build();
    }

    /**
     * An ONVIF service that answers each operation (the last part of its SOAP action) from the XML
     * of a response body, read anew for every request, and keeps each request ("operation envelope",
     * or "operation address envelope" for one sent to an endpoint reference). An operation without
     * an answer fails as a device would.
     */
    public static class ScriptedService extends OnvifService {

        /**
         * Each request is appended as the operation, a space, then the address and a space when
         * there is one, then the envelope. A copy-on-write list allows reading it while requests
         * are still being added.
         */
        public final List<String> sent = new CopyOnWriteArrayList<>();

        /**
         * Holds one answer per operation; a later answer for the same operation replaces the
         * earlier one.
         */
        private final Map<String, String> answers = new ConcurrentHashMap<>();

        public ScriptedService() {
            // The service URL is fixed to the media service at DEVICE_IP, with a fresh time
            // offset. The three execute overloads below answer locally from the stored XML.
            super(null, URI.create("http://" + DEVICE_IP + "/onvif/media_service"), Optional.empty(), new AtomicInteger());
        }

        public ScriptedService answer(String operation, String bodyXml) {
            answers.put(operation, bodyXml);
            // Returns this so that answers can be chained after the constructor.
            return this;
        }

        /**
         * The envelopes of the requests sent with this operation.
         */
        public List<String> sent(String operation) {
            List<String> envelopes = new ArrayList<>();
            for (String envelope : sent) {
                // The trailing space stops one operation name from matching another that it is a
                // prefix of: GetProfile does not match a GetProfiles entry.
                if (envelope.startsWith(operation + " ")) {
                    envelopes.add(envelope);
                }
            }
            return envelopes;
        }

        @Override
        public <T> T execute(Object body, String soapAction, Class<T> responseClass) {
            // With no address part, the recorded entry reads operation, space, envelope.
            return answer(body, soapAction, "", responseClass);
        }

        @Override
        public <T> T execute(Object body, String soapAction, Class<T> responseClass, int connectTimeoutMillis,
                int readTimeOutMillis) {
            // The timeouts are ignored.
            return answer(body, soapAction, "", responseClass);
        }

        @Override
        public <T> T execute(Object body, String soapAction, WsEndpointReference target, Class<T> responseClass,
                int timeoutMillis, Map<Object, NamespaceContext> nsContextOut) {
            // The endpoint's address, trimmed, is recorded between the operation and the envelope,
            // each followed by a space.
            return answer(body, soapAction, target.getAddress().getUri().trim() + " ", responseClass);
        }

        protected <T> T answer(Object body, String soapAction, String address, Class<T> responseClass) {
            // The operation is the part of the SOAP action after its last slash: an action ending
            // in /media/wsdl/GetStreamUri gives GetStreamUri, and an action without a slash is
            // used whole.
            String operation = soapAction.substring(soapAction.lastIndexOf('/') + 1);
            ByteArrayOutputStream envelope = new ByteArrayOutputStream();
            // The body is serialised as a SOAP 1.2 envelope, so tests can inspect what the driver
            // would send.
            Soap12Request.createRequest(body).toStream(envelope);
            // Recorded before the answer is looked up, so a request that has no answer is still
            // kept.
            sent.add(operation + " " + address + envelope.toString(StandardCharsets.UTF_8));
            String answer = answers.get(operation);
            if (answer == null) {
                // An operation with no stored answer fails with IllegalStateException, which
                // reaches the driver as a failed call.
                throw new IllegalStateException("The device does not answer " + operation);
            }
            // The answer is parsed on every call, so each caller gets its own response object, and
            // changing one does not affect later answers.
            return parse(responseClass, answer);
        }
    }
}
