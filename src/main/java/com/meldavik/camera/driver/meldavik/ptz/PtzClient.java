/*
 * Drives a network camera's pan, tilt, zoom, focus, iris, preset and pattern features by sending
 * SOAP requests to HTTP endpoints on the camera, each wrapped in a SoapService built once in the
 * constructor. The capability set passed in decides which endpoints are created, and most public
 * methods check it first, throwing UnsupportedOperationException when a capability is absent and
 * ServiceUnavailableException when the endpoint they need is null. Presets and patterns are camera
 * scripts: they are read by querying every script and filtering on its name, and are run, ended or
 * deleted by script name. Velocity commands go either as one UDP datagram holding a hand-built
 * SOAP request or through the TCP SOAP client, chosen on each call from shared flags. Current
 * velocity and position are read through memoizing suppliers, which the write methods invalidate.
 */
package com.meldavik.camera.driver.meldavik.ptz;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;
import com.meldavik.camera.driver.api.exception.PresetIndexConflictException;
import com.meldavik.camera.driver.meldavik.MeldavikDriverConfig;
import com.meldavik.camera.driver.meldavik.MeldavikDriverException;
import com.meldavik.camera.driver.meldavik.MeldavikPtzPattern;
import com.meldavik.camera.driver.meldavik.MeldavikPtzPreset;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.schemas.service.lenscontrol._1.Focus;
import com.meldavik.schemas.service.lenscontrol._1.FocusResponse;
import com.meldavik.schemas.service.lenscontrol._1.GetMag;
import com.meldavik.schemas.service.lenscontrol._1.GetMagResponse;
import com.meldavik.schemas.service.lenscontrol._1.GetMaxMag;
import com.meldavik.schemas.service.lenscontrol._1.GetMaxMagResponse;
import com.meldavik.schemas.service.lenscontrol._1.Iris;
import com.meldavik.schemas.service.lenscontrol._1.IrisResponse;
import com.meldavik.schemas.service.lenscontrol._1.SetMag;
import com.meldavik.schemas.service.lenscontrol._1.SetMagResponse;
import com.meldavik.schemas.service.lenscontrol._1.Zoom;
import com.meldavik.schemas.service.lenscontrol._1.ZoomResponse;
import com.meldavik.schemas.service.positioningcontrol._1.GetPosition;
import com.meldavik.schemas.service.positioningcontrol._1.GetPositionLimits;
import com.meldavik.schemas.service.positioningcontrol._1.GetPositionLimitsResponse;
import com.meldavik.schemas.service.positioningcontrol._1.GetPositionResponse;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocity;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityLimits;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityLimitsResponse;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityResponse;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityURL;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityURLResponse;
import com.meldavik.schemas.service.positioningcontrol._1.SetPosition;
import com.meldavik.schemas.service.positioningcontrol._1.SetPositionResponse;
import com.meldavik.schemas.service.positioningcontrol._1.SetVelocity;
import com.meldavik.schemas.service.positioningcontrol._1.SetVelocityResponse;
import com.meldavik.schemas.service.positioningcontrol._1.Velocity;
import com.meldavik.schemas.service.positioningcontrol._1.ViewObject;
import com.meldavik.schemas.service.positioningcontrol._1.ViewObjectResponse;
import com.meldavik.schemas.service.positioningcontrol._1.Xyz;
import com.meldavik.schemas.service.presetcontrol._2.GetPresetNames;
import com.meldavik.schemas.service.presetcontrol._2.GetPresetNamesResponse;
import com.meldavik.schemas.service.presetcontrol._2.Name;
import com.meldavik.schemas.service.presetcontrol._2.NameList;
import com.meldavik.schemas.service.presetcontrol._2.SetPreset;
import com.meldavik.schemas.service.presetcontrol._2.SetPreset2;
import com.meldavik.schemas.service.presetcontrol._2.SetPresetResponse;
import com.meldavik.schemas.service.scriptcontrol._1.DeleteScript;
import com.meldavik.schemas.service.scriptcontrol._1.DeleteScriptResponse;
import com.meldavik.schemas.service.scriptcontrol._1.EndScript;
import com.meldavik.schemas.service.scriptcontrol._1.EndScriptResponse;
import com.meldavik.schemas.service.scriptcontrol._1.ExecuteScript;
import com.meldavik.schemas.service.scriptcontrol._1.ExecuteScriptResponse;
import com.meldavik.schemas.service.scriptcontrol._1.HaltScript;
import com.meldavik.schemas.service.scriptcontrol._1.HaltScriptResponse;
import com.meldavik.schemas.service.scriptcontrol._1.QueryScripts;
import com.meldavik.schemas.service.scriptcontrol._1.QueryScriptsResponse;
import com.meldavik.schemas.service.scriptcontrol._1.Script;
import com.meldavik.schemas.service.scriptcontrol._1.ScriptList;
import com.meldavik.schemas.service.scriptcontrol._1.ScriptQuery;
import com.meldavik.schemas.service.scriptcontrol._1.Scripts;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.collections.Comparators;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one camera address. Call close when finished so the UDP socket is released;
 * after that, velocity commands take the SOAP path.
 */
