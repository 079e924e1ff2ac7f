/*
 * Checks how ResponseUtil turns HTTP statuses and failure causes into the driver's exception
 * types. The mapping is: 401 to UnAuthorizedException, other error statuses to HttpException with
 * the status kept, and anything else to a plain DriverException.
 */
package com.meldavik.camera.driver.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.HttpException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.soap.SoapUnauthorizedException;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class ResponseUtilTest {

    @Test
    void checkResponseMapsStatuses() {
        // A 302 is not treated as an error, so no exception is thrown.
        ResponseUtil.checkResponse(Response.status(302).build(), false);
        assertThrows(UnAuthorizedException.class, () -> ResponseUtil.checkResponse(Response.status(401).build(), false));
        // Error statuses other than 401 become an HttpException that carries the numeric status.
        HttpException notFound = assertThrows(HttpException.class,
                () -> ResponseUtil.checkResponse(Response.status(404).build(), false));
        assertEquals(404, notFound.getStatus());
    }

    @Test
    void toProperExceptionMapsCauses() {
        WebApplicationException unauthorized = new WebApplicationException(Response.status(401).build());
        // The WebApplicationException is kept as the cause of the mapped exception.
        assertSame(unauthorized, ResponseUtil.toProperException("m", unauthorized).getCause());
        assertEquals(UnAuthorizedException.class, ResponseUtil.toProperException("m", unauthorized).getClass());
        // A SOAP-level refusal maps to the same UnAuthorizedException as an HTTP 401.
        assertEquals(UnAuthorizedException.class,
                ResponseUtil.toProperException(new SoapUnauthorizedException("refused")).getClass());

        DriverException serverError = ResponseUtil.toProperException("m", new WebApplicationException(Response.status(503).build()));
        assertEquals(503, ((HttpException) serverError).getStatus());

        HttpException known = new HttpException(500, "Internal Server Error");
        // The one-argument form hands back an existing HttpException itself. The form with a
        // message wraps it in a plain DriverException instead, and an IOException also becomes a
        // plain DriverException.
        assertSame(known, ResponseUtil.toProperException(known));
        assertEquals(DriverException.class, ResponseUtil.toProperException("wrapped", known).getClass());
        assertEquals(DriverException.class, ResponseUtil.toProperException(new IOException("reset")).getClass());
    }
}
