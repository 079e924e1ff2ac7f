package com.meldavik.camera.driver.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;
import com.meldavik.vms.util.OptionalUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base implementation of {@link PTZController} that will contain various common methods that all implementations will
 * likely need.
 */
public abstract class BasePTZController implements PTZController {
    private DriverContext context;
    /**
     * TreeSet keeps capabilities sorted by their natural order, so getCapabilities returns a
     * stable order. Adding the same capability twice has no effect.
     */
    private Set<Capabilities> capabilities;
    /**
     * The whole PTZPosition is replaced, never changed in place. Volatile lets readers on other
     * threads see the latest replacement.
     */
    private volatile PTZPosition velocityPosition;

    public BasePTZController(DriverContext context) {
        this.context = Objects.requireNonNull(context);
        this.capabilities = new TreeSet<>();
        // All axes start empty, so every velocity getter reports 0 until a value is set.
        this.velocityPosition = new PTZPosition(Optional.empty(), Optional.empty(), Optional.empty());
    }

    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        // Returns a copy, so callers cannot change the internal set.
        return ImmutableSet.copyOf(this.capabilities);
    }

    @Override
    public boolean supportsPTZPresets() {
        return this.capabilities.contains(Capabilities.GET_PTZ_PRESETS);
    }

    @Override
    public boolean supportsPTZPatterns() {
        return this.capabilities.contains(Capabilities.GET_PTZ_PATTERNS);
    }

    @Override
    public boolean supportsPanTiltVelocity() {
        return this.capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY);
    }

    @Override
    public boolean supportsZoomVelocity() {
        return this.capabilities.contains(Capabilities.SET_ZOOM_VELOCITY);
    }

    @Override
    public boolean supportsAbsolutPositioning() {
        return this.capabilities.contains(Capabilities.SET_POSITION);
    }

    @Override
    public int getPanVelocity() {
        // An axis that was never set reads as 0.
        return this.velocityPosition.getX().orElse(0);
    }

    @Override
    public int getTiltVelocity() {
        return this.velocityPosition.getY().orElse(0);
    }

    @Override
    public int getZoomVelocity() {
        return velocityPosition.getZ().orElse(0);
    }

    /**
     * Set the pan/tilt/zoom velocity for the camera. When any velocity argument is not provided, then the
     * velocity value already set for that field will remain as is.<br/>
     * <br/>
     * This method is called from within {@link PTZController#setVelocity(Optional, Optional, Optional)}
     *
     * @param panVelocity  Pan velocity to set.
     * @param tiltVelocity Tilt velocity to set.
     * @param zoomVelocity Zoom velocity to set.
     */
    protected abstract void setPTZVelocity(Optional<Integer> panVelocity,
                                           Optional<Integer> tiltVelocity,
                                           Optional<Integer> zoomVelocity);

    @Override
    public void setVelocity(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity,
                            Optional<Integer> zoomVelocity) {

        // Each missing argument keeps the stored value. For example, stored (10, 5, empty) with
        // call (empty, 20, 3) gives (10, 20, 3). The subclass always receives the full merged
        // values, not only the changed axes.
        this.velocityPosition = new PTZPosition(OptionalUtil.or(panVelocity, this.velocityPosition.getX()),
                OptionalUtil.or(tiltVelocity, this.velocityPosition.getY()),
                OptionalUtil.or(zoomVelocity, this.velocityPosition.getZ()));


        // The new values are stored before the device call, so the getters already report them
        // even if setPTZVelocity throws.
        this.setPTZVelocity(this.velocityPosition.getX(), this.velocityPosition.getY(), velocityPosition.getZ());
    }

    @Override
    public void fieldOfViewPanTilt(final int panOffset, final int tiltOffset) {
        // Unsupported by default; subclasses that add RELATIVE_PAN_TILT need to override this.
        throw new UnsupportedOperationException();
    }

    @Override
    public ImmutableList<PTZPattern> getPTZPatterns() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ImmutableList<PTZPreset> getPTZPresets() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void triggerPresetByIndex(int presetIndex) throws NoSuchPresetException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String createPreset(final Integer ptzPresetIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deletePreset(String presetId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void repositionPreset(String presetId) {
        throw new UnsupportedOperationException();
    }

    protected DriverContext getContext() {
        return this.context;
    }

    /**
     * This method should be called by inheriting classes to add that capability to the supported set.
     */
    @SuppressWarnings("all")
    protected void addPanTiltVelocityCapability() {
        // supportsPanTiltVelocity tests only SET_PAN_TILT_VELOCITY; the two GET entries only show
        // up in getCapabilities.
        this.capabilities.add(Capabilities.SET_PAN_TILT_VELOCITY);
        this.capabilities.add(Capabilities.GET_TILT_VELOCITY);
        this.capabilities.add(Capabilities.GET_PAN_VELOCITY);
    }

    /**
     * This method should be called by inheriting classes to add that capability to the supported set.
     */
    @SuppressWarnings("all")
    protected void addZoomVelocityCapability() {
        this.capabilities.add(Capabilities.SET_ZOOM_VELOCITY);
        this.capabilities.add(Capabilities.GET_ZOOM_VELOCITY);
    }

    /**
     * This method should be called by inheriting classes to add that capability to the supported set.
     */
    @SuppressWarnings("all")
    public void addAbsolutePanTiltCapability() {
        // supportsAbsolutPositioning tests SET_POSITION, so calling either this or
        // addAbsoluteZoomCapability turns it on.
        this.capabilities.add(Capabilities.SET_POSITION);
        this.capabilities.add(Capabilities.GET_POSITION);
    }

    /**
     * This method should be called by inheriting classes to add that capability to the supported set.
     */
    @SuppressWarnings("all")
    public void addAbsoluteZoomCapability() {
        this.capabilities.add(Capabilities.SET_POSITION);
        this.capabilities.add(Capabilities.GET_POSITION);
    }

    /**
     * This method should be called by inheriting classes to add that capability to the supported set.
     */
    @SuppressWarnings("all")
    public void addPresetsCapability() {
        // Makes supportsPTZPresets return true.
        this.capabilities.add(Capabilities.GET_PTZ_PRESETS);
        this.capabilities.add(Capabilities.TRIGGER_PTZ_PRESETS);
    }

    /**
     * This method should be called by inheriting classes to add that capability to the supported set.
     */
    @SuppressWarnings("all")
    public void addPatternsCapability() {
        // Makes supportsPTZPatterns return true.
        this.capabilities.add(Capabilities.GET_PTZ_PATTERNS);
        this.capabilities.add(Capabilities.TRIGGER_PTZ_PATTERNS);
    }

    /**
     * This method should be called by inheriting classes to add that capability to the supported set.
     */
    @SuppressWarnings("all")
    public void addFieldOfViewPanTiltCapability() {
        this.capabilities.add(Capabilities.RELATIVE_PAN_TILT);
    }
}
