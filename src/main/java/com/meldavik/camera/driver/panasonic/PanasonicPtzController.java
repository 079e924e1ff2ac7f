package com.meldavik.camera.driver.panasonic;

import com.google.common.base.CharMatcher;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.core.BasePTZController;
import com.meldavik.camera.driver.core.BasePtzPreset;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.util.CachedSupplier;
import com.meldavik.camera.driver.util.Parameters;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanasonicPtzController extends BasePTZController implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(PanasonicPtzController.class);

    /**
     * Shared client owned by the factory; close() here leaves it open.
     */
    private Client client;
    private int maxPresets;
    private String baseUri;
    /**
     * panParam, tiltParam and zoomParam are set by initContinuousPtzSupport and stay null when
     * neither direct command is listed; in that case no velocity capability is added, so
     * setPTZVelocity never uses them.
     */
    private String panParam;
    private String tiltParam;
    private String zoomParam;
    private String continuousUri;
    /**
     * Null unless the capability set lists a pan range.
     */
    private PTZLimits absoluteLimits;
    /**
     * Null unless presets are enabled; getPTZPresets checks that capability before using it.
     */
    private Supplier<ImmutableList<PTZPreset>> presetsSupplier;
    private Optional<Credentials> credentials;

    public PanasonicPtzController(Parameters capabilities, DriverContext context, Client client) {
        super(context);

        baseUri = String.format("http://%s/cgi-bin", context.getIpAddressAsStr());
        continuousUri = String.format("%s/directctrl", baseUri);
        credentials = context.getCredentials();
        this.client = client;
        init(capabilities);
    }

    @Override
    public PTZPosition getPosition() {
        if (supportsAbsolutPositioning()) {
            // Position values can carry "&nbsp" padding, which must be removed before parsing.
            Function<String, Integer> func = (s) -> Integer.parseInt(s.replace("&nbsp", ""));
            // absget answers with plain text that getParameters splits on whitespace; each value
            // has "&nbsp" stripped before parsing, so "&nbsp&nbsp45" becomes 45.
            Parameters params = getParameters(client.target(baseUri).path("absget"));
            Optional<Integer> pan = params.get("PAN", func);
            Optional<Integer> tilt = params.get("TILT", func);
            Optional<Integer> zoom = params.get("ZOOM", func);

            return new PTZPosition(pan, tilt, zoom);
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public PTZLimits getPositionLimits() {
        if (supportsAbsolutPositioning()) {
            return absoluteLimits;
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public void setPosition(PTZPosition position) {
        if (supportsAbsolutPositioning()) {
            // Only the axes that are present are sent, so a position with only zoom 500 produces
            // absctrl?zoom=500.
            WebTarget target = client.target(baseUri).path("absctrl");
            if (position.getX().isPresent()) {
                target = target.queryParam("pan", position.getX().get());
            }

            if (position.getY().isPresent()) {
                target = target.queryParam("tilt", position.getY().get());
            }

            if (position.getZ().isPresent()) {
                target = target.queryParam("zoom", position.getZ().get());
            }

            Invocation.Builder request = target.request();
            HttpClientUtil.addAuthentication(request, credentials);
            ResponseUtil.checkResponse(request.get(), true);
            return;
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public PTZLimits getVelocityLimits() {
        if (!supportsPanTiltVelocity() && !supportsZoomVelocity()) {
            throw new UnsupportedOperationException();
        }

        // The ranges are fixed, ±256 for pan and tilt and ±4 for zoom, whichever direct command
        // was detected.
        return PTZLimits.builder().panLimits(256, -256).tiltLimits(256, -256).zoomLimits(4, -4).build();
    }

    @Override
    protected void setPTZVelocity(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {
        if (!supportsPanTiltVelocity() && !supportsZoomVelocity()) {
            throw new UnsupportedOperationException();
        }

        // Every request carries all three parameters, with 0 for an absent axis; with DIRECT_256R,
        // pan 100 alone sends rpan=100&rtilt=0&rzoom=0.
        Invocation.Builder request = client.target(continuousUri)
                .queryParam(panParam, panVelocity.orElse(0))
                .queryParam(tiltParam, tiltVelocity.orElse(0))
                .queryParam(zoomParam, zoomVelocity.orElse(0))
                .request();
        HttpClientUtil.addAuthentication(request, credentials);
        Response response = request.get();

        ResponseUtil.checkResponse(response, true);
    }

    public ImmutableList<PTZPreset> getPTZPresets() {
        if (supportsPTZPresets()) {
            return presetsSupplier.get();
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Has no capability check, and failures are only logged, so callers never learn that a recall
     * failed. Home presets pass 0 here.
     */
    public void triggerPreset(int presetId) {
        try {
            Invocation.Builder request = client.target(baseUri).path("camctrl").queryParam("preset", presetId).request();
            HttpClientUtil.addAuthentication(request, credentials);
            Response response = request.get();
            ResponseUtil.checkResponse(response, true);
        }
        catch (Exception ex) {
            LOG.error("Failed to trigger preset {} for device '{}'", presetId, getContext().getIpAddressAsStr());
        }
    }

    @Override
    public void close() throws IOException {
        // Nothing to release, because the client belongs to the factory.
        return;
    }

    // ---- Private helpers ----

    private void init(Parameters capabilities) {
        ImmutableList<PtzCommandType> cmds = getSupportedPtzCommands(capabilities);
        initAbsolutePtzSupport(capabilities);
        initContinuousPtzSupport(cmds);
        if (supportsPresets(capabilities)) {
            // A missing count or a count of 0 leaves presets disabled, even when the supported
            // flag says yes.
            maxPresets = capabilities.getOrDefault("video_server.cam_ctrl.preset.number", Integer.class, 0);
            if (maxPresets > 0) {
                addPresetsCapability();
                // Wraps getPresets in a cached supplier with a ten-minute lifetime, so repeated
                // getPTZPresets calls do not each query setdata.
                presetsSupplier = new CachedSupplier<>(() -> getPresets(), 10, TimeUnit.MINUTES);
            }
        }
    }

    private void initContinuousPtzSupport(ImmutableList<PtzCommandType> cmds) {
        // DIRECT_256R is checked first and wins when both are listed; it uses the r-prefixed
        // parameters, while DIRECT_256D uses dpan, dtilt and plain zoom.
        if (containsDirect256R(cmds)) {
            panParam = "rpan";
            tiltParam = "rtilt";
            zoomParam = "rzoom";

            addPanTiltVelocityCapability();
            addZoomVelocityCapability();

        }
        else if (containsDirect256D(cmds)) {
            panParam = "dpan";
            tiltParam = "dtilt";
            zoomParam = "zoom";

            addPanTiltVelocityCapability();
            addZoomVelocityCapability();
        }
    }

    private void initAbsolutePtzSupport(Parameters capabilities) {
        // The range is a comma-separated list whose second element is passed first, so "-170,170"
        // gives panLimits(170, -170); tilt follows the same order.
        ImmutableList<Integer> panRange = capabilities.getValues("video_server.cam_ctrl.ptz.pan_range.abs_value", ',', Integer.class);
        if (!panRange.isEmpty()) {
            addAbsolutePanTiltCapability();
            addAbsoluteZoomCapability();

            // The zoom limits are the fixed values 900 and 10; tilt limits are added only when a
            // tilt range is listed.
            PTZLimits.Builder builder = PTZLimits.builder().panLimits(panRange.get(1), panRange.get(0))
                    .zoomLimits(900, 10);

            ImmutableList<Integer> tiltRange = capabilities.getValues("video_server.cam_ctrl.ptz.tilt_range.abs_value", ',', Integer.class);
            if (!tiltRange.isEmpty()) {
                builder.tiltLimits(tiltRange.get(1), tiltRange.get(0));
            }

            absoluteLimits = builder.build();
        }
    }

    private ImmutableList<PTZPreset> getPresets() {
        List<BasePtzPreset> presets = new ArrayList<>();
        // The setdata response is split into lines and each line is parsed as "KEY,value" by
        // parseSetDataElements.
        Parameters params = getSetData(client.target(baseUri).path("/setdata"));
        // The value is quoted, so "\"3\"" gives 3; a missing or unparsable value gives 0, which
        // marks no preset as home.
        int homePresetId = params.getOrDefault("PREHOME", (s) -> {
            try {
                return Integer.parseInt(s.replaceAll("\"", ""));
            }
            catch (Exception ex) {
                return 0;
            }
        }, 0);

        ImmutableList<Integer> enabledPresets = getEnabledPresetIndexes(params);
        if (!enabledPresets.isEmpty()) {
            ImmutableList<String> presetNames = params.getValues("PREPOSINAME", ',');
            enabledPresets.forEach((idx) -> {
                // Indexes are 0-based while preset numbers start at 1, so index 0 becomes preset
                // 1, named "1:Entrance" when PREPOSINAME has an entry and "1:" otherwise.
                int transIdx = idx + 1;
                String name = String.format("%d:", transIdx);
                try {
                    name = String.format("%d:%s", transIdx, presetNames.get(idx).replaceAll("\"", "").trim());
                }
                catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
                    // Keep the number-only name
                }

                // A preset is marked home only when PREHOME is nonzero and equals its number.
                presets.add(new PanasonicPtzPreset(this, name, transIdx, homePresetId != 0 && (homePresetId == transIdx)));
            });
        }

        // Sorted by BasePtzPreset's natural order before the result is frozen into an immutable
        // list.
        Collections.sort(presets);

        return ImmutableList.copyOf(presets);
    }

    private ImmutableList<Integer> getEnabledPresetIndexes(Parameters params) {
        ImmutableList.Builder<Integer> builder = ImmutableList.builder();

        Optional<String> presetEnableMap = params.get("PREPOSI");
        if (presetEnableMap.isPresent()) {
            // Each '1' marks an enabled slot, so "\"10100\"" gives indexes 0 and 2, which become
            // presets 1 and 3.
            String map = presetEnableMap.get().replaceAll("\"", "");
            for (int i = 0; i < map.length(); i++) {
                if (map.charAt(i) == '1') {
                    builder.add(i);
                }
            }
        }

        return builder.build();
    }

    @SuppressWarnings("unused")
    private static int compare(PTZPreset p1, PTZPreset p2) {
        return ((BasePtzPreset)p1).compareTo((BasePtzPreset)p2);
    }

    private boolean supportsPresets(Parameters capabilities) {
        // BooleanUtils.toBoolean accepts values such as "yes", "true" or "on"; a missing key
        // defaults to "no", which is false.
        return BooleanUtils.toBoolean(capabilities.getOrDefault("video_server.cam_ctrl.preset.supported", "no"));
    }

    private ImmutableList<PtzCommandType> getSupportedPtzCommands(Parameters capabilities) {
        // If no command list is reported, the fallback of CAMCTRL plus DEFAULT_ZOOM is used, and
        // it holds neither direct command, so velocity control stays off.
        ImmutableList<PtzCommandType> cmds = capabilities.getValues("video_server.cam_ctrl.ptz.command", ',', PtzCommandType::fromString);
        if (cmds.isEmpty()) {
            LOG.info("Using default PTZ command list");
            cmds = ImmutableList.of(PtzCommandType.CAMCTRL, PtzCommandType.DEFAULT_ZOOM);
        }

        return cmds;
    }

    private boolean containsDirect256D(ImmutableList<PtzCommandType> cmds) {
        return cmds.stream().filter((p) -> p == PtzCommandType.DIRECT_256D).findFirst().isPresent();
    }

    private boolean containsDirect256R(ImmutableList<PtzCommandType> cmds) {
        return cmds.stream().filter((p) -> p == PtzCommandType.DIRECT_256R).findFirst().isPresent();
    }

    private Parameters getParameters(WebTarget target) {
        try {
            Invocation.Builder invocationBuilder = target.request(MediaType.TEXT_PLAIN);
            HttpClientUtil.addAuthentication(invocationBuilder, credentials);
            String response = invocationBuilder.get(String.class);
            // The body is split on breaking whitespace before Parameters reads the tokens; any
            // failure is converted by ResponseUtil.
            return Parameters.parse(response, CharMatcher.breakingWhitespace());
        }
        catch (Exception ex) {
            throw ResponseUtil.toProperException(ex);
        }
    }

    private Parameters getSetData(WebTarget target) {
        try {
            Invocation.Builder invocationBuilder = target.request(MediaType.TEXT_PLAIN);
            HttpClientUtil.addAuthentication(invocationBuilder, credentials);
            String response = invocationBuilder.get(String.class);
            // Unlike getParameters, the body is split only on CR and LF, and each line goes to the
            // comma-based element parser.
            return Parameters.parse(response, PanasonicPtzController::parseSetDataElements, CharMatcher.anyOf("\r\n"));
        }
        catch (Exception ex) {
            throw ResponseUtil.toProperException(ex);
        }
    }

    private static ImmutableMap<String, String> parseSetDataElements(Iterable<String> items) {
        Map<String, String> map = new HashMap<>();
        items.forEach((item) -> {
            int index = item.indexOf(',');
            // Only the first comma separates key from value, so "PREPOSINAME,\"A\",\"B\"" keeps
            // "\"A\",\"B\"" as one value for a later getValues split; lines with no comma or a
            // leading comma are dropped, and for duplicate keys the last one wins.
            if (index > 0) {
                String key = item.substring(0, index);
                String value = item.substring(index+1);
                map.put(key, value);
            }
        });

        return ImmutableMap.<String, String>builder().putAll(map).build();
    }
}