public class PtzClient implements PTZController, FocusIrisController {
    private static final Logger LOG = LoggerFactory.getLogger(PtzClient.class);
    /**
     * Used with find(), so the first run of digits is taken wherever it appears and the PRESET
     * prefix is optional. For example, "Preset12" and "PRESET12" both give 12, while "Home" does
     * not match and leaves the preset without an index.
     */
    private static final Pattern PRESET_INDEX_PATTERN = Pattern.compile("(?:PRESET)?(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * A radius of zero is sent with every ViewObject request made by fieldOfViewPanTilt.
     */
    private static final int DEFAULT_VIEW_OBJECT_RADIUS_ZERO = 0;
    /**
     * Passed as the third value to TypeConverter.convertToCamera when building the ViewObject
     * target in fieldOfViewPanTilt.
     */
    private static final int DEFAULT_ZOOM_VALUE = 100;
    private static final int DEFAULT_PTZ_VALUE = 0;
    /**
     * Fallback for velocityPort, used when the camera's velocity URL carries no port or cannot be
     * fetched or parsed.
     */
    private static final int UDP_PTZ_PORT = 30001;
    /**
     * Path of the preset-naming service. Unlike the other services, it is not gated by any
     * capability.
     */
    private static final String PRESET_CONTROL_URL = "/control/PresetControl-2";

    private MeldavikDriverConfig meldavikDriverConfig;
    /**
     * Stays null when the config disables UDP or socket creation fails, and is set back to null by
     * close; setVelocity checks for null before it picks UDP.
     */
    private DatagramSocket udpSocket = null;
    /**
     * The default of 80 is overwritten by the constructor argument before any service URL is
     * built.
     */
    private int servicePort = 80;
    /**
     * Target port for UDP velocity datagrams; the constructor replaces it with the camera-reported
     * port when positioning control is supported.
     */
    private int velocityPort = UDP_PTZ_PORT;
    private String positioningControlPath;
    /**
     * Also written verbatim as the path in the request line of each UDP velocity datagram, so it
     * must be a plain absolute path.
     */
    private String positionControlUrl;
    private String lensControlUrl;
    private String scriptControlUrl;
    private final Set<Capabilities> driverCapabilities;
    /**
     * Filled only by getPTZPatterns (and so by getPattern). It stays empty until then, and
     * stopRunningPatterns halts only the names held here.
     */
    private List<PTZPattern> patternCache = Collections.emptyList();

    /**
     * Set once in the constructor. It is null when the camera has neither velocity capability, and
     * all-zero limits when fetching failed. setVelocity reads its pan and tilt maxima for the
     * response curve.
     */
    private PTZLimits velocityLimitsCache;
    private InetAddress ipAddress;
    private SoapService positioningControl;
    private SoapService lensControl;
    private SoapService scriptControl;
    /**
     * Once set, setVelocity skips UDP and fills any missing pan or tilt value from the camera's
     * current velocity, so the SOAP request carries both axes.
     */
    private boolean forceTcpSetVelocity = false;
    private Optional<Credentials> credentials;
    private Client jaxRsClient;
    private final Range<Integer> presetIndexRange;
    private final Set<Integer> builtInPresetIndexes;
    /**
     * Starts false, so UDP velocity is not used until updateMeldavikApiOpenAuth(true) is called.
     */
    private boolean isMeldavikApiOpenAuth;

    /**
     * Wraps getVelocityFromCamera with a 100 ms period and backs the velocity getters and the TCP
     * fill-in in setVelocity; setVelocity invalidates it after every command.
     */
    private MemoizingSupplier<Velocity> velocitySupplier = new MemoizingSupplier<>(this::getVelocityFromCamera, 100, TimeUnit.MILLISECONDS);
    /**
     * Wraps getXYPositionFromCamera with a one-second period for getPosition; setPosition and
     * fieldOfViewPanTilt invalidate it after moving the camera.
     */
    private MemoizingSupplier<Velocity> xyPositionSupplier = new MemoizingSupplier<>(this::getXYPositionFromCamera, 1, TimeUnit.SECONDS);
    /**
     * Used only by renamePreset to give a new preset its PRESET name on the camera's
     * PresetControl-2 service.
     */
    private SoapService presetControl;

    public PtzClient(final MeldavikDriverConfig meldavikDriverConfig,
                     final InetAddress ipAddress,
                     final int servicePort,
                     final Set<Capabilities> driverCapabilities,
                     final String positionControlUrl,
                     final String lensControlUrl,
                     final String scriptControlUrl,
                     final Optional<Credentials> credentials,
                     final Client jaxRsClient,
                     Range<Integer> presetIndexRange,
                     Set<Integer> builtInPresetIndexes) {

        this.meldavikDriverConfig = meldavikDriverConfig;
        this.driverCapabilities = driverCapabilities;
        this.ipAddress = ipAddress;
        this.positionControlUrl = positionControlUrl;
        this.lensControlUrl =lensControlUrl;
        this.scriptControlUrl = scriptControlUrl;
        this.servicePort = servicePort;
        this.credentials = credentials;
        this.jaxRsClient = jaxRsClient;

        // The services must exist before getVelocityLimits and fetchVelocityPortFromCamera run
        // below, because both send requests through positioningControl.
        positioningControl = createPositioningControl();
        lensControl = createLensControl();
        scriptControl = createScriptControl();
        presetControl = createPresetControl();

        // The socket is unbound and only sends; a failure here just leaves udpSocket null, which
        // makes setVelocity use the SOAP path.
        if (meldavikDriverConfig.isUseSetVelocityUdp()) {
            try {
                udpSocket = new DatagramSocket();
            } catch (java.net.SocketException ex) {
                LOG.info("Could not create UDP socket for Camera {}.  Will use TCP setVelocity", ipAddress);
            }
        }

        // getVelocityLimits throws UnsupportedOperationException when neither velocity capability
        // is present, so the cache then stays null.
        try {
            velocityLimitsCache = getVelocityLimits();
        } catch (UnsupportedOperationException ex) {
            LOG.debug("Not setting velocity limits since the camera does not support setting PTZ velocity");
        } catch (Exception ex) {
            LOG.warn("Unable to fetch velocity limit for camera: [{}].", ex);
            // Any other failure leaves zero limits, so the response curve in setVelocity receives
            // 0 as its maximum.
            velocityLimitsCache = PTZLimits.builder().panLimits(0, 0).tiltLimits(0, 0).zoomLimits(0, 0).build();
        }

        // Runs only after positioningControl is built. fetchVelocityPortFromCamera catches its own
        // failures, so construction goes on even if the camera does not answer.
        if (supportsPositioningControl()) {
            // get velocityPort from camera, fall back to hardcoded port
            velocityPort = fetchVelocityPortFromCamera();
        }

        // Both final fields are assigned last. The range is checked by createPreset and reported
        // by getPresetIndexRange, and the index set marks presets as built in when their names are
        // parsed.
        this.presetIndexRange = presetIndexRange;
        this.builtInPresetIndexes = builtInPresetIndexes;
    }

    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        // Returns an immutable snapshot, so callers cannot change the capability set this client
        // checks.
        return ImmutableSet.copyOf(driverCapabilities);
    }

