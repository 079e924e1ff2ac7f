package com.meldavik.camera.driver.util.http;

import com.google.common.base.CharMatcher;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.HttpException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.util.Parameters;
import com.meldavik.vms.soap.SoapUnauthorizedException;

import java.util.Objects;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.StatusType;

import org.glassfish.jersey.client.authentication.ResponseAuthenticationException;

public final class ResponseUtil {

    private ResponseUtil() {}

    /**
     * Check that http response status is valid otherwise throw proper exceptions.
     * @param response - jax-rs response from typical camera
     * @param clearBody - if true make sure to read the response body typically needed when the
     *                  exception is throw but not caught
     */
    public static void checkResponse(Response response, boolean clearBody) {
        // Draining the body first means a thrown exception leaves no unread entity behind. This
        // only happens when clearBody is true.
        if (clearBody && response.hasEntity()) {
            response.readEntity(String.class);
        }

        StatusType status = response.getStatusInfo();
        // 401 gets its own type. Other statuses of 400 and above become HttpException. 1xx to 3xx
        // return normally.
        if (status.getStatusCode() == 401) {
            throw new UnAuthorizedException();
        } else if (status.getStatusCode() >= 400) {
            throw new HttpException(status.getStatusCode(), status.getReasonPhrase());
        }
    }

    /**
     * Reads a plain-text reply of key=value lines, after checking its status as checkResponse
     * does. The response is closed either way.
     */
    public static Parameters getParams(Response response) {
        try {
            checkResponse(response, false);
            return Parameters.parse(response.readEntity(String.class), CharMatcher.anyOf("\r\n"));
        } finally {
            response.close();
        }
    }

    /**
     * Converts an exception thrown into a well known exception from this library for tracking.
     * @param cause - the caught exception thrown
     * @return - A well-known exception from this library
     */
    public static DriverException toProperException(Throwable cause) {
        return toProperException(null, cause);
    }

    /**
     * Converts an exception thrown into a well known exception from this library for tracking.
     * @param cause - the caught exception thrown
     * @return - A well-known exception from this library
     */
    public static DriverException toProperException(String msg, Throwable cause) {
        // A null cause fails here rather than being wrapped.
        Objects.requireNonNull(cause);
        if (cause instanceof WebApplicationException) {
            WebApplicationException wae = (WebApplicationException)cause;
            Response res = wae.getResponse();
            if (res.getStatus() == Status.UNAUTHORIZED.getStatusCode()) {
                return msg != null ? new UnAuthorizedException(msg, cause) : new UnAuthorizedException(cause);
            } else if (res.getStatus() >= 400) {
                return new HttpException(
                    res.getStatus(),
                    res.getStatusInfo().getReasonPhrase(),
                    cause,
                    msg
                );
            }
        } else if (cause instanceof SoapUnauthorizedException || cause instanceof ResponseAuthenticationException || cause instanceof UnAuthorizedException) {
            // msg may be null here, as it is on line 449.
            return new UnAuthorizedException(msg, cause);
        } else if (cause instanceof DriverException) {
            // Without a message, an existing DriverException is returned as is, so subtypes like
            // HttpException keep their type. With a message, it is wrapped in a plain
            // DriverException.
            return msg != null ? new DriverException(msg, cause) : (DriverException) cause;
        }

        return new DriverException(msg, cause);
    }

    public static DriverException toProperException(Throwable cause, String format, Object ...args) {
        // The message is formatted eagerly, even when the cause is returned unwrapped.
        return toProperException(String.format(format, args), cause);
    }
}
