/*
 * Adapts an ONVIF imaging service to the focus and iris controller interface, turning the device's
 * float values into integers scaled by 1000 and back. The constructor reads the current imaging
 * settings and the move options once, derives the focus and iris limits and the default focus
 * speed, and records which capabilities the device supports. Each later operation checks that
 * capability set before sending one SOAP request, and throws UnsupportedOperationException if the
 * capability is missing. If construction fails, the set is empty and the service reference is
 * null, so each focus and iris operation throws. Focus velocity is not read from the device but
 * tracked locally between calls.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;

import org.onvif.ver10.schema.AbsoluteFocus;
import org.onvif.ver10.schema.AbsoluteFocusOptions;
import org.onvif.ver10.schema.ContinuousFocus;
import org.onvif.ver10.schema.ContinuousFocusOptions;
import org.onvif.ver10.schema.Exposure20;
import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.FocusConfiguration20;
import org.onvif.ver10.schema.FocusMove;
import org.onvif.ver10.schema.FocusStatus20;
import org.onvif.ver10.schema.ImagingSettings20;
import org.onvif.ver10.schema.MoveOptions20;
import org.onvif.ver10.schema.MoveStatus;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver20.imaging.wsdl.GetImagingSettings;
import org.onvif.ver20.imaging.wsdl.GetImagingSettingsResponse;
import org.onvif.ver20.imaging.wsdl.GetMoveOptions;
import org.onvif.ver20.imaging.wsdl.GetMoveOptionsResponse;
import org.onvif.ver20.imaging.wsdl.GetStatus;
import org.onvif.ver20.imaging.wsdl.GetStatusResponse;
import org.onvif.ver20.imaging.wsdl.Move;
import org.onvif.ver20.imaging.wsdl.MoveResponse;
import org.onvif.ver20.imaging.wsdl.SetImagingSettings;
import org.onvif.ver20.imaging.wsdl.SetImagingSettingsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifFocusIrisClient implements FocusIrisController {


    private static final Logger LOG = LoggerFactory.getLogger(OnvifFocusIrisClient.class);
    /** Multiplies SOAP units to integral values within API range, and vice-versa (rounding-off)*/
    private static final int scaleFactor = 1000;

    /**
     * Left null when construction fails; every method that uses it first checks a capability, and
     * the set is empty in that case.
     */
    private OnvifService imagingService;

    /**
     * Fixed at construction; isConfigured and every focus and iris method decide their behaviour
     * from it.
     */
    private final ImmutableSet<Capabilities> capabilities;

    /**
     * Null when the profile has no video source configuration; it is still passed unchanged in
     * every request.
     */
    private final String videoSourceToken;

    // Focus scaling
    private int minFocusVelocity;
    private int maxFocusVelocity;
    private int defaultFocusVelocity;
    /**
     * Last velocity this client commanded or assumed, not a value reported by the device;
     * getFocusVelocity clears it to 0 once the lens stops.
     */
    private int currentFocusVelocity;
    private int minFocusLimit;
    private int maxFocusLimit;


    // Iris scaling

    private int minIrisLimit;
    /**
     * Both iris limits stay 0 unless the device reports both a minimum and a maximum iris.
     */
    private int maxIrisLimit;

    public OnvifFocusIrisClient(Client jaxRsClient, String serviceUri,
                                Profile profile, Optional<Credentials> credentials,
                                AtomicInteger deviceTimeOffset) {
        Preconditions.checkNotNull(serviceUri);
        Preconditions.checkNotNull(profile);

        VideoSourceConfiguration config = profile.getVideoSourceConfiguration();
        videoSourceToken = config == null ? null : config.getSourceToken();

        ImmutableSet.Builder<Capabilities> builder = ImmutableSet.builder();

        // Install defaults
        minFocusVelocity = maxFocusVelocity = defaultFocusVelocity = currentFocusVelocity =
                minFocusLimit = maxFocusLimit = minIrisLimit = maxIrisLimit = 0;
        // Any exception from creating the service or from either query drops every capability,
        // even those already added to the builder.
        try {
            imagingService = new OnvifService(jaxRsClient, URI.create(serviceUri), credentials,
                                              deviceTimeOffset);

            // Current settings, for iris limits and default focus speed
            GetImagingSettings gis = new GetImagingSettings();
            gis.setVideoSourceToken(videoSourceToken);
            ImagingSettings20 imagingSettings =
                    ((GetImagingSettingsResponse)
                            imagingService.execute
                                    (gis, "http://www.onvif.org/ver20/imaging/wsdl/GetImagingSettings",
                                     GetImagingSettingsResponse.class)).getImagingSettings();

            Exposure20 exposure = imagingSettings.getExposure();
            if (exposure != null) {
                Float limit = exposure.getMinIris();
                if (limit != null) {
                    // Only a complete iris range enables iris control: if a minimum arrives
                    // without a maximum, the minimum is reset to 0 and no iris capability is
                    // added.
                    minIrisLimit = Math.round(limit * scaleFactor);
                    limit = exposure.getMaxIris();
                    if (limit == null) {
                        minIrisLimit = 0;
                    } else {
                        maxIrisLimit = Math.round(limit * scaleFactor);
                        builder.add(Capabilities.SET_IRIS_POSITION);
                        builder.add(Capabilities.GET_IRIS_POSITION);
                    }
                }
            }

            GetMoveOptions gmo = new GetMoveOptions();
            gmo.setVideoSourceToken(videoSourceToken);
            MoveOptions20 moveOptions =
                    ((GetMoveOptionsResponse)
                            imagingService.execute
                                    (gmo, "http://www.onvif.org/ver20/imaging/wsdl/GetMoveOptions",
                                     GetMoveOptionsResponse.class)).getMoveOptions();

            // Absolute focus support yields the position range, for example 0.0 to 1.0 becomes 0
            // to 1000, and enables both focus position capabilities together.
            AbsoluteFocusOptions abs = moveOptions.getAbsolute();
            if (abs != null) {
                FloatRange positions = abs.getPosition();
                if (positions != null) {
                    minFocusLimit = Math.round(positions.getMin() * scaleFactor);
                    maxFocusLimit = Math.round(positions.getMax() * scaleFactor);
                    builder.add(Capabilities.SET_FOCUS_POSITION);
                    builder.add(Capabilities.GET_FOCUS_POSITION);
                    // The default speed is read only when absolute moves are supported, so
                    // defaultFocusVelocity stays 0 otherwise.
                    FocusConfiguration20 config1 = imagingSettings.getFocus();
                    if (config1 != null) {
                        Float speed = config1.getDefaultSpeed();
                        if (speed != null) {
                            defaultFocusVelocity = Math.round(speed * scaleFactor);
                        }
                    }
                }
            }

            // A continuous speed range, for example -1.0 to 1.0, becomes -1000 to 1000 and enables
            // both focus velocity capabilities.
            ContinuousFocusOptions cont = moveOptions.getContinuous();
            if (cont != null) {
                FloatRange speeds = cont.getSpeed();
                if (speeds != null) {
                    minFocusVelocity = Math.round(speeds.getMin() * scaleFactor);
                    maxFocusVelocity = Math.round(speeds.getMax() * scaleFactor);
                    builder.add(Capabilities.SET_FOCUS_VELOCITY);
                    builder.add(Capabilities.GET_FOCUS_VELOCITY);
                }
            }
            LOG.info("Created OnvifFocusIrisClient");
         } catch (Exception e) {
            // Resetting the builder discards capabilities gathered before the failure, so the
            // object reports itself as unconfigured.
            imagingService =  null;
            builder = ImmutableSet.builder();
            LOG.info("Unable to create imaging client", e);
        }

        capabilities = builder.build();
    }

    @Override
    public boolean isConfigured() {
        // True when the device reported at least one usable focus or iris capability.
        return !capabilities.isEmpty();
    }

    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        return capabilities;
    }

    @Override
    public void setFocusVelocity(int velocity) {
        if(capabilities.contains(Capabilities.SET_FOCUS_VELOCITY)) {
            // The velocity is recorded before the request is sent, so getFocusVelocity can report
            // it while the lens is moving.
            currentFocusVelocity = velocity;
            ContinuousFocus focusVelocity = new ContinuousFocus();
            // A continuous move at this speed, for example 500 sent as 0.5f; there is no range
            // check against the stored limits.
            focusVelocity.setSpeed(velocity / (float) scaleFactor);
            FocusMove move = new FocusMove();
            move.setContinuous(focusVelocity);
            Move m = new Move();
            m.setVideoSourceToken(videoSourceToken);
            m.setFocus(move);
            imagingService.execute
                    (m, "http://www.onvif.org/ver20/imaging/wsdl/Move", MoveResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getFocusVelocity() {
        if (capabilities.contains(Capabilities.GET_FOCUS_VELOCITY)) {
            GetStatus gs = new GetStatus();
            gs.setVideoSourceToken(videoSourceToken);
            FocusStatus20 status =
                    ((GetStatusResponse)
                            imagingService.execute
                                    (gs, "http://www.onvif.org/ver20/imaging/wsdl/GetStatus",
                                     GetStatusResponse.class)).getStatus().getFocusStatus20();

            // The device status gives no speed, so a moving lens reports the last commanded
            // velocity, while a missing status or any non-moving state reports and stores 0.
            if (status == null || status.getMoveStatus() != MoveStatus.MOVING) {
                currentFocusVelocity = 0;
            }
            return currentFocusVelocity;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public LimitPair getFocusVelocityLimits() {
        if (capabilities.contains(Capabilities.GET_FOCUS_VELOCITY)) {
            // LimitPair takes the maximum first and the minimum second, the same order used for
            // every limit pair in this class.
            return new LimitPair(maxFocusVelocity, minFocusVelocity);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void setFocusPosition(int position) {
        if(capabilities.contains(Capabilities.SET_FOCUS_POSITION)) {
            // An absolute move is assumed to run at the device's default speed, so a
            // getFocusVelocity call during the move reports that speed.
            currentFocusVelocity = defaultFocusVelocity;
            AbsoluteFocus focusPosition = new AbsoluteFocus();
            // For example, position 750 is sent as an absolute focus position of 0.75f.
            focusPosition.setPosition(position / (float) scaleFactor);
            FocusMove move = new FocusMove();
            move.setAbsolute(focusPosition);
            Move m = new Move();
            m.setVideoSourceToken(videoSourceToken);
            m.setFocus(move);
            imagingService.execute
                    (m, "http://www.onvif.org/ver20/imaging/wsdl/Move", MoveResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getFocusPosition() {
        if (capabilities.contains(Capabilities.GET_FOCUS_POSITION)) {
            // Used when the device returns no focus status, so the caller then gets the lower
            // focus limit.
            int  position = minFocusLimit;
            GetStatus gs = new GetStatus();
            gs.setVideoSourceToken(videoSourceToken);
            FocusStatus20 status =
                    ((GetStatusResponse)
                            imagingService.execute
                                    (gs, "http://www.onvif.org/ver20/imaging/wsdl/GetStatus",
                                     GetStatusResponse.class)).getStatus().getFocusStatus20();

            if (status != null) {
                position = Math.round(status.getPosition() * scaleFactor);
            }
            return position;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public LimitPair getFocusPositionLimits() {
        // Checks SET rather than GET, but the constructor always adds both focus position
        // capabilities together, so either check gives the same result.
        if (capabilities.contains(Capabilities.SET_FOCUS_POSITION)) {
            return new LimitPair(maxFocusLimit, minFocusLimit);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Iris velocity is never supported by this client, whatever the device reports.
     */
    @Override
    public void setIrisVelocity(int velocity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getIrisVelocity() {
        throw new UnsupportedOperationException();
    }

    @Override
    public LimitPair getIrisVelocityLimits() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setIrisPosition(int position) {

        if(capabilities.contains(Capabilities.SET_IRIS_POSITION)) {
            // Only the exposure's iris is filled in, so the request carries no other imaging
            // settings; for example, 500 is sent as 0.5f.
            Exposure20 exposure = new Exposure20();
            exposure.setIris(position / (float) scaleFactor);
            ImagingSettings20 imagingSettings = new ImagingSettings20();
            imagingSettings.setExposure(exposure);

            SetImagingSettings sis = new SetImagingSettings();
            sis.setVideoSourceToken(videoSourceToken);
            sis.setImagingSettings(imagingSettings);
            // Asks the device to keep the new iris value persistently rather than only for the
            // current session.
            sis.setForcePersistence(true);
            imagingService.execute
                    (sis, "http://www.onvif.org/ver20/imaging/wsdl/SetImagingSettings",
                            SetImagingSettingsResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getIrisPosition() {
        if(capabilities.contains(Capabilities.GET_IRIS_POSITION)) {
            // Returned when the device reports no exposure or no iris value.
            int irisPosition = 0;
            GetImagingSettings gis = new GetImagingSettings();
            gis.setVideoSourceToken(videoSourceToken);
            Exposure20 exposure =
                    ((GetImagingSettingsResponse)
                            imagingService.execute
                                    (gis,"http://www.onvif.org/ver20/imaging/wsdl/GetImagingSettings",
                                            GetImagingSettingsResponse.class)).getImagingSettings().getExposure();
            if(exposure != null) {
                Float iris = exposure.getIris();
                if(iris != null)
                    irisPosition = Math.round(iris * scaleFactor);
            }
            return irisPosition;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public LimitPair getIrisPositionLimits() {
        if(capabilities.contains(Capabilities.GET_IRIS_POSITION)) {
            // Returns the range read at construction; the device is not queried again.
            return new LimitPair(maxIrisLimit, minIrisLimit);
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
