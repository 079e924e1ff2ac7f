/*
 * Translates between the driver API's PTZ position and limit types and the service types, which
 * describe an axis set as an Xyz rotation, and maps signed focus and iris speeds to actions. All
 * methods are static and share no state. The two velocity builders fill the rotation from either
 * optional or plain axis values. The limit readers fill in defaults for any axis the camera leaves
 * out: 0 for pan and tilt, and 1x for zoom.
 */
package com.meldavik.camera.driver.meldavik.ptz;

import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.schemas.service.positioningcontrol._1.AxisLimits;
import com.meldavik.schemas.service.positioningcontrol._1.Velocity;
import com.meldavik.schemas.service.positioningcontrol._1.VelocityLimits;
import com.meldavik.schemas.service.positioningcontrol._1.Xyz;

/**
 * Converts between the driver API's PTZ types and those of the positioning and lens control
 * services. The services give positions and speeds as a rotation: x is pan, y is tilt and z is
 * zoom.
 */
public final class TypeConverter {
    /** Zoom limits when the camera gives none: a magnification of 1x, in hundredths. */
    private static final int DEFAULT_ZOOM = 100;

    /**
     * Not instantiable; only the static methods are used.
     */
    private TypeConverter() {
    }

    /**
     * Pan and tilt of the position; an absent axis is left out. Zoom is set through the lens
     * control service, so it is not carried here.
     */
    public static Velocity convertPTZPositionToCameraVelocity(PTZPosition position) {
        // An absent axis stays null in the Xyz rather than becoming 0, and z is never set here.
        Xyz xyz = new Xyz();
        xyz.setX(position.getX().orElse(null));
        xyz.setY(position.getY().orElse(null));
        Velocity velocity = new Velocity();
        velocity.setRotation(xyz);
        return velocity;
    }

    /**
     * Sets all three axes, zoom included, unlike the PTZPosition variant, so the zoom speed
     * travels in the same Velocity.
     */
    public static Velocity convertToCamera(int x, int y, int zoom) {
        Xyz xyz = new Xyz();
        xyz.setX(x);
        xyz.setY(y);
        xyz.setZ(zoom);
        Velocity velocity = new Velocity();
        velocity.setRotation(xyz);
        return velocity;
    }

    /**
     * Pan from x and tilt from y of the camera's minimum and maximum; zoom from z where the camera
     * gives it, else 1x.
     */
    public static PTZLimits convertToDataType(AxisLimits limits) {
        // A missing minimum or maximum becomes an empty Xyz, so each of its axes falls back
        // through valueOf. For example, with no minimum and a maximum z of 2000, the zoom limits
        // become 2000 and 100.
        Xyz min = limits.getMin() == null ? new Xyz() : limits.getMin();
        Xyz max = limits.getMax() == null ? new Xyz() : limits.getMax();
        return PTZLimits.builder()
                .panLimits(valueOf(max.getX(), 0), valueOf(min.getX(), 0))
                .tiltLimits(valueOf(max.getY(), 0), valueOf(min.getY(), 0))
                .zoomLimits(valueOf(max.getZ(), DEFAULT_ZOOM), valueOf(min.getZ(), DEFAULT_ZOOM))
                .build();
    }

    /**
     * The limits of the rotation speeds, read as axis limits.
     */
    public static PTZLimits convertToDataType(VelocityLimits limits) {
        // A missing rotation becomes an empty AxisLimits, giving pan and tilt limits of 0 and zoom
        // limits of 100.
        return convertToDataType(limits.getRotation() == null ? new AxisLimits() : limits.getRotation());
    }

    /**
     * Negative speeds focus near, positive far, zero stops.
     */
    public static FocusAction convertToMeldavikFocusAction(int velocity) {
        // For example, -3 gives NEAR, 5 gives FAR and 0 gives STOP; only the sign counts.
        return velocity < 0 ? FocusAction.NEAR : velocity > 0 ? FocusAction.FAR : FocusAction.STOP;
    }

    /**
     * Negative speeds close the iris, positive open it, zero stops.
     */
    public static IrisAction convertToMeldavikIrisAction(int velocity) {
        // Same sign rule as focus: -1 gives CLOSE and 2 gives OPEN.
        return velocity < 0 ? IrisAction.CLOSE : velocity > 0 ? IrisAction.OPEN : IrisAction.STOP;
    }

    /**
     * Unboxes a value the camera may leave out, with null replaced by the given default.
     */
    private static int valueOf(Integer value, int absent) {
        return value == null ? absent : value;
    }
}
