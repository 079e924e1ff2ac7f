/*
 * Drives a networked camera or encoder over HTTP through its CGI interface using a shared JAX-RS
 * client. The constructor loads the device's capability list once and probes the RTSP port,
 * rejecting the device with DeviceNotSupportedException if no port is reported. Later capability
 * queries (formats, resolutions, audio and IO counts, PTZ, device type) read that cached snapshot
 * without new requests, while getDeviceData fetches fresh device info each call. Command methods
 * send GETs or form POSTs below the cgi-bin base URI, adding credentials to each request. Failures
 * are logged and reported as false or nothing rather than thrown, except for the parameter reads.
 */
package com.meldavik.camera.driver.panasonic;

import static com.meldavik.camera.driver.util.http.HttpClientUtil.addAuthentication;
import static com.meldavik.camera.driver.util.http.ResponseUtil.checkResponse;
import static com.meldavik.camera.driver.util.http.ResponseUtil.toProperException;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.BooleanUtils.toBoolean;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.util.Parameters;
import com.meldavik.camera.driver.util.SnapshotUtil;

import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * close releases nothing, so the Client passed in stays open; every network call, including those
 * made during construction, goes through that Client.
 */
public class PanasonicClient implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(PanasonicClient.class);

    /**
     * Set once by init from the device's RTSP_PORT answer; once construction succeeds it holds the
     * reported port.
     */
    private int rtspPort;

    private Client client;

    private String baseUri;

    private InetAddress address;

    /**
     * Loaded once in init from get_capability; later changes on the device are not seen by any
     * method reading this field.
     */
    private Parameters capabilities;

    /**
     * Handed to addAuthentication for every request and to SnapshotUtil for snapshots.
     */
    private Optional<Credentials> creds;

    /**
     * Only address is null-checked. Construction performs two blocking HTTP GETs and can also
     * throw the unchecked DriverException produced by toProperException.
     */
    public PanasonicClient(InetAddress address, Optional<Credentials> creds, Client client) throws DeviceNotSupportedException {
        this.address = requireNonNull(address);
        this.client = client;
        // Uses plain http with no port, so every CGI call goes to the default HTTP port of the
        // host address.
        baseUri = String.format("http://%s/cgi-bin", address.getHostAddress());
        this.creds = creds;
        init();
    }

    public DeviceData getDeviceData() {
        // Fetched fresh on each call and split on whitespace; unlike the capability getters, a
        // failed request propagates as DriverException.
        Parameters params = getParameters(client.target(baseUri).path("getinfo").queryParam("FILE", 1));
        // The resolution lookup is passed as a function, so DeviceData can ask for any format's
        // resolutions later against the cached capabilities.
        return DeviceData.builder().withAddress(address).withAudioInputs(getNumberOfAudioInputs()).withDeviceType(getDeviceType())
                .withParameters(params).withRtspPort(rtspPort).withSupportedResFunction(f -> getSupportedResolutions(f)).build();
    }

    public DeviceTypeEnum getDeviceType()
    {
        // A missing common.category counts as camera, and any value other than "encoder" also maps
        // to CAMERA.
        switch (capabilities.getOrDefault("common.category", "camera")) {
            case "encoder": return DeviceTypeEnum.ENCODER;
            case "camera":
            default: return DeviceTypeEnum.CAMERA;
        }
    }

    public ImmutableList<VideoFormat> getSupportedVideoFormats() {
        // The value is a comma-separated token list, e.g. "h264,jpeg" gives [H264, MJPEG];
        // toVideoFormat throws IllegalArgumentException on any other token.
        return capabilities.getValues("video_server.image.format", ',', PanasonicClient::toVideoFormat);
    }

    public ImmutableList<Resolution> getSupportedResolutions(VideoFormat format) {
        // Built from the device token, e.g. MPEG4 gives video_server.image.mpeg.resolution.
        String key = String.format("video_server.image.%s.resolution", fromVideoFormat(format));
        return capabilities.getValues(key, ',', PanasonicClient::toResolution);
    }

    public int getNumberOfAudioInputs() {
        // An absent key yields 0 audio inputs.
        return capabilities.getOrDefault("video_server.audio.audio_input.number", Integer.class, 0);
    }

    public void setStreamDeliveryMode(StreamDeliveryMode mode, VideoFormat format, int streamId) {
        try {
            // The stream number is only appended above 1: H264 stream 1 posts to set_h264, stream
            // 2 to set_h264_2.
            StringBuilder sb = new StringBuilder("set_").append(fromVideoFormat(format));
            if (streamId > 1) sb.append("_").append(streamId);
            // Single form field named after the format token, e.g. h264_unimulti=<mode>.
            Form form = new Form(String.format("%s_unimulti", fromVideoFormat(format)), mode.toString());
            Invocation.Builder invocationBuilder = client.target(baseUri).path(sb.toString())
                    .request();

            addAuthentication(invocationBuilder, creds);

            Response response = invocationBuilder.post(Entity.form(form));
            checkResponse(response, true);
        } catch (Exception e) {
            // The caller gets no signal on failure; only the log records it.
            DriverException ex = toProperException(e);
            LOG.error("Unable to set stream delivery mode, streaming may not work, reason: {}", ex.getMessage());
        }
    }

    public boolean requestIFrameInsert(VideoFormat format, int streamId) {
        try {
            // Only H264 maps to h264; every other format, MJPEG included, goes to mpeg4_I_insert,
            // e.g. H264 stream 2 requests h264_I_insert?stream=2.
            Invocation.Builder invocationBuilder = client.target(baseUri)
                    .path(String.format("%s_I_insert", (format == VideoFormat.H264 ? "h264" : "mpeg4")))
                    .queryParam("stream", streamId)
                    .request();

            addAuthentication(invocationBuilder, creds);

            Response response = invocationBuilder.get();
            checkResponse(response, true);
            return true;
        } catch (Exception e) {
           DriverException ex = toProperException(e);
            LOG.warn("I-Frame insertion request failed, reason: {}", ex.getMessage());
            return false;
        }
    }

    public boolean supportsPTZ() {
        // Commons toBoolean treats "yes", "on" and "true" (any case) as true, so the "no" default
        // yields false.
        return toBoolean(capabilities.getOrDefault("video_server.cam_ctrl.ptz.supported", "no"));
    }

    public int getNumberOfAlarmInputs() {
        return getNumberOfIOTypes(IOType.ALARM_IN);
    }

    public int getNumberOfAlarmOutputs() {
        return getNumberOfIOTypes(IOType.ALARM_OUT);
    }

    public int getNumberOfAuxOutputs() {
        return getNumberOfIOTypes(IOType.AUX_OUT);
    }

    public boolean setInitialAlarmTerminalState(boolean normallyOpen) {
        try {
            int terminals = getNumberOfIODevices();
            // The get_io reply is split into lines on CR/LF and each line is parsed by
            // parseOnColon, so a line "terminal 1:alarm" becomes key "terminal 1".
            Parameters params = getParameters(client.target(baseUri).path("get_io").queryParam("command", "all"),
                    CharMatcher.anyOf("\r\n"), PanasonicClient::parseOnColon);

            Form form = new Form();
            for (int i=1;i<=terminals;++i) {
                // Terminals reported as "none" are skipped; a terminal missing from the reply
                // defaults to "" and is included. With 3 terminals, terminal 2 "none" and
                // normallyOpen false, the form is input1=nc, input3=nc.
                if (!params.getOrDefault(String.format("terminal %d", i), "").equalsIgnoreCase("none")) {
                    form.param(String.format("input%d", i), normallyOpen? "no" : "nc");
                }
            }

            // If every terminal is skipped, an empty form is still posted.
            Invocation.Builder invocationBuilder = client.target(baseUri).path("terminal_default")
                    .request();

            addAuthentication(invocationBuilder, creds);

            Response res = invocationBuilder.post(Entity.form(form));
            checkResponse(res, true);
            return true;
        } catch (Exception e) {
            DriverException ex = toProperException(e);
            LOG.error("Unable to set initial state of the configured alarm inputs, reason: {}", ex.getMessage());
            return false;
        }
    }

    public boolean enableEventNotifications(int notificationPort, boolean enableAlarmNotifications) {
        try {
            final String PANA_ALM_TRIGGER_LOW_HIGH = "96";
            final String NOTIFY_ANY_MOTION_OFF = "0";

            // When alarms are disabled, pana_alm is sent as "0"; the retry count, port and
            // pana_almext are sent either way.
            String notificationOnLowHighTerminalInput = enableAlarmNotifications ? PANA_ALM_TRIGGER_LOW_HIGH : NOTIFY_ANY_MOTION_OFF;

            final String TRANSMIT_NOTIFIACTION_PACKETS_ON = "1";
            Form form = new Form();
            form.param("pana_alm", notificationOnLowHighTerminalInput);
            form.param("pana_retry", "2");
            form.param("pana_port", Integer.toString(notificationPort));  //Port
            form.param("pana_almext", TRANSMIT_NOTIFIACTION_PACKETS_ON);

            Invocation.Builder invocationBuilder = client.target(baseUri).path("pana_alm")
                    .request();
            addAuthentication(invocationBuilder, creds);

            Response response = invocationBuilder.post((Entity.form(form)));
            checkResponse(response, true);

        } catch (Exception e) {
            DriverException ex = toProperException(e);
            LOG.error("Unable to enable event notifications, reason: {}", ex.getMessage());
            return false;
        }
        // Only reached once the POST and checkResponse have completed without throwing.
        return true;
    }

    /*
    Full parameters are:
    notice1_addr = [IP:PORT]
    notice1_onoff = [1/0]
    notice1_vmd_onoff = [1/0]
     */
    public boolean registerNotificationAddress(String localAddress) {
        try {
            // Notification slot 1 is used here and in unregisterNotificationAddress (del=1), so
            // both act on the same slot.
            final int ADDRESS_IDX = 1;
            final String ENABLE_NOTIFICATION_TRANSMISSION_ON = "1";
            final String MOTION_NOTIFICATN_DETECTION_OFF = "0";

            Form form = new Form();
            form.param("notice" + ADDRESS_IDX + "_addr", localAddress);
            form.param("notice" + ADDRESS_IDX + "_onoff", ENABLE_NOTIFICATION_TRANSMISSION_ON);
            form.param("notice" + ADDRESS_IDX + "_vmd_onoff", MOTION_NOTIFICATN_DETECTION_OFF);

            Invocation.Builder invocationBuilder = client.target(baseUri).path("reg_addr")
                    .request();
            addAuthentication(invocationBuilder, creds);

            Response response = invocationBuilder.post((Entity.form(form)));
            checkResponse(response, true);

        } catch (Exception e) {
            DriverException ex = toProperException(e);
            LOG.warn("Unable to register event notification address, reason: {}", ex.getMessage());
            return false;

        }
        return true;
    }


    /**
     * Failures are only logged; nothing reports success to the caller.
     */
    public void unregisterNotificationAddress() {
        try {
            final int ADDRESS_IDX = 1;
            Invocation.Builder invocationBuilder = client.target(baseUri).path("del_addr")
                    .queryParam("del", ADDRESS_IDX).request();
            addAuthentication(invocationBuilder, creds);

            Response response = invocationBuilder.get();
            checkResponse(response, true);
        } catch (Exception e) {
            DriverException ex = toProperException(e);
            LOG.warn("Unable to delete event notification address, reason: {}", ex.getMessage());
        }
    }

    @Override
    public void close() throws Exception {
    }


    /*
     * BEGIN TEST Methods
     */

    @VisibleForTesting
    Parameters getCapabilities() {
        // Returns the snapshot loaded by init, not a fresh read.
        return capabilities;
    }

    @VisibleForTesting
    Optional<Integer> getRtspPort() {
        try {
            // The probe is a GET to set_rtsp carrying rtsp_mode=1 and rtsp_port=554, and the port
            // is read from RTSP_PORT in the reply. Any exception, including a parse failure,
            // becomes an empty result, which init turns into DeviceNotSupportedException.
            Parameters params = getParameters(client.target(baseUri).path("set_rtsp").queryParam("rtsp_mode", 1).queryParam("rtsp_port", 554));
            return params.get("RTSP_PORT", Integer.class);
        } catch (Exception e) {
            LOG.warn("Unable to retrieve RTSP port from '{}', RTSP not supported", address);
            return Optional.empty();
        }
    }

    /*
     * END TEST Methods
     */

    /*
     * BEGIN PRIVATE METHODS
     */

    private void init() throws DriverException {
        // A failed capability read throws DriverException out of the constructor before the RTSP
        // probe runs.
        capabilities = getParameters(client.target(baseUri).path("get_capability"));
        Optional<Integer> rtspPortOpt = getRtspPort();
        // Devices without RTSP are not supported
        if(!rtspPortOpt.isPresent()) {
            String msg = String.format("Device '%s' does not support RTSP, device not supported.", address);
            LOG.error(msg);
            throw new DeviceNotSupportedException(msg);
        }
        rtspPort = rtspPortOpt.get();
    }

    private int getNumberOfIODevices() {
        // An absent key yields 0, which makes every IO type count 0 and leaves
        // setInitialAlarmTerminalState with no inputs.
        return capabilities.getOrDefault("video_server.peripheral.io.number", Integer.class, 0);
    }

    /**
     * Terminals are numbered from 1 and each trmN value is a comma-separated type list; a terminal
     * listing several types counts toward each of them.
     */
    private int getNumberOfIOTypes(IOType type) {
        int terminals = getNumberOfIODevices();
        int count = 0;
        for (int i=1;i<=terminals;++i) {
            String key = String.format("video_server.peripheral.io.trm%d", i);
            if(capabilities.getValues(key, ',', IOType::fromString).contains(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Variant with a caller-supplied line splitter and line parser; setInitialAlarmTerminalState
     * uses it for the line-oriented get_io reply.
     */
    private Parameters getParameters(WebTarget target, CharMatcher splitOn, Function<Iterable<String>, ImmutableMap<String,String>> elementParser) {
        try {
            Invocation.Builder invocationBuilder = target.request(MediaType.TEXT_PLAIN);
            addAuthentication(invocationBuilder, creds);
            String response = invocationBuilder.get(String.class);
            return Parameters.parse(response, elementParser, splitOn);
        } catch (Exception e) {
            // Any failure, including the JAX-RS exception get(String.class) raises for a
            // non-success status, is rethrown as DriverException; since this method declares no
            // throws clause, DriverException must be unchecked.
            throw toProperException(e);
        }
    }

    private Parameters getParameters(WebTarget target) {
        try {
            Invocation.Builder invocationBuilder = target.request(MediaType.TEXT_PLAIN);
            addAuthentication(invocationBuilder, creds);
            String response = invocationBuilder.get(String.class);
            // The default parse splits the reply on breaking whitespace.
            return Parameters.parse(response, CharMatcher.breakingWhitespace());
        } catch (Exception e) {
            throw toProperException(e);
        }
    }

    private String fromVideoFormat(VideoFormat format) {
        // The tokens mirror toVideoFormat, so a format converts to a token and back unchanged; a
        // null format throws NullPointerException at the switch.
        switch(format) {
            case H264: return "h264";
            case MPEG4: return "mpeg";
            case MJPEG: return "jpeg";
        }
        // Reached for any enum constant not listed above.
        throw new IllegalArgumentException(String.format("Unsupported video format '%s'", format));
    }

    private static ImmutableMap<String, String> parseOnColon(Iterable<String> values) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for(String value : values) {
            // Pieces are trimmed and empty ones dropped, so "terminal 1 : alarm" gives ["terminal
            // 1", "alarm"]. Only the first two pieces are kept, so "a:b:c" maps a to b.
            List<String> items = Splitter.on(':').omitEmptyStrings().trimResults().splitToList(value);
            if (items.size() > 1) {
                // Lines without a value are dropped; a repeated key makes
                // ImmutableMap.Builder.build throw IllegalArgumentException.
                builder.put(items.get(0), items.get(1));
            }
        }
        return builder.build();
    }


    private static VideoFormat toVideoFormat(String value) {
        switch(value) {
            case "h264": return VideoFormat.H264;
            case "mpeg": return VideoFormat.MPEG4;
            case "jpeg": return VideoFormat.MJPEG;
        }
        throw new IllegalArgumentException(String.format("Unsupported video format '%s'", value));
    }
    
    /**
     * "1280x720" gives width 1280 and height 720. A second 'x' throws IllegalArgumentException.
     * With no 'x' both indexes are -1, so the check passes and substring(0, -1) throws
     * StringIndexOutOfBoundsException. Non-numeric parts throw NumberFormatException.
     */
    private static Resolution toResolution(String res) {
        int index = res.indexOf('x');
        if (index != res.lastIndexOf('x')) {
            throw new IllegalArgumentException(String.format("Invalid resolution string provided '%s'", res));
        }

        int width = Integer.parseInt(res.substring(0, index));
        int height = Integer.parseInt(res.substring(index + 1));
        return new Resolution(width, height);
    }


    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
        // Without a requested resolution, 640x480 is sent; otherwise Resolution's string form is
        // the parameter value, and quality is always Standard.
        String resolutionParamValue = resolution.map(Resolution::toString).orElse("640x480");
        String quality = "Standard";
        // Built from the host root with plain http, not below the cgi-bin base URI used by the
        // other calls.
        URI snapshotUri = UriBuilder.fromPath("SnapshotJPEG")
                .host(address.getHostAddress())
                .scheme("http")
                .queryParam("Resolution", resolutionParamValue)
                .queryParam("Quality", quality).build();
        return SnapshotUtil.getSnapshot(snapshotUri, creds, client);
    }


}