    protected SoapService createPositioningControl() {
        SoapService positioningControlPort = null;
        if (supportsPositioningControl()) {
            try {
                URL endpointUrl = new URL("http", ipAddress.getHostAddress(), servicePort, positionControlUrl);
                positioningControlPort = new SoapService(jaxRsClient, endpointUrl.toURI(), credentials);
            } catch (MalformedURLException | URISyntaxException e) {
                positioningControlPort = null;
            }
        } else {
            positioningControlPort = null;
        }
        return positioningControlPort;
    }

    protected SoapService createLensControl() {
        SoapService lensControlPort = null;
        if (supportsLensControl()) {
            try {
                URL endpointUrl = new URL("http", ipAddress.getHostAddress(), servicePort, lensControlUrl);
                lensControlPort = new SoapService(jaxRsClient, endpointUrl.toURI(), credentials);
            } catch (MalformedURLException | URISyntaxException e) {
                lensControlPort = null;
            }
        } else {
            lensControlPort = null;
        }
        return lensControlPort;
    }

    protected SoapService createScriptControl() {
        SoapService scriptControlPort = null;
        if (supportsScriptControl()) {
            try {
                URL endpointUrl = new URL("http", ipAddress.getHostAddress(), servicePort, scriptControlUrl);
                scriptControlPort = new SoapService(jaxRsClient, endpointUrl.toURI(), credentials);
            } catch (MalformedURLException | URISyntaxException e) {
                scriptControlPort = null;
            }
        } else {
            scriptControlPort = null;
        }
        return scriptControlPort;
    }

    protected SoapService createPresetControl(){
        SoapService presetControlPort = null;

            // Unlike the other three services, this one is created whatever the capabilities are;
            // it is null only if the URL cannot be formed.
            try {
                URL endpointUrl = new URL("http", ipAddress.getHostAddress(), servicePort, PRESET_CONTROL_URL);
                presetControlPort = new SoapService(jaxRsClient, endpointUrl.toURI(), credentials);
            } catch (MalformedURLException | URISyntaxException e) {
                presetControlPort = null;
            }

        return presetControlPort;
    }

    /**
     * Attempts to get the UDP setVelocity port from the camera or a fallback port.
     * @return the velocity port
     */
    protected int fetchVelocityPortFromCamera() {
        try {
            final URI velocityUri = new URI(positioningControl.execute(new GetVelocityURL(),
                    GetVelocityURLResponse.class).getVelocityURL());
            if (velocityUri.getPort() == -1) {
                return UDP_PTZ_PORT;
            } else {
                return velocityUri.getPort();
            }
        } catch (Exception ex) {
            LOG.warn ("Unable to get data source's velocity URL. Exception: [{}].", ex);
        }
        return UDP_PTZ_PORT;
    }

