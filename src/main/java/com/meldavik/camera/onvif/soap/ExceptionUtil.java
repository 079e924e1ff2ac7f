/*
 * Maps a caught Throwable to a DriverException, with an optional message. The two shorter
 * overloads feed the (msg, cause) one, which checks for an unauthorized SOAP fault before
 * delegating.
 */
package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.soap.Soap12FaultException;

/**
 * Turns what an ONVIF exchange throws into the driver's exceptions: a not-authorized SOAP fault
 * becomes UnAuthorizedException, the rest as ResponseUtil maps them (HTTP 401 and
 * SoapUnauthorizedException to UnAuthorizedException, other HTTP errors to HttpException, a
 * DriverException as it is, anything else wrapped in a DriverException).
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static DriverException toProperException(Throwable cause) {
        return toProperException(null, cause);
    }

    public static DriverException toProperException(Throwable cause, String format, Object... args) {
        // String.format runs before any mapping, so a format string that does not match its
        // arguments throws here.
        return toProperException(String.format(format, args), cause);
    }

    public static DriverException toProperException(String msg, Throwable cause) {
        if (cause instanceof Soap12FaultException && OnvifUtil.isUnauthorizedFault((Soap12FaultException) cause)) {
            // A null msg picks the constructor that takes only the cause, instead of passing a
            // null message.
            return msg != null ? new UnAuthorizedException(msg, cause) : new UnAuthorizedException(cause);
        }
        return ResponseUtil.toProperException(msg, cause);
    }
}
