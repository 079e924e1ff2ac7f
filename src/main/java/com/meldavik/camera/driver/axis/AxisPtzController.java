/*
 * Controls pan, tilt and zoom of one Axis video channel through the VAPIX ptz.cgi endpoint, using
 * authenticated HTTP GET requests built on a per-channel base URL. On construction it reads the
 * channel's PTZ support parameters to register capabilities with the base controller, then sets
 * fixed velocity limits and reads position limits from the device. Position reads parse pan, tilt
 * and zoom from the response, and moves send only the axes given. Continuous moves send a pan/tilt
 * velocity pair plus a zoom speed, and presets are listed from the device's parameter tree.
 */
package com.meldavik.camera.driver.axis;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.core.BasePTZController;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.util.Parameters;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;

import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AxisPtzController extends BasePTZController {

    private static final Logger LOG = LoggerFactory.getLogger(AxisPtzController.class);

    private Client client;
    private int channelId;
    private String endpoint;
    private PTZLimits positionLimits;
    private PTZLimits velocityLimits;
    private VapixParamService paramService;
    private Optional<Credentials> credentials;

    /**
     * init runs last because it uses paramService and channelId and calls the base class
     * capability methods, all of which must already be set up.
     */
    protected AxisPtzController(Client client, DriverContext ctx, int channelId, Optional<Credentials> credentials) {
        super(ctx);

        this.channelId = channelId;
        this.client = Objects.requireNonNull(client);
        this.paramService = new VapixParamService(ctx.getIpAddress(), credentials, client);
        // Every request starts from this base URL, which already carries the camera query
        // parameter, so other parameters are appended after it.
        this.endpoint = String.format("http://%s/axis-cgi/com/ptz.cgi?camera=%d",
                                        Objects.requireNonNull(ctx.getIpAddress()).getHostAddress(), channelId);
        this.credentials = credentials;

        init();
    }

    @Override
    public PTZPosition getPosition() {
        PTZPosition pos = new PTZPosition();

        WebTarget target = client.target(this.endpoint).queryParam("query", "position");

        Invocation.Builder invocationBuilder = target.request();
        HttpClientUtil.addAuthentication(invocationBuilder, credentials);
        Response resp = invocationBuilder.get();
        // Any axis missing from the response is left unset in the returned position.
        Parameters params = ResponseUtil.getParams(resp);

        Optional<Float> val = params.get("pan", Float.class);
        if (val.isPresent()) {
            // Values are rounded to the nearest integer, e.g. pan 12.6 becomes 13 and -12.6
            // becomes -13.
            pos.setX(Optional.of(Math.round(val.get())));
        }

        val = params.get("tilt", Float.class);
        if (val.isPresent()) {
            pos.setY(Optional.of(Math.round(val.get())));
        }

        val = params.get("zoom", Float.class);
        if (val.isPresent()) {
            pos.setZ(Optional.of(Math.round(val.get())));
        }

        return pos;
    }

    @Override
    public PTZLimits getPositionLimits() {
        return positionLimits;
    }

    @Override
    public void setPosition(PTZPosition position) {

        // Only axes present in the position are sent as query parameters; the others are left out
        // of the request.
        WebTarget target = client.target(this.endpoint);

        if (position.getX().isPresent()) {
            target = target.queryParam("pan", position.getX().get());
        }

        if (position.getY().isPresent()) {
            target = target.queryParam("tilt", position.getY().get());
        }

        if (position.getZ().isPresent()) {
            target = target.queryParam("zoom", position.getZ().get());
        }

        Invocation.Builder invocationBuilder = target.request();
        HttpClientUtil.addAuthentication(invocationBuilder, credentials);
        Response resp = invocationBuilder.get();

        // Close response, don't care what we get back
        resp.close();
    }

    @Override
    public PTZLimits getVelocityLimits() {
        return velocityLimits;
    }

    @Override
    protected void setPTZVelocity(Optional<Integer> x, Optional<Integer> y, Optional<Integer> z) {
        // Missing axes default to 0, e.g. x=50 with no y or z sends continuouspantiltmove=50,0 and
        // continuouszoommove=0.
        WebTarget target = client.target(this.endpoint).queryParam("continuouspantiltmove", String.format("%d,%d", x.orElse(0), y.orElse(0))).queryParam("continuouszoommove", z.orElse(0));

        Invocation.Builder invocationBuilder = target.request();
        HttpClientUtil.addAuthentication(invocationBuilder, credentials);
        Response resp = invocationBuilder.get();

        // Close response, don't care what we get back
        resp.close();
    }

    @Override
    public ImmutableList<PTZPreset> getPTZPresets() {
        // Presets are listed only when init found server or device preset support.
        if (!supportsPTZPresets())
            throw new UnsupportedOperationException();

        // Preset keys use the channel number minus one, e.g. channel 1 reads root.PTZ.Preset.P0.
        int ptzId = this.channelId - 1;
        String keyBase = String.format("root.PTZ.Preset.P%d", ptzId);

        Parameters params = paramService.getParameters(ImmutableList.of(keyBase));

        ImmutableList.Builder<PTZPreset> presetBuilder = ImmutableList.builder();

        String keyFormat = keyBase + ".Position.P%d.";
        Optional<String> nameOpt = Optional.empty();
        int i = 1;

        // Positions are read from P1 upward until a Name key is missing, so a gap in the numbering
        // ends the list.
        while((nameOpt = params.get(String.format(keyFormat + "Name", i))).isPresent()) {
            try {
                // If a preset's Data key is missing, get() throws, and that preset is logged and
                // skipped while the listing continues.
                AxisPtzPreset preset = AxisPtzPreset.builder()
                    .withClient(client)
                    .withCredentials(credentials)
                    .withPtzURI(endpoint)
                    .withName(nameOpt.get())
                    .withPositionsString(params.get(String.format(keyFormat + "Data", i)).get())
                    .build();

                presetBuilder.add(preset);

            } catch (Exception e) {
                LOG.debug("Unable to process PTZ preset '{}', reason: {}", nameOpt.get(), e.getMessage());
            }

            i++;
        }

        return presetBuilder.build();
    }

    private void init() {
        // Determine capabilities for this device
        String keyFormat = String.format("root.PTZ.Support.S%d", channelId);

        Parameters params = paramService.getParameters(ImmutableList.of(keyFormat));

        // Each capability is added only when the device reports it as true, and missing keys count
        // as false; pan/tilt needs both axes.
        if (params.getOrDefault(keyFormat + ".AbsolutePan", Boolean.class, false) && params.getOrDefault(keyFormat + ".AbsoluteTilt", Boolean.class, false)) {
            addAbsolutePanTiltCapability();
        }

        if (params.getOrDefault(keyFormat + ".AbsoluteZoom", Boolean.class, false)) {
            addAbsoluteZoomCapability();
        }

        if (params.getOrDefault(keyFormat + ".ContinuousPan", Boolean.class, false) && params.getOrDefault(keyFormat + ".ContinuousTilt", Boolean.class, false)) {
            addPanTiltVelocityCapability();
        }

        if (params.getOrDefault(keyFormat + ".ContinuousZoom", Boolean.class, false)) {
            addZoomVelocityCapability();
        }

        // Either server-side or device-side preset support turns presets on.
        if (params.getOrDefault(keyFormat + ".ServerPreset", Boolean.class, false) || params.getOrDefault(keyFormat + ".DevicePreset", Boolean.class, false)) {
            addPresetsCapability();
        }

        // Must follow the capability checks above, because the velocity limits depend on which
        // velocity capabilities were added.
        initLimits();
    }

    private void initLimits() {
        // Velocity limits are fixed, position limits come from the device
        PTZLimits.Builder velLimitBuilder = PTZLimits.builder();

        if (supportsPanTiltVelocity()) {
            // Limits are passed max first, giving -100 to 100 on each supported velocity axis;
            // unsupported axes get no limits.
            velLimitBuilder.panLimits(100, -100);
            velLimitBuilder.tiltLimits(100, -100);
        }

        if (supportsZoomVelocity()) {
            velLimitBuilder.zoomLimits(100, -100);
        }

        velocityLimits = velLimitBuilder.build();

        // Unlike preset keys, limit keys use the channel number itself, e.g. root.PTZ.Limit.L1 for
        // channel 1.
        String keyBase = String.format("root.PTZ.Limit.L%d", channelId);

        Parameters params = paramService.getParameters(ImmutableList.of(keyBase));

        PTZLimits.Builder posLimitBuilder = PTZLimits.builder();

        Optional<Integer> min = params.get(keyBase + ".MinPan", Integer.class);
        Optional<Integer> max = params.get(keyBase + ".MaxPan", Integer.class);

        // An axis gets position limits only when the device reports both its minimum and maximum;
        // the builder takes max before min.
        if (min.isPresent() && max.isPresent()) {
            posLimitBuilder.panLimits(max.get(), min.get());
        }

        min = params.get(keyBase + ".MinTilt", Integer.class);
        max = params.get(keyBase + ".MaxTilt", Integer.class);

        if (min.isPresent() && max.isPresent()) {
            posLimitBuilder.tiltLimits(max.get(), min.get());
        }

        min = params.get(keyBase + ".MinZoom", Integer.class);
        max = params.get(keyBase + ".MaxZoom", Integer.class);

        if (min.isPresent() && max.isPresent()) {
            posLimitBuilder.zoomLimits(max.get(), min.get());
        }

        positionLimits = posLimitBuilder.build();
    }
}