    /**
     * zoomVelocity
     * -1: zoom out
     * 0: stop
     * 1: zoom in
     * */
    public void setVelocity(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {
        // At least one of the two velocity capabilities is required; each axis is then checked
        // separately further down.
        if ((!driverCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) && (!driverCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY))) {
            throw new UnsupportedOperationException();
        }

        LOG.debug("Debug: Setting panTiltVelocity {} {} {}", panVelocity, tiltVelocity, zoomVelocity);

        // Only pan and tilt are reshaped, each against the maximum of its own axis in
        // velocityLimitsCache; zoom is passed through unchanged.
        if (meldavikDriverConfig.isApplyResponseCurve()) {
            if (panVelocity.isPresent()) {
                panVelocity = Optional.of(NonLinearResponseCurve.applyNonLinearResponseCurve(panVelocity.get(), velocityLimitsCache.getPanLimits().getMax()));
            }
            if (tiltVelocity.isPresent()) {
                tiltVelocity = Optional.of(NonLinearResponseCurve.applyNonLinearResponseCurve(tiltVelocity.get(), velocityLimitsCache.getTiltLimits().getMax()));
            }
        }
        // UDP is taken only when all four hold: open auth has been reported through
        // updateMeldavikApiOpenAuth, TCP has not been forced, the config enables UDP, and the socket
        // exists. Otherwise the SOAP calls below are used, and a closed or never-created socket
        // always means TCP.
        if ((isMeldavikApiOpenAuth) && (!forceTcpSetVelocity) && (meldavikDriverConfig.isUseSetVelocityUdp()) && (udpSocket != null)) {
            setVelocitiesUdp(panVelocity, tiltVelocity, zoomVelocity);
        } else {
            // Pan and tilt go in a single SetVelocity request, sent only if one of them is present
            // and the capability allows it. An absent axis is left unset in the Xyz unless TCP is
            // forced.
            if (((panVelocity.isPresent()) || (tiltVelocity.isPresent())) && (driverCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY))) {
                Xyz xyz = new Xyz();
                // With TCP forced, a missing axis is filled from the camera's current velocity
                // through velocitySupplier, so sending only pan keeps the tilt speed the camera
                // reports instead of leaving y out.
                if ((!panVelocity.isPresent()) && (forceTcpSetVelocity)) {
                    panVelocity = Optional.of(velocitySupplier.get().getRotation().getX());
                }

                panVelocity.ifPresent(xyz::setX);
                if ((!tiltVelocity.isPresent()) && (forceTcpSetVelocity)) {
                    tiltVelocity = Optional.of(velocitySupplier.get().getRotation().getY());
                }

                tiltVelocity.ifPresent(xyz::setY);
                Velocity velocity = new Velocity();
                velocity.setRotation(xyz);
                SetVelocity sv = new SetVelocity();
                sv.setVelocity(velocity);
                positioningControl.execute(sv, SetVelocityResponse.class);
            }

            // On the SOAP path zoom goes to the lens service rather than into the Xyz, and only
            // -1, 0 or 1 are accepted there.
            if ((driverCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) && (zoomVelocity.isPresent())) {
                setZoomVelocityTcp(zoomVelocity.get());
            }
        }
        // Runs after both the UDP and SOAP paths, so the next velocity read asks the camera again.
        velocitySupplier.invalidate();
    }

    /**
     * Halts every pattern known from the last pattern query.
     */
    public void stopRunningPatterns() {
        // One HaltScript object is reused; its name is overwritten before each request, and the
        // requests are sent one after another.
        HaltScript halt = new HaltScript();
        Consumer<String> sendHalt = patternName -> {
            halt.setScriptName(patternName);
            scriptControl.execute(halt, HaltScriptResponse.class);
        };

        // Sends one halt per cached pattern in cache order; with an empty cache no request is
        // sent.
        patternCache.stream()
                .map(PTZPattern::getName)
                .forEach(sendHalt);
    }

    /**
     * zoomVelocity
     * -1: zoom out
     * 0: stop
     * 1: zoom in
     */
    private void setVelocitiesUdp(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {
        // Same guard as setVelocity, so the method also refuses to run when called by itself.
        if ((!driverCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) && (!driverCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY))) {
            throw new UnsupportedOperationException();
        }

        try {
            StringBuilder request = new StringBuilder();
            // The datagram carries a complete HTTP request (request line, headers, blank line,
            // then the SOAP body), written by hand instead of through SoapService.
            request.append(String.format("POST %s HTTP/1.1\r\n", positionControlUrl));
            request.append("Content-Type: text/xml; charset=utf-8\r\n");
            request.append("SOAPAction: \"urn:schemas-meldavik-com:service:PositioningControl:1#SetVelocity\"\r\n");
            request.append("\r\n");
            request.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            request.append("<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            request.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
            request.append("<u:SetVelocity xmlns:u=\"urn:schemas-meldavik-com:service:PositioningControl:1\">\n");
            request.append("<velocity>");
            request.append("<translation />");
            request.append("<rotation>");

            // Each element is added only when both its capability and its value are present, so an
            // absent axis is left out of the rotation block entirely.
            if (driverCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
                if (panVelocity.isPresent()) {
                    request.append(String.format("<x>%d</x>", panVelocity.get()));
                }

                if (tiltVelocity.isPresent()) {
                    request.append(String.format("<y>%d</y>", tiltVelocity.get()));
                }
            }

            if (driverCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
                if (zoomVelocity.isPresent()) {
                    // Here zoom is sent as the raw -1, 0 or 1 inside the rotation block, with no
                    // remapping or range check, whereas the SOAP path maps the value and routes it
                    // through lensControl.
                    request.append(String.format("<z>%d</z>", zoomVelocity.get()));
                }
            }

            request.append("</rotation>");
            request.append("</velocity>");
            request.append("</u:SetVelocity>\n");
            request.append("</s:Body>");
            request.append("</s:Envelope>\n");

            // The whole request goes as a single UTF-8 datagram. No reply is read, so a camera
            // that ignores it cannot be detected here.
            byte[] buf = request.toString().getBytes(StandardCharsets.UTF_8);
            DatagramPacket packet = new DatagramPacket(buf, buf.length, ipAddress, velocityPort);
            udpSocket.send(packet);
        } catch (java.io.IOException e) {
            LOG.warn("Error while sending UDP setVelocity request to camera {}", ipAddress);
            LOG.debug(e.getMessage(), e);
        }
    }

    /**
     * zoomVelocity
     * -1: Zoom out
     * 0: stop
     * 1: Zoom in
     */
    private void setZoomVelocityTcp(int zoomVelocity) {
        LOG.debug("Debug: Setting zoomVelocity");
        // The input is remapped before sending: -1 becomes 1, 0 stays 0, and 1 becomes 2.
        if (lensControl != null) {
            switch (zoomVelocity) {
                case -1:
                    zoomVelocity = 1;
                    break;
                case 0:
                    break;
                case 1:
                    zoomVelocity = 2;
                    break;
                default:
                    // Any other value, such as 2 or -5, throws before any request is sent.
                    throw new MeldavikDriverException("Invalid zoom velocity: " + zoomVelocity);
            }
            Zoom z = new Zoom();
            z.setInOut(zoomVelocity);
            lensControl.execute(z, ZoomResponse.class);
        } else {
            throw new ServiceUnavailableException("Lens Control not available");
        }
    }

    private com.meldavik.schemas.service.positioningcontrol._1.Velocity getXYPositionFromCamera() {
        // The camera's position response uses the same Velocity type as velocity readings, and its
        // rotation x and y are read as pan and tilt.
        return positioningControl.execute(new GetPosition(), GetPositionResponse.class).getPosition();
    }

    public PTZPosition getPosition() {
        if (driverCapabilities.contains(Capabilities.GET_POSITION)) {
            LOG.debug("Getting ptzPosition");
            PTZPosition position = new PTZPosition();
            Integer camZoomInteger = null;
            if (positioningControl != null) {
                // Read through xyPositionSupplier, so calls within its one-second period may share
                // one camera reading.
                com.meldavik.schemas.service.positioningcontrol._1.Velocity camVelocity = xyPositionSupplier.get();
    
                if (camVelocity !=null) {
                    com.meldavik.schemas.service.positioningcontrol._1.Xyz camXyz = camVelocity.getRotation();
                    position.setX(Optional.of(camXyz.getX()));
                    position.setY(Optional.of(camXyz.getY()));
                } else {
                    // A null reading is reported as position 0, 0 instead of empty values.
                    position.setX(Optional.of(0));
                    position.setY(Optional.of(0));
                }
            } else {
                throw new ServiceUnavailableException("Positioning Control not available");
            }

            // Zoom is read as magnification and cast to int, which truncates any fraction; without
            // GET_ZOOM_VELOCITY, z is left empty.
            if (driverCapabilities.contains(Capabilities.GET_ZOOM_VELOCITY)) {
                camZoomInteger = (int) lensControl.execute(new GetMag(), GetMagResponse.class).getMagnification();
                position.setZ(Optional.of(camZoomInteger));
            } else {
                position.setZ(Optional.empty());
            }

            return position;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public void setPosition(PTZPosition position) {
        if (driverCapabilities.contains(Capabilities.SET_POSITION)) {
            if (positioningControl != null) {
                // Pan and tilt are sent together only when at least one is present; a position
                // holding only z skips the positioning request.
                if (position.getX().isPresent() || position.getY().isPresent()) {
                    com.meldavik.schemas.service.positioningcontrol._1.Velocity camPosition = TypeConverter.convertPTZPositionToCameraVelocity(position);
                    SetPosition sp = new SetPosition();
                    sp.setPosition(camPosition);
                    positioningControl.execute(sp, SetPositionResponse.class);
                    // Invalidated so the next getPosition asks the camera again.
                    xyPositionSupplier.invalidate();
                }
                // Zoom goes through setZoom, which throws UnsupportedOperationException without
                // SET_ZOOM_VELOCITY, even after pan and tilt have already been sent.
                if (position.getZ().isPresent()) {
                    setZoom(position.getZ().get());
                }
            } else {
                throw new ServiceUnavailableException("Positioning Control not available");
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private void setZoom(int magnification) {
        // Zoom position requires the same capability as zoom velocity, and the magnification value
        // is sent unchanged.
        if (driverCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
            LOG.debug("Setting zoomPosition");
            if (lensControl != null) {
                SetMag sm = new SetMag();
                sm.setMagnification(magnification);
                lensControl.execute(sm, SetMagResponse.class);
            } else {
                throw new ServiceUnavailableException("Positioning Control not available");
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public PTZLimits getPositionLimits() {
        if (driverCapabilities.contains(Capabilities.SET_POSITION)) {
            // Defaults: pan and tilt 0, 0 and zoom 100, 100. They are returned as they are when
            // the camera sends no limits.
            PTZLimits posLimits = PTZLimits.builder().panLimits(0, 0).tiltLimits(0, 0).zoomLimits(100, 100).build();
            if (positioningControl != null) {
                try {
                    com.meldavik.schemas.service.positioningcontrol._1.AxisLimits camAxisLimits =
                            positioningControl.execute(new GetPositionLimits(), GetPositionLimitsResponse.class).getPositionLimits();
                    if (camAxisLimits != null) {
                        posLimits = TypeConverter.convertToDataType(camAxisLimits);
                    }
                } catch (UndeclaredThrowableException e) {
                    LOG.info("Camera {} timed out while fetching position limits {}", ipAddress, e);
                    return posLimits;
                }
            }
            if (lensControl != null) {
                // The maximum magnification is cast to int and passed as the first zoom value with
                // 100 as the second. For example, a camera reporting 3000 gives zoomLimits(3000,
                // 100).
                int maxMag = (int) lensControl.execute(new GetMaxMag(), GetMaxMagResponse.class).getMagnification();
                posLimits = PTZLimits.builder().copy(posLimits).zoomLimits(maxMag, 100).build();
            }
            return posLimits;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private com.meldavik.schemas.service.positioningcontrol._1.Velocity getVelocityFromCamera() {
        return positioningControl.execute(new GetVelocity(), GetVelocityResponse.class).getVelocity();
    }

    public int getPanVelocity() {
        if (driverCapabilities.contains(Capabilities.GET_PAN_VELOCITY)) {
            int panVelocity = 0;
            if (positioningControl != null) {
                // Read through velocitySupplier, so calls within 100 ms may share one reading; a
                // null reading gives 0.
                com.meldavik.schemas.service.positioningcontrol._1.Velocity camVelocity = (com.meldavik.schemas.service.positioningcontrol._1.Velocity) velocitySupplier.get();
    
                if (camVelocity !=null) {
                    com.meldavik.schemas.service.positioningcontrol._1.Xyz camXyz = camVelocity.getRotation();
                    panVelocity =  camXyz.getX();
                }
            } else {
                throw new ServiceUnavailableException("Positioning Control not available");
            } return panVelocity;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public int getTiltVelocity() {
        if (driverCapabilities.contains(Capabilities.GET_TILT_VELOCITY)) {
            int tiltVelocity = 0;
            if (positioningControl != null) {
                // Same path as getPanVelocity, using the y component.
                com.meldavik.schemas.service.positioningcontrol._1.Velocity camVelocity = (com.meldavik.schemas.service.positioningcontrol._1.Velocity) velocitySupplier.get();
    
                if (camVelocity !=null) {
                    Xyz camXyz = camVelocity.getRotation();
                    tiltVelocity = camXyz.getY();
                }
            } else {
                throw new ServiceUnavailableException("Positioning Control not available");
            } return tiltVelocity;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public int getZoomVelocity() {
        if (driverCapabilities.contains(Capabilities.GET_ZOOM_VELOCITY)) {
            int zoomVelocity = 0;
            // When positioningControl is null this method returns 0 instead of throwing as the pan
            // and tilt getters do.
            if (positioningControl != null) {
                com.meldavik.schemas.service.positioningcontrol._1.Velocity camVelocity = (com.meldavik.schemas.service.positioningcontrol._1.Velocity) velocitySupplier.get();
    
                if (camVelocity != null) {
                    com.meldavik.schemas.service.positioningcontrol._1.Xyz camXyz = camVelocity.getRotation();
                    // The z component is checked for null, so a rotation block without z gives 0.
                    if ((camXyz != null) && (camXyz.getZ() != null)) {
                        zoomVelocity = camXyz.getZ();
                    }
                }
            } return zoomVelocity;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public PTZLimits getVelocityLimits() {
        if ((!driverCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) && (!driverCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY))) {
            throw new UnsupportedOperationException();
        }
        // Starting value, kept for pan and tilt when the camera lacks SET_PAN_TILT_VELOCITY or the
        // request times out.
        PTZLimits velocityLimits = PTZLimits.builder().panLimits(0, 0).tiltLimits(0, 0).zoomLimits(0, 0).build();

        // Whatever the camera reports, the zoom limits are then replaced by the fixed pair 1, -1,
        // which matches the -1/0/1 zoom commands setVelocity accepts.
        if (driverCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
            try {
                com.meldavik.schemas.service.positioningcontrol._1.VelocityLimits camVelocityLimits =
                        positioningControl.execute(new GetVelocityLimits(), GetVelocityLimitsResponse.class).getVelocityLimits();
                velocityLimits = TypeConverter.convertToDataType(camVelocityLimits);
            } catch (UndeclaredThrowableException ex) {
                LOG.info("Could not get velocity limits from camera {}", ipAddress, ex);
            }
        } return PTZLimits.builder().copy(velocityLimits).zoomLimits(1, -1).build();
    }

    public void fieldOfViewPanTilt(int x, int y) {
        if (driverCapabilities.contains(Capabilities.RELATIVE_PAN_TILT)) {
            if (positioningControl != null) {
                // The x and y offsets are converted together with DEFAULT_ZOOM_VALUE into a target
                // position for ViewObject.
                com.meldavik.schemas.service.positioningcontrol._1.Velocity camPosition = TypeConverter.convertToCamera(x, y, DEFAULT_ZOOM_VALUE);
                try {
                    ViewObject vo = new ViewObject();
                    vo.setPosition(camPosition);
                    vo.setRadius(DEFAULT_VIEW_OBJECT_RADIUS_ZERO);
                    positioningControl.execute(vo, ViewObjectResponse.class);
                    xyPositionSupplier.invalidate();
                } catch (UndeclaredThrowableException ex) {
                    LOG.info("Camera {} timed out when settings field of view Pan Tilt {}", ipAddress, ex);
                }
            } else {
                throw new ServiceUnavailableException("Positioning Control not available");
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public ImmutableList<PTZPattern> getPTZPatterns() {
        if (driverCapabilities.contains(Capabilities.GET_PTZ_PATTERNS)) {
            LOG.debug("Getting PTZ Patterns");
            // Every call queries the camera and replaces patternCache, which is what
            // stopRunningPatterns later walks.
            final List<PTZPattern> patterns = getPatternsFromCamera();
            patternCache = patterns;
            return ImmutableList.copyOf(patterns);
        } else {
            throw new UnsupportedOperationException();
        }


    }

    private PTZPattern translateNameAndDescriptionToPtzPattern(String name, String description) {
        // Each pattern holds a reference to this client.
        return MeldavikPtzPattern.builder()
                .name(name)
                .description(description)
                .ptzClient(this)
                .build();
    }

    @Override
    public Optional<PTZPattern> getPattern(String patternName) {
        // Each lookup goes through getPTZPatterns, so it queries the camera, refreshes
        // patternCache and needs GET_PTZ_PATTERNS. Matching is exact and case-sensitive.
        for (PTZPattern ptzPattern : getPTZPatterns()) {
            if (ptzPattern.getName().equals(patternName)) {
                return Optional.of(ptzPattern);
            }
        } return Optional.empty();
    }

    private List<PTZPattern> getPatternsFromCamera() {
        LOG.debug("Getting PTZ Patterns from camera");
        List<PTZPattern> patternList = new ArrayList<>();
        if (scriptControl != null) {
            ScriptQuery scriptQuery = new ScriptQuery();
            QueryScripts qs = new QueryScripts();
            qs.setScriptQuery(scriptQuery);
            ScriptList scriptList = scriptControl.execute(qs, QueryScriptsResponse.class).getScriptList();
            Scripts scripts = scriptList.getScripts();
            for (Script script : scripts.getScript()) {
                // A script counts as a pattern when its name contains "pattern" in any case; for
                // example "Pattern 1" is kept and "Tour" is skipped. Name and description are
                // trimmed before use.
                if (script.getName().toLowerCase().contains("pattern")) {
                    patternList.add(
                            translateNameAndDescriptionToPtzPattern(
                                    script.getName().trim(),
                                    script.getDescription().trim()
                            )
                    );
                }
            }
            // Patterns are sorted by description, not by name.
            patternList.sort(Comparators.forField(PTZPattern::getDescription));
        } else {
            throw new ServiceUnavailableException("Script Control not available");
        } return patternList;
    }

    public ImmutableList<PTZPreset> getPTZPresets() {
        if (driverCapabilities.contains(Capabilities.GET_PTZ_PRESETS)) {
            return ImmutableList.copyOf(getPresetsFromCamera());
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private PTZPreset translateNameAndDescriptionToPtzPreset(String name, String description) {
        // The index comes from PRESET_INDEX_PATTERN. For "PRESET7", index is 7 and builtIn depends
        // on whether 7 is in builtInPresetIndexes. A name with no digits gives a null index and
        // builtIn false.
        Matcher matcher = PRESET_INDEX_PATTERN.matcher(name);
        Integer index = null;
        boolean builtIn = false;

        if (matcher.find()) {
            index = Integer.valueOf(matcher.group(1));
            builtIn = builtInPresetIndexes.contains(index);
        }

        return MeldavikPtzPreset.builder()
                .index(index)
                .name(name)
                .description(description)
                .builtIn(builtIn)
                .ptzClient(this)
                .build();
    }

    @Override
    public Optional<PTZPreset> getPreset(String presetName) {
        for (PTZPreset ptzPreset : getPTZPresets()) {
            // Matches the given name against each preset's getId() exactly; each call queries the
            // camera again and needs GET_PTZ_PRESETS.
            if (ptzPreset.getId().equals(presetName)) {
                return Optional.of(ptzPreset);
            }
        } return Optional.empty();
    }

    private List<PTZPreset> getPresetsFromCamera() {
        List<PTZPreset> presetList = new ArrayList<>();
        if (scriptControl != null) {
            ScriptQuery scriptQuery = new ScriptQuery();
            QueryScripts qs = new QueryScripts();
            qs.setScriptQuery(scriptQuery);
            ScriptList scriptList = scriptControl.execute(qs, QueryScriptsResponse.class).getScriptList();
            Scripts scripts = scriptList.getScripts();
            for (Script script : scripts.getScript()) {
                // Same query as for patterns, but names containing "preset" in any case are kept.
                if (script.getName().toLowerCase().contains("preset")) {
                    presetList.add(
                            translateNameAndDescriptionToPtzPreset(
                                    script.getName().trim(),
                                    script.getDescription().trim()
                            )
                    );
                }
            }

            // Sorted by description in natural String order, which is case-sensitive.
            presetList.sort((p1, p2) -> p1.getDescription().compareTo(p2.getDescription()));
        } else {
            throw new ServiceUnavailableException("Script Control not available");
        } return presetList;
    }

    public void triggerPattern(String ptzPatternName) {
        // There is no capability check here; only the script service's presence is checked.
        // triggerPreset below works the same way.
        if (scriptControl != null) {
            ExecuteScript es = new ExecuteScript();
            es.setScriptName(ptzPatternName);
            scriptControl.execute(es, ExecuteScriptResponse.class);
        } else {
            throw new ServiceUnavailableException("Script Control not available");
        }
    }

    public void triggerPreset(String ptzPresetName) {
        if (scriptControl != null) {
            ExecuteScript es = new ExecuteScript();
            es.setScriptName(ptzPresetName);
            scriptControl.execute(es, ExecuteScriptResponse.class);
        } else {
            throw new ServiceUnavailableException("Script Control not available");
        }
    }

    /**
     * Create a preset throws {@link NullPointerException} if presetIndex is null and
     * {@link PresetIndexConflictException} if presetIndex is not in valid range or it is existing.
     *
     * @param presetIndex the preset index.
     * @return the preset name.
     */
    public String createPreset(Integer presetIndex) {
        // With a range of 1 to 100, for example, index 0 or 101 is refused before any request is
        // sent.
        if(!presetIndexRange.contains(presetIndex)){
            LOG.warn("Unable to create new preset at index {}, the index is not within the valid range {}",
                    presetIndex, presetIndexRange);
            throw new PresetIndexConflictException("Preset index not in valid range");
        }

        // Presets are named by index, e.g. 5 becomes "PRESET5", which is the form
        // triggerPresetByIndex and PRESET_INDEX_PATTERN expect.
        final String presetName = "PRESET" + presetIndex;

        // This check queries the camera's script list through getPreset, so it also needs
        // GET_PTZ_PRESETS.
        if(isExistingPreset(presetName)){
            LOG.warn("Unable to create new preset at index {}, the preset already exists", presetIndex);
            throw new PresetIndexConflictException("Preset is existing");
        }

        if (scriptControl != null) {
            // EndScript is sent first so the preset exists as a script; renamePreset then looks it
            // up again and updates its PresetControl-2 name. A failed rename is only logged, and
            // the name is still returned.
            executeEndScript(presetName);
            renamePreset(presetName);
            return presetName;
        } else {
            LOG.warn("Unable to create the preset, scriptControl service is not available");
            throw new ServiceUnavailableException("Script Control not available");
        }
    }

    public void deletePreset(String presetName) {
        if (scriptControl != null) {
            // The name is sent as given, with no capability, range or existence check.
            DeleteScript deleteScript = new DeleteScript();
            deleteScript.setScriptName(presetName);
            scriptControl.execute(deleteScript, DeleteScriptResponse.class);
        } else {
            LOG.warn("Unable to delete the preset, scriptControl service is not available");
            throw new ServiceUnavailableException("Script Control not available");
        }
    }

    public void setFocusVelocity(int velocity) {
        if (driverCapabilities.contains(Capabilities.SET_FOCUS_VELOCITY)) {
            if (lensControl != null) {
                // The velocity is converted to a focus action before sending, and its value
                // becomes the near/far field of the Focus request.
                final FocusAction focusAction = TypeConverter.convertToMeldavikFocusAction(velocity);
                try {
                    LOG.debug("Sending focus value {}", focusAction.getValue());
                    Focus f = new Focus();
                    f.setNearFar(focusAction.getValue());
                    lensControl.execute(f, FocusResponse.class);
                } catch (UndeclaredThrowableException e) {
                    LOG.warn("Camera timed out setting focus velocity {}", ipAddress);
                }
            } else {
                throw new ServiceUnavailableException("Lens Control not available");
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public void setIrisVelocity(int velocity) {
        if (driverCapabilities.contains(Capabilities.SET_IRIS_VELOCITY)) {
            if (lensControl != null) {
                // Same structure as setFocusVelocity, using the iris conversion and the open/close
                // field.
                final IrisAction irisAction = TypeConverter.convertToMeldavikIrisAction(velocity);
                try {
                    Iris i = new Iris();
                    i.setOpenClose(irisAction.getValue());
                    lensControl.execute(i, IrisResponse.class);
                } catch (UndeclaredThrowableException e) {
                    LOG.warn("Camera timed out setting iris velocity {}", ipAddress);
                }
            } else {
                throw new ServiceUnavailableException("Lens Control not available");
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public LimitPair getFocusVelocityLimits() {
        if (driverCapabilities.contains(Capabilities.SET_FOCUS_VELOCITY)) {
            // Fixed limits, passed in the same 1, -1 order as the zoom velocity limits; the camera
            // is not queried.
            return new LimitPair(1, -1);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public LimitPair getIrisVelocityLimits() {
        if (driverCapabilities.contains(Capabilities.SET_IRIS_VELOCITY)) {
            return new LimitPair(1, -1);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public int getFocusVelocity() {
        // Focus and iris only support velocity commands; every getter and setter for position, and
        // the velocity getters, throw.
        throw new UnsupportedOperationException();
    }

    public void setFocusPosition(int position) {
        throw new UnsupportedOperationException();
    }

    public int getFocusPosition() {
        throw new UnsupportedOperationException();
    }

    public LimitPair getFocusPositionLimits() {
        throw new UnsupportedOperationException();
    }

    public int getIrisVelocity() {
        throw new UnsupportedOperationException();
    }

    public void setIrisPosition(int position) {
        throw new UnsupportedOperationException();
    }

    public int getIrisPosition() {
        throw new UnsupportedOperationException();
    }

    public com.meldavik.camera.driver.api.LimitPair getIrisPositionLimits() {
        throw new UnsupportedOperationException();
    }

    public void close() {
        // Safe to call more than once; the null check skips later calls, and setVelocity then uses
        // the SOAP path.
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    /*
     * Forces setVelocity to use the TCP/SOAP call rather than the UDP-based call.
     */
    public void setForceTcpSetVelocity() {
        // No method here clears the flag again, so once it is set it stays set.
        forceTcpSetVelocity = true;
    }

    @Override
    public void triggerPresetByIndex(int presetIndex) throws NoSuchPresetException {
        // The name is built the same way as in createPreset, so index 7 runs script "PRESET7";
        // there is no range check.
        String presetName = "PRESET" + presetIndex;
        triggerPreset(presetName);
    }

    /**
     * Reposition the preset to the current position.
     * @param presetName the preset name
     */
    public void repositionPreset(String presetName) {
        if (scriptControl != null) {
            // Sends EndScript under the existing name and skips the range, existence and rename
            // steps that createPreset performs.
            executeEndScript(presetName);
            LOG.info("Preset {} repositioned", presetName);
        } else {
            LOG.warn("Unable to reposition the preset, scriptControl service is not available");
            throw new ServiceUnavailableException("Script Control not available");
        }
    }

    @Override
    public Optional<Range<Integer>> getPresetIndexRange() {
        // Always present, holding the range passed to the constructor.
        return Optional.of(presetIndexRange);
    }

    /*
     * Renames the PresetControlV2 entry whose name matches the preset description to the new preset name.
     */

    private void renamePreset(final String newPresetName) {
        // Looked up again right after EndScript; if the camera does not list the script yet,
        // nothing is renamed and a warning is logged.
        Optional<PTZPreset> ptzPreset = getPreset(newPresetName);
        if (ptzPreset.isPresent()) {
            final PTZPreset preset  = ptzPreset.get();
            try {
                // Reads every PresetControl-2 entry so the new script can be matched by the
                // description it was listed with.
                NameList presetNameList = presetControl.execute(new GetPresetNames(),
                        GetPresetNamesResponse.class).getNameList();
                final Optional<Name> presetName = presetNameList.getName().stream()
                        .filter(p -> p.getName().equalsIgnoreCase(preset.getDescription()))
                        .findAny();

                if (presetName.isPresent()) {
                    final Name name = presetName.get();
                    SetPreset2 setPreset2 = new SetPreset2();
                    SetPreset setPreset = new SetPreset();
                    // The matching entry's id is kept and only its name changes, so after renaming
                    // it matches the "PRESET" script name.
                    setPreset.setId(name.getId());
                    setPreset.setName(newPresetName);
                    setPreset2.setPreset(setPreset);
                    presetControl.execute(setPreset2, SetPresetResponse.class);
                } else {
                    LOG.warn("Cannot rename preset, preset {} not found using PresetControl-V2",
                            preset.getDescription());
                }
            } catch (Exception ex) {
                LOG.debug("Cannot rename preset from {} to {}, device does not support PresetControlV2",
                        preset.getDescription(), newPresetName, ex);
            }
        } else {
            LOG.warn("Cannot rename preset, script {} not found", newPresetName);
        }
    }

    /**
     * Check if there is an existing preset with the specified name.
     * @param ptzPresetName preset name.
     * @return true if existing.
     */
    private boolean isExistingPreset(String ptzPresetName) {
        // Goes through getPreset, so it compares the name with each preset's getId() and queries
        // the camera on every call.
        Optional<PTZPreset> ptzPreset = getPreset(ptzPresetName);
        return ptzPreset.isPresent();
    }
    private Boolean supportsScriptControl() {
        // The script service is created when any preset or pattern read or trigger capability is
        // present.
        return driverCapabilities.contains(Capabilities.GET_PTZ_PATTERNS) || driverCapabilities.contains(Capabilities.GET_PTZ_PRESETS) || driverCapabilities
                .contains(Capabilities.TRIGGER_PTZ_PATTERNS) || driverCapabilities.contains(Capabilities.TRIGGER_PTZ_PRESETS);
    }

    private Boolean supportsPositioningControl() {
        // Positioning control is needed for position reads, pan or tilt velocity reads, or
        // pan/tilt velocity commands. SET_POSITION and RELATIVE_PAN_TILT are not in this list, so
        // with only those the service stays null and those methods throw
        // ServiceUnavailableException.
        return driverCapabilities.contains(Capabilities.GET_POSITION) || driverCapabilities.contains(Capabilities.GET_PAN_VELOCITY) || driverCapabilities
                .contains(Capabilities.GET_TILT_VELOCITY) || driverCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY);
    }

    private Boolean supportsLensControl() {
        // Any zoom, focus or iris capability creates the lens service.
        return driverCapabilities.contains(Capabilities.SET_ZOOM_VELOCITY) || driverCapabilities.contains(Capabilities.GET_ZOOM_VELOCITY) || driverCapabilities
                .contains(Capabilities.GET_FOCUS_VELOCITY) || driverCapabilities.contains(Capabilities.GET_IRIS_VELOCITY) || driverCapabilities
                .contains(Capabilities.SET_FOCUS_VELOCITY) || driverCapabilities.contains(Capabilities.SET_IRIS_VELOCITY);
    }

    /**
     * Shared by createPreset and repositionPreset; callers must check scriptControl for null
     * first.
     */
    private void executeEndScript(String presetName) {
        final EndScript endScript = new EndScript();
        endScript.setScriptName(presetName);
        scriptControl.execute(endScript, EndScriptResponse.class);
    }

    public void updateMeldavikApiOpenAuth(boolean isMeldavikApiOpenAuth) {
        // Read on every setVelocity call; true is one of the four conditions needed for UDP.
        this.isMeldavikApiOpenAuth = isMeldavikApiOpenAuth;
    }
}
