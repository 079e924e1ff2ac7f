/*
 * Drives one PTZ channel of a camera through the Hikvision client. The constructor runs init,
 * which reads the channel's support flags and the device's capability report. From these it
 * registers capabilities on the base class, records home-position support and derives the velocity
 * and position limits. Defaults fill in any range the device does not report. Positions, presets
 * and patterns are fetched from the device on every call. Only the limits and the home flag are
 * stored.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.core.BasePTZController;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.hikvision.HikvisionClient;
import com.meldavik.vms.util.OptionalUtil;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikvisionPtzController extends BasePTZController {
    private static final Logger LOG = LoggerFactory.getLogger(HikvisionPtzController.class);

    private int channelId;
    private HikvisionClient device;

    private PTZLimits velocityLimits;
    private PTZLimits positionLimits;

    /**
     * Starts false and is replaced in init. getPTZPresets reads it to decide whether to add a home
     * entry.
     */
    private boolean supportsHomePreset;

    public HikvisionPtzController(DriverContext context, HikvisionClient device, PTZChannel channel) {
        super(context);
        this.device = Objects.requireNonNull(device);
        this.supportsHomePreset = false;
        
        // Has to run after the client is stored, because init queries the device for capabilities.
        init(Objects.requireNonNull(channel));
    }

    @Override
    public PTZPosition getPosition() {
        PTZStatus status = device.getPTZStatus(channelId);
        if (status != null && status.getCurrentPosition() != null) {
            AbsoluteHigh current = status.getCurrentPosition();
            return new PTZPosition(current.getX(), current.getY(), current.getZ());
        }

        // When the device gives no status or no current position, (0, 0, 0) is returned rather
        // than null.
        return new PTZPosition(
                Optional.of(0),
                Optional.of(0),
                Optional.of(0)
        );
    }

    @Override
    public PTZLimits getPositionLimits() {
        return positionLimits;
    }

    @Override
    public void setPosition(PTZPosition position) {
        // The current position is read first, so it can supply any axis the requested position
        // leaves empty. This costs one extra status query per move.
        PTZPosition current = getPosition();

        device.absolutePTZ(AbsolutePTZData.builder()
                        .withPan( OptionalUtil.or(position.getX(), current.getX()) )
                        .withTilt( OptionalUtil.or(position.getY(), current.getY()) )
                        .withZoom( OptionalUtil.or(position.getZ(), current.getZ()) )
                        .build(),
                channelId
        );
    }

    @Override
    public PTZLimits getVelocityLimits() {
        return velocityLimits;
    }

    @Override
    protected void setPTZVelocity(
            Optional<Integer> panVelocity,
            Optional<Integer> tiltVelocity,
            Optional<Integer> zoomVelocity
    ) {
        // Empty Optionals are passed through to the device payload unchanged.
        ContinuousPTZData ptz = new ContinuousPTZData();

        ptz.setPan(panVelocity);
        ptz.setTilt(tiltVelocity);
        ptz.setZoom(zoomVelocity);

        device.continuousPTZ(ptz, channelId);
    }

    @Override
    public ImmutableList<PTZPattern> getPTZPatterns() {
        ImmutableList.Builder<PTZPattern> builder = ImmutableList.builder();
        // Queries the device on each call, so a new pattern shows up without rebuilding the
        // controller.
        for (DevicePTZPattern pattern : device.getPTZPatterns(channelId).getPatterns()) {
            builder.add(new HikvisionPTZPattern(device, pattern, channelId));
        }
        return builder.build();
    }

    @Override
    public ImmutableList<PTZPreset> getPTZPresets() {
        ImmutableList.Builder<PTZPreset> builder = ImmutableList.builder();

        // The home entry is added first, so it comes before the device's own presets in the list.
        if (supportsHomePreset) {
            builder.add(new HikvisionPTZPreset(
                        device,
                        DevicePTZPreset.builder().asHomePreset().build(),
                        channelId
                    )
            );
        }
        
        for (DevicePTZPreset preset : device.getPTZPresets(channelId).getPresets()) {
            builder.add(new HikvisionPTZPreset(device, preset, channelId));
        }
        
        return builder.build();
    }

    private void init(PTZChannel channel) {
        this.channelId = channel.getId();

        // Only the pan flag adds absolute pan/tilt positioning. A camera that reports tilt without
        // pan gets velocity control only. A flag that is absent counts as false.
        if (channel.getIsPanSupported().orElse(false)) {
            addAbsolutePanTiltCapability();
            addPanTiltVelocityCapability();
        }
        if (channel.getIsTiltSupported().orElse(false)) {
            addPanTiltVelocityCapability();
        }
        if (channel.getIsZoomSupported().orElse(false)) {
            addZoomVelocityCapability();
        }

        // Presets and patterns are offered only when the device reports room for at least one of
        // them.
        PTZChannelCapability caps = device.getPTZChannelCapabilities(channel.getId());
        if (caps.getMaxPresets() > 0) {
            addPresetsCapability();
        }
        if (caps.getMaxPatterns() > 0) {
            addPatternsCapability();
        }


        supportsHomePreset = caps.isSupportsHomePosition();

        // Must come after the capabilities are added above, because initLimits checks them through
        // the supports* methods.
        initLimits(caps);
    }
    
    private void initLimits(PTZChannelCapability caps) {
        PTZLimits.Builder builder = PTZLimits.builder();

        // Without reported continuous limits, pan and tilt velocity each fall back to the range
        // -100 to 100.
        if (supportsPanTiltVelocity()) {
            PanTiltSpace space = caps
                    .getContinuousPanTiltLimits()
                    .orElse(
                        PanTiltSpace.builder()
                            .withXRange(new Range(-100, 100))
                            .withYRange(new Range(-100, 100))
                            .build()
                    );

            // The limits builder takes the maximum first and the minimum second. For the default
            // this gives panLimits(100, -100).
            builder
                    .panLimits(space.getXRange().getMax(), space.getXRange().getMin())
                    .tiltLimits(space.getYRange().getMax(), space.getYRange().getMin());
        }

        if (supportsZoomVelocity()) {
            ZoomSpace zoom = caps
                    .getContinuousZoomLimits()
                    .orElse(
                        ZoomSpace.builder()
                                .withRange(-100, 100)
                                .build()
                    );
            builder
                    .zoomLimits(zoom.getZRange().getMax(), zoom.getZRange().getMin());
        }

        velocityLimits = builder.build();
        // A fresh builder stops the position limits from inheriting the velocity ranges set above.
        builder = PTZLimits.builder();

        // Without reported absolute limits, pan defaults to 0 to 3600 and tilt to -900 to 2700.
        if (supportsAbsolutPositioning()) {
            PanTiltSpace space = caps
                    .getAbsolutePanTiltLimits()
                    .orElse(
                        PanTiltSpace.builder()
                            .withXRange(new Range(0, 3600))
                            .withYRange(new Range(-900, 2700))
                            .build()
                    );

            builder
                    .panLimits(space.getXRange().getMax(), space.getXRange().getMin())
                    .tiltLimits(space.getYRange().getMax(), space.getYRange().getMin());
        }

        // Zoom position limits need both zoom velocity and absolute positioning. A zoom-only
        // camera with no pan support therefore gets pan, tilt and zoom velocity limits but empty
        // position limits. Otherwise the default zoom range is 0 to 1000.
        if (supportsZoomVelocity() && supportsAbsolutPositioning()) {
            ZoomSpace zoom = caps
                    .getAbsoluteZoomLimits()
                    .orElse(
                        ZoomSpace.builder()
                                .withRange(0, 1000)
                                .build()
                    );
            builder
                    .zoomLimits(zoom.getZRange().getMax(), zoom.getZRange().getMin());
        }
        
        positionLimits = builder.build();
    }
}
