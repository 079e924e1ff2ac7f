/*
 * Adapts an ONVIF PTZ service to the driver's PTZController interface for one media profile. At
 * construction it queries the profile's PTZ node once, derives the capability set and the position
 * and velocity limits, and every public operation later checks that fixed set before building a
 * SOAP request carrying the profile token. Positions, velocities and limits cross the interface as
 * integers equal to the device's float values times 1000, and are divided back before sending. The
 * current continuous velocity lives in one mutable PTZSpeed that each setVelocity call updates and
 * resends, and that the velocity getters read back without asking the device.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.PTZNode;
import org.onvif.ver10.schema.PTZPresetTourOperation;
import org.onvif.ver10.schema.PTZSpaces;
import org.onvif.ver10.schema.PTZSpeed;
import org.onvif.ver10.schema.PTZVector;
import org.onvif.ver10.schema.PresetTour;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.Space1DDescription;
import org.onvif.ver10.schema.Space2DDescription;
import org.onvif.ver10.schema.Vector1D;
import org.onvif.ver10.schema.Vector2D;
import org.onvif.ver20.ptz.wsdl.AbsoluteMove;
import org.onvif.ver20.ptz.wsdl.AbsoluteMoveResponse;
import org.onvif.ver20.ptz.wsdl.ContinuousMove;
import org.onvif.ver20.ptz.wsdl.ContinuousMoveResponse;
import org.onvif.ver20.ptz.wsdl.GetNode;
import org.onvif.ver20.ptz.wsdl.GetNodeResponse;
import org.onvif.ver20.ptz.wsdl.GetPresetTours;
import org.onvif.ver20.ptz.wsdl.GetPresetToursResponse;
import org.onvif.ver20.ptz.wsdl.GetPresets;
import org.onvif.ver20.ptz.wsdl.GetPresetsResponse;
import org.onvif.ver20.ptz.wsdl.GetStatus;
import org.onvif.ver20.ptz.wsdl.GetStatusResponse;
import org.onvif.ver20.ptz.wsdl.GotoHomePosition;
import org.onvif.ver20.ptz.wsdl.GotoHomePositionResponse;
import org.onvif.ver20.ptz.wsdl.GotoPreset;
import org.onvif.ver20.ptz.wsdl.GotoPresetResponse;
import org.onvif.ver20.ptz.wsdl.OperatePresetTour;
import org.onvif.ver20.ptz.wsdl.OperatePresetTourResponse;
import org.onvif.ver20.ptz.wsdl.RemovePreset;
import org.onvif.ver20.ptz.wsdl.RemovePresetResponse;
import org.onvif.ver20.ptz.wsdl.SetPreset;
import org.onvif.ver20.ptz.wsdl.SetPresetResponse;
import org.onvif.ver20.ptz.wsdl.Stop;
import org.onvif.ver20.ptz.wsdl.StopResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifPtzClient implements PTZController {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifPtzClient.class);

    /**
     * Device values are floats; multiplying by 1000 and rounding gives the integer units used by
     * PTZPosition, PTZLimits and the velocity getters, so 0.25 becomes 250 and 250 becomes 0.25 on
     * the way back.
     */
    private static final int ptzScaleFactor =1000;

    private final OnvifService ptzService;
    /**
     * Sent with every request so the device applies it to this profile's PTZ configuration; also
     * used as the log key during capability detection.
     */
    private final String profileToken;
    /**
     * Fixed at construction by initCapabilities; empty when the profile has no usable PTZ
     * configuration, node token or node, which isConfigured reports as not configured.
     */
    private final ImmutableSet<Capabilities> capabilities;
    /**
     * Velocity staged for continuous moves; starts at zero on all three axes and keeps each axis
     * until setVelocity changes it, so an axis omitted in a later call reuses its previous value.
     */
    private PTZSpeed ptzVelocity;
    /**
     * Set by initCapabilities only when the node allows presets; when true, getPTZPresets prepends
     * a Home entry.
     */
    private boolean homeSupported;
    /**
     * Built by initCapabilities; non-null whenever SET_POSITION is in the capability set, since
     * both are set in the same branch.
     */
    private PTZLimits ptzPositionLimits;
    /**
     * Built by initCapabilities only if a continuous pan/tilt or zoom velocity space gave finite
     * ranges.
     */
    private PTZLimits ptzVelocityLimits;

    /**
     * Issues a GetNode request and a GetPresetTours probe through ptzService while constructing,
     * so the service must already be able to reach the device.
     */
    public OnvifPtzClient(OnvifService ptzService, Profile profile, Optional<Credentials> credentials, AtomicInteger deviceTimeOffset) {
        Preconditions.checkNotNull(ptzService);
        Preconditions.checkNotNull(profile);

        this.ptzService = ptzService;
        this.profileToken = profile.getToken();
        PTZConfiguration ptz = profile.getPTZConfiguration();
        // The limit fields are reset before initCapabilities runs because that method assigns
        // them; resetting them afterwards would discard the limits it found. profileToken is set
        // earlier for the same reason, since initCapabilities sends and logs it.
        ptzPositionLimits = null;
        ptzVelocityLimits = null;
        capabilities = initCapabilities(ptz);
        float val = 0.0f;
        // All three axes are created up front so setVelocity and the velocity getters can call
        // getPanTilt and getZoom without null checks.
        this.ptzVelocity = new PTZSpeed();
        Vector2D ptVelocity = new Vector2D();
        ptVelocity.setX(val);
        ptVelocity.setY(val);
        ptzVelocity.setPanTilt(ptVelocity);
        Vector1D zVelocity = new Vector1D();
        zVelocity.setX(val);
        ptzVelocity.setZoom(zVelocity);
    }

    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        return capabilities;
    }

    @Override
    public boolean isConfigured() {
        return !capabilities.isEmpty();
    }

    @Override
    public void triggerPreset(String name) {

        if(!capabilities.contains(Capabilities.TRIGGER_PTZ_PRESETS)){
            throw new UnsupportedOperationException();
        }
        GotoPreset gtp = new GotoPreset();
        gtp.setProfileToken(profileToken);
        gtp.setPresetToken(name);
        ptzService.execute(gtp, "http://www.onvif.org/ver20/ptz/wsdl/GotoPreset",
                GotoPresetResponse.class);

    }

    @Override
    public void triggerPresetByIndex(int presetIndex) throws NoSuchPresetException {
        // Index-based preset selection is not offered by this client; callers pass a token to
        // triggerPreset instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void gotoHomePreset() {

        if(!capabilities.contains(Capabilities.TRIGGER_PTZ_PRESETS)){
            throw new UnsupportedOperationException();
        }
        GotoHomePosition ghp = new GotoHomePosition();
        ghp.setProfileToken(profileToken);
        ptzService.execute(ghp, "http://www.onvif.org/ver20/ptz/wsdl/GotoHomePosition",
                GotoHomePositionResponse.class);
    }

    @Override
    public void triggerPattern(String name) {
        if(!capabilities.contains(Capabilities.TRIGGER_PTZ_PATTERNS)){
            throw new UnsupportedOperationException();
        }

        OperatePresetTour opt = new OperatePresetTour();
        opt.setPresetTourToken(name);
        opt.setProfileToken(profileToken);
        opt.setOperation(PTZPresetTourOperation.START);
        ptzService.execute(opt, "http://www.onvif.org/ver20/ptz/wsdl/OperatePresetTour",
                OperatePresetTourResponse.class);
    }

    /**
     * Get Pan/Tilt minimum and maximum range from the first space matching the uri.
     *
     * @return true if found min/max
     */
    private boolean getPTLimits(PTZLimits.Builder limits, String uri, List<Space2DDescription> spaces) {
        boolean found = false;
        if (spaces != null && !spaces.isEmpty()) {
            for (Space2DDescription space : spaces) {
                // Only the space whose URI equals the profile's default space is used; the break
                // at the end stops after the first match even if its ranges were unusable.
                if (!uri.equals(space.getURI()))
                    continue;
                FloatRange range = space.getXRange();
                if (range != null) {
                    float min = range.getMin();
                    float max = range.getMax();
                    // An infinite bound marks the axis as unlimited and cannot be scaled to an
                    // int, so such a range is logged and left unset while the other axis may still
                    // count as found.
                    if (min != Float.NEGATIVE_INFINITY && min != Float.POSITIVE_INFINITY &&
                            max != Float.NEGATIVE_INFINITY && max != Float.POSITIVE_INFINITY) {
                        // The builder takes the maximum first: an X range of -1..1 becomes
                        // panLimits(1000, -1000).
                        limits.panLimits(Math.round(max * ptzScaleFactor), Math.round(min * ptzScaleFactor));
                        found = true;
                    } else {
                        LOG.debug("Pan min and/or max limits for {} are disabled", uri);
                    }
                }
                range = space.getYRange();
                if (range != null) {
                    float min = range.getMin();
                    float max = range.getMax();
                    if (min != Float.NEGATIVE_INFINITY && min != Float.POSITIVE_INFINITY &&
                            max != Float.NEGATIVE_INFINITY && max != Float.POSITIVE_INFINITY) {
                        // Same conversion as pan, e.g. a Y range of -0.5..0.5 becomes
                        // tiltLimits(500, -500).
                        limits.tiltLimits(Math.round(max * ptzScaleFactor), Math.round(min * ptzScaleFactor));
                        found = true;
                    } else {
                        LOG.debug("Tilt min and/or max limits for {} are disabled", uri);
                    }
                }
                break;
            }

        }
        return found;
    }

    /**
     * Get Zoom minimum and maximum range from the first space matching the uri.
     *
     * @return true if found min/max
     */
    private boolean getZLimits(PTZLimits.Builder limits, String uri, List<Space1DDescription> spaces) {
        boolean found = false;
        if (spaces != null && !spaces.isEmpty()) {
            for (Space1DDescription space : spaces) {
                if (!uri.equals(space.getURI()))
                    continue;
                FloatRange range = space.getXRange();
                if (range != null) {
                    float min = range.getMin();
                    float max = range.getMax();
                    if (min != Float.NEGATIVE_INFINITY && min != Float.POSITIVE_INFINITY &&
                            max != Float.NEGATIVE_INFINITY && max != Float.POSITIVE_INFINITY) {
                        // Example: a zoom range of 0..1 gives zoomLimits(1000, 0); both breaks
                        // leave the loop after the first matching space.
                        limits.zoomLimits(Math.round(max * ptzScaleFactor), Math.round(min * ptzScaleFactor));
                        found = true;
                        break;
                    } else {
                        LOG.debug("Zoom min and/or max limits for {} are disabled", uri);
                    }
                }
                break;
            }
        }
        return found;
    }

    /**
     * Not every camera can support pan/tilt and velocity/position spaces.
     * Initialize Capabilities based on what the camera supports.
     */
    private ImmutableSet<Capabilities> initCapabilities(PTZConfiguration ptz) {
        ImmutableSet.Builder<Capabilities> builder = ImmutableSet.builder();
        // Each early return yields an empty set, which leaves the controller unconfigured and
        // every guarded operation throwing UnsupportedOperationException.
        if (ptz == null) {
            LOG.debug("Empty PTZConfiguration for profile {}", profileToken);
            return builder.build();
        }

        String nodeToken = ptz.getNodeToken();
        if (Strings.isNullOrEmpty(nodeToken)) {
            LOG.debug("Empty PTZ node token for profile {}", profileToken);
            return builder.build();
        }
        LOG.debug("PTZ node token for profile {} is {}", profileToken, nodeToken);

        GetNode gn = new GetNode();
        gn.setNodeToken(nodeToken);
        // A failure of this call is not caught here, so it escapes the constructor, unlike the
        // preset and pattern checks below which swallow exceptions.
        PTZNode node = ptzService.execute(gn, "http://www.onvif.org/ver20/ptz/wsdl/GetNode",
                GetNodeResponse.class).getPTZNode();
        if (node == null) {
            LOG.debug("Empty PTZ node for node token {}", nodeToken);
            return builder.build();
        }

        PTZSpaces spaces = node.getSupportedPTZSpaces();

        if (spaces == null) {
            LOG.debug("spaces is empty");
        } else {
            // Absolute position spaces decide GET_POSITION and SET_POSITION; finite pan/tilt
            // limits or finite zoom limits alone are enough.
            PTZLimits.Builder limits = PTZLimits.builder();
            boolean ptLimits = getPTLimits(limits,
                    ptz.getDefaultAbsolutePantTiltPositionSpace(),
                    spaces.getAbsolutePanTiltPositionSpace());
            boolean zLimits = getZLimits(limits,
                    ptz.getDefaultAbsoluteZoomPositionSpace(),
                    spaces.getAbsoluteZoomPositionSpace());
            if (ptLimits || zLimits) {
                ptzPositionLimits = limits.build();
                builder.add(Capabilities.GET_POSITION);
                builder.add(Capabilities.SET_POSITION);
                // A fresh builder keeps position ranges out of the velocity limits; when nothing
                // was found the current builder has no ranges set and is simply reused.
                limits = PTZLimits.builder();
            } else {
                LOG.debug("no absolute spaces");
            }

            ptLimits = getPTLimits(limits,
                    ptz.getDefaultContinuousPanTiltVelocitySpace(),
                    spaces.getContinuousPanTiltVelocitySpace());
            zLimits = getZLimits(limits,
                    ptz.getDefaultContinuousZoomVelocitySpace(),
                    spaces.getContinuousZoomVelocitySpace());
            // Velocity limits are stored if either group has a range, but each group grants only
            // its own capabilities, so a zoom-only camera gets SET_ZOOM_VELOCITY without any
            // pan/tilt capability.
            if (ptLimits || zLimits) {
                ptzVelocityLimits = limits.build();
                if (ptLimits) {
                    builder.add(Capabilities.GET_PAN_VELOCITY);
                    builder.add(Capabilities.GET_TILT_VELOCITY);
                    builder.add(Capabilities.SET_PAN_TILT_VELOCITY);
                } else {
                    LOG.debug("no continuous pan/tilt space");
                }
                if (zLimits) {
                    builder.add(Capabilities.GET_ZOOM_VELOCITY);
                    builder.add(Capabilities.SET_ZOOM_VELOCITY);
                } else {
                    LOG.debug("no continuous zoom space");
                }
            }
        }

        try {
            // A node allowing zero presets grants no preset capabilities and leaves homeSupported
            // false; any exception while reading these values is logged and likewise grants
            // nothing.
            if (node != null && node.getMaximumNumberOfPresets() > 0) {
                builder.add(Capabilities.GET_PTZ_PRESETS);
                builder.add(Capabilities.TRIGGER_PTZ_PRESETS);
                this.homeSupported = node.isHomeSupported();
            }
        } catch (Exception ex) {
            LOG.debug("no presets");
        }

        try {
            // The tour list itself is ignored: a successful call is taken as support for patterns,
            // and any exception as no support.
            GetPresetTours gpt = new GetPresetTours();
            gpt.setProfileToken(profileToken);
            ptzService.execute(gpt,
                    "http://www.onvif.org/ver20/ptz/wsdl/GetPresetTours",
                    GetPresetToursResponse.class);
            builder.add(Capabilities.GET_PTZ_PATTERNS);
            builder.add(Capabilities.TRIGGER_PTZ_PATTERNS);
        } catch (Exception ex) {
            LOG.debug("no patterns");
        }

        return builder.build();
    }

    @Override
    public PTZPosition getPosition() {

        if(!capabilities.contains(Capabilities.GET_POSITION)){
            throw new UnsupportedOperationException();
        }
        
        LOG.debug("Getting PTZ position");

        PTZPosition position = null;
        GetStatus gs = new GetStatus();
        gs.setProfileToken(profileToken);
        // Reads the live status from the device on each call, unlike the velocity getters which
        // return stored values.
        PTZVector vector = ptzService.execute(gs,
                "http://www.onvif.org/ver20/ptz/wsdl/GetStatus",
                GetStatusResponse.class).getPTZStatus().getPosition();
        if (vector == null) {
            LOG.debug("Position is empty");
        } else {
            Vector2D pt = vector.getPanTilt();
            if (pt == null) {
                LOG.debug("Pan/tilt is empty");
            } else {
                position = new PTZPosition();
                // Example: a device pan of 0.25 and tilt of -0.5 become X=250 and Y=-500.
                position.setX(Optional.of(Math.round(pt.getX() * ptzScaleFactor)));
                position.setY(Optional.of(Math.round(pt.getY() * ptzScaleFactor)));
            }

            Vector1D z = vector.getZoom();
            if (z == null) {
                LOG.debug("Zoom is empty");
            } else {
                // Zoom may arrive without pan/tilt, so the position is created on demand and X and
                // Y are then left unset.
                if (position == null) position = new PTZPosition();
                position.setZ(Optional.of(Math.round(z.getX() * ptzScaleFactor)));
            }
        }

        if (position != null) {
            return position;
        }

        // A status with neither pan/tilt nor zoom is reported as unsupported rather than returned
        // as null.
        throw new UnsupportedOperationException();
    }

    @Override
    public PTZLimits getPositionLimits() {

        // Guarded by SET_POSITION, which initCapabilities grants in the same branch that builds
        // ptzPositionLimits.
        if(!capabilities.contains(Capabilities.SET_POSITION)){
            throw new UnsupportedOperationException();
        }

        return ptzPositionLimits;


    }

    @Override
    public void setPosition(PTZPosition position) {
        if(!capabilities.contains(Capabilities.SET_POSITION)){
            throw new UnsupportedOperationException();
        } 

        LOG.debug("Setting PTZ position");

        Optional<Integer> x = position.getX();
        Optional<Integer> y = position.getY();
        Optional<Integer> z = position.getZ();

        PTZVector vec = new PTZVector();
        // If only one of pan and tilt is given, the other is sent as 0.0; an absent zoom leaves
        // the zoom vector out of the request.
        if (x.isPresent() || y.isPresent()) {
            Vector2D panTilt = new Vector2D();
            // Example: x=500 with no y gives a PanTilt of (0.5, 0.0).
            panTilt.setX(x.isPresent() ? (float)x.get() / ((float)ptzScaleFactor) : 0.0f);
            panTilt.setY(y.isPresent() ? (float)y.get() / ((float)ptzScaleFactor) : 0.0f);
            vec.setPanTilt(panTilt);
        }

        if (z.isPresent()) {
            Vector1D zoom = new Vector1D();
            zoom.setX((float)z.get() / ((float)ptzScaleFactor));
            vec.setZoom(zoom);
        }

        AbsoluteMove am = new AbsoluteMove();
        am.setProfileToken(profileToken);
        am.setPosition(vec);
        ptzService.execute(am,
                "http://www.onvif.org/ver20/ptz/wsdl/AbsoluteMove",
                AbsoluteMoveResponse.class);

    }

    @Override
    public PTZLimits getVelocityLimits() {

        // Either velocity capability is enough; ptzVelocityLimits then holds the ranges for
        // whichever groups had finite spaces.
        if(!capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY) 
            && !capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)    ){
            throw new UnsupportedOperationException();
        }

        return ptzVelocityLimits;

    }

    /**
     * Starts a continuous move with the given velocities, scaled by ptzScaleFactor.
     * An axis whose resulting velocity is zero is stopped before the move is sent.
     *
     * @param panVelocity pan velocity, scaled by ptzScaleFactor
     * @param tiltVelocity tilt velocity, scaled by ptzScaleFactor
     * @param zoomVelocity zoom velocity, scaled by ptzScaleFactor; 1/-1 are treated as 100/-100
     */
    @Override
    public void setVelocity(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {

        if(!capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY) 
            && !capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)    ){
            throw new UnsupportedOperationException();
        }

        boolean stopPanTilt = false;
        boolean stopZoom = false;

        // Update pan/tilt velocity
        if (capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
            // Values are converted to device units and stored in ptzVelocity; an absent axis keeps
            // its old value, e.g. pan 500 followed by a call with only tilt 200 sends (0.5, 0.2).
            if (panVelocity.isPresent()) {
                ptzVelocity.getPanTilt().setX((float)panVelocity.get() / ((float)ptzScaleFactor));
            }
            if (tiltVelocity.isPresent()) {
                ptzVelocity.getPanTilt().setY((float)tiltVelocity.get() / ((float)ptzScaleFactor));
            }
            Vector2D pt = ptzVelocity.getPanTilt();
            // x=y=0 means stop pan/tilt
            stopPanTilt = pt != null && Float.compare(0.0f, pt.getX()) == 0 &&
                    Float.compare(0.0f, pt.getY()) == 0;
            if(LOG.isDebugEnabled()) { 
                LOG.debug("PanTilt: (stop={}, pan={}, tilt={}, x={}, y={})",
                        stopPanTilt, pt.getX(), pt.getY(), panVelocity.orElse(-1), tiltVelocity.orElse(-1));
            }
        }

        // Update zoom velocity.
        if(capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
            // stopZoom is only evaluated when a zoom value is given, so a stored zero zoom alone
            // never triggers a Stop.
            if (zoomVelocity.isPresent() ) {
                int zoomScaleFactor = 100;
                //Special case 1/-1 should be handled as strong zoom in/out as Velocity should be between 0-1/-1-0
                int zoomVel = zoomVelocity.get(); 
                // Example: zoom 1 becomes 100 and is sent as 0.1, -1 becomes -0.1, while 5 stays 5
                // and is sent as 0.005.
                zoomVel = (zoomVel==1 || zoomVel==-1)?(zoomVel*zoomScaleFactor):zoomVel;
                ptzVelocity.getZoom().setX((float)zoomVel / ((float)ptzScaleFactor));
                Vector1D zv = ptzVelocity.getZoom();
                // x=0 means stop zoom
                stopZoom = zv != null && Float.compare(0.0f, zv.getX()) == 0;
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Zoom: (stop={}, zoom={}, provided={}",
                            stopZoom, zv.getX(), zoomVelocity.orElse(-1));
                }
            }
        }

        // The Stop request names only the axes that reached zero, and the ContinuousMove below is
        // still sent afterwards with the full stored velocity, including those zero axes.
        if (stopZoom || stopPanTilt) {
            Stop stop = new Stop();
            stop.setProfileToken(profileToken);
            stop.setPanTilt(stopPanTilt);
            stop.setZoom(stopZoom);
            ptzService.execute(stop, "http://www.onvif.org/ver20/ptz/wsdl/Stop", StopResponse.class);
        }

        ContinuousMove cm = new ContinuousMove();
        cm.setProfileToken(profileToken);
        cm.setVelocity(ptzVelocity);
        ptzService.execute(cm, "http://www.onvif.org/ver20/ptz/wsdl/ContinuousMove", ContinuousMoveResponse.class);

    }

    @Override
    public int getPanVelocity() {
        // Returns the velocity stored by setVelocity, zero before any call, not a value read from
        // the device; a stored 0.5 returns 500.
        if (!capabilities.contains(Capabilities.GET_PAN_VELOCITY))
            throw new UnsupportedOperationException();
        return Math.round(ptzVelocity.getPanTilt().getX() * ptzScaleFactor);
    }

    @Override
    public int getTiltVelocity() {
        if (!capabilities.contains(Capabilities.GET_TILT_VELOCITY))
            throw new UnsupportedOperationException();
        return Math.round(ptzVelocity.getPanTilt().getY() * ptzScaleFactor);
    }

    @Override
    public int getZoomVelocity() {
        if (!capabilities.contains(Capabilities.GET_ZOOM_VELOCITY))
            throw new UnsupportedOperationException();
        // A zoom input of 1 was stored as 0.1, so it reads back as 100.
        return Math.round(ptzVelocity.getZoom().getX() * ptzScaleFactor);
    }

    @Override
    public ImmutableList<PTZPattern> getPTZPatterns() {
        if(!capabilities.contains(Capabilities.GET_PTZ_PATTERNS)){
            throw new UnsupportedOperationException();
        }
        GetPresetTours gpt = new GetPresetTours();
        gpt.setProfileToken(profileToken);
        GetPresetToursResponse gptr = ptzService.execute(gpt,
                "http://www.onvif.org/ver20/ptz/wsdl/GetPresetTours",
                GetPresetToursResponse.class);
        List<PresetTour> patterns = gptr.getPresetTour();
        ImmutableList.Builder<PTZPattern> builder = new ImmutableList.Builder<>();
        // Each tour token becomes the pattern name and the tour's name its description, so the
        // name can be passed back to triggerPattern; each pattern also holds this client.
        for (PresetTour pattern : patterns) {
            builder.add(OnvifPtzPattern.builder()
                    .name(pattern.getToken())
                    .description(pattern.getName())
                    .ptzClient(this)
                    .build());
        }

        return builder.build();
    }

    @Override
    public ImmutableList<PTZPreset> getPTZPresets() {

        if(!capabilities.contains(Capabilities.GET_PTZ_PRESETS)){
            throw new UnsupportedOperationException();
        }

        GetPresets gp = new GetPresets();
        gp.setProfileToken(profileToken);
        GetPresetsResponse gpr = ptzService.execute(gp,
                "http://www.onvif.org/ver20/ptz/wsdl/GetPresets",
                GetPresetsResponse.class);
        List<org.onvif.ver10.schema.PTZPreset> presets = gpr.getPreset();
        ImmutableList.Builder<PTZPreset> builder = new ImmutableList.Builder<>();
        // The Home entry comes first, with the literal "Home" as both values and the extra true
        // argument that the device presets do not get.
        if (this.homeSupported) {
            builder.add(new OnvifPtzPreset("Home", "Home", this, true));
        }
        // Device presets keep their token as the first value and name as the second, in the order
        // the device returned them.
        presets.forEach((p) -> builder.add(new OnvifPtzPreset(p.getToken(), p.getName(), this)));

        return builder.build();

    }

    @Override
    public void fieldOfViewPanTilt(int x, int y) {

        throw new UnsupportedOperationException();
    }

    @Override
    public String createPreset(Integer presetIndex) {

        // The decimal string of the index is sent as the preset name and returned, e.g. 7 gives
        // "7"; the token in the SetPreset response is not read.
        if(!capabilities.contains(Capabilities.PTZ_PRESET_CREATE)){
            throw new UnsupportedOperationException();
        }
        SetPreset setPreset = new SetPreset();
        setPreset.setProfileToken(profileToken);
        setPreset.setPresetName(presetIndex.toString());
        ptzService.execute(setPreset, "http://www.onvif.org/ver20/ptz/wsdl/SetPreset",
                SetPresetResponse.class);

        return presetIndex.toString();
    }

    @Override
    public void deletePreset(String presetToken) {

        if(!capabilities.contains(Capabilities.PTZ_PRESET_DELETE)){
            throw new UnsupportedOperationException();
        }

        // The token is removed from this profile's presets on the device; a Home entry from
        // getPTZPresets has no device token of its own.
        RemovePreset removePreset = new RemovePreset();
        removePreset.setProfileToken(profileToken);
        removePreset.setPresetToken(presetToken);
        ptzService.execute(removePreset, "http://www.onvif.org/ver20/ptz/wsdl/RemovePreset",
                RemovePresetResponse.class);
    }

    public void repositionPreset(String presetToken){
        // Sending SetPreset with an existing token asks the device to store the current position
        // under that preset; the token is also reused as its name.
        if(!capabilities.contains(Capabilities.PTZ_PRESET_REPOSITION)){
            throw new UnsupportedOperationException();
        }

        SetPreset setPreset = new SetPreset();
        setPreset.setProfileToken(profileToken);
        setPreset.setPresetName(presetToken);
        setPreset.setPresetToken(presetToken);
        ptzService.execute(setPreset, "http://www.onvif.org/ver20/ptz/wsdl/SetPreset",
                SetPresetResponse.class);
    }

}
