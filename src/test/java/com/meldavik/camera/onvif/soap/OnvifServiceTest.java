/*
 * Runs OnvifService.execute against local SoapResponder devices whose reply function decides
 * success or fault from the action and the raw request. The first test checks the WS-Security
 * UsernameToken digest and its Created time, which must match a device clock set an hour back. The
 * second sends ExceptionUtil the errors that various replies raise and checks which driver
 * exception each one becomes.
 */
package com.meldavik.camera.onvif.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.soap.Soap12FaultException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.onvif.ver10.device.wsdl.GetUsers;
import org.onvif.ver10.device.wsdl.GetUsersResponse;

class OnvifServiceTest {
    /**
     * Actions are formed by appending an operation name to this URI, and the responders switch on
     * the action's suffix.
     */
    private static final String DEVICE = "http://www.onvif.org/ver10/device/wsdl/";
    /**
     * An empty GetUsersResponse: success needs no content.
     */
    private static final String USERS = "<tds:GetUsersResponse xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\"/>";

    @Test
    void wsSecurityDigestHoldsThePasswordAndTheDeviceClock() throws Exception {
        // The device clock is an hour behind the local one, so Created must read an hour back.
        try (SoapResponder device = new SoapResponder("127.0.0.61", (action, request) ->
                digestMatches(request, "secret", Instant.now().minusSeconds(3600)) ? USERS : SoapResponder.fault("Sender", "ter:NotAuthorized"))) {
            // With the right password and an offset of 3600, the digest and the shifted Created
            // both pass, so the call returns without a fault.
            device.service(Optional.of(new Credentials("admin", "secret")), 3600).execute(new GetUsers(), DEVICE + "GetUsers", GetUsersResponse.class);

            // Both a wrong password and an offset of 0 are refused. With 0, Created is an hour
            // away from the device time, well outside the 60 s window.
            for (OnvifService refused : List.of(device.service(Optional.of(new Credentials("admin", "wrong")), 3600),
                    device.service(Optional.of(new Credentials("admin", "secret")), 0))) {
                Soap12FaultException fault = assertThrows(Soap12FaultException.class,
                        () -> refused.execute(new GetUsers(), DEVICE + "GetUsers", GetUsersResponse.class));
                // The SOAP fault raised for NotAuthorized maps to UnAuthorizedException.
                assertInstanceOf(UnAuthorizedException.class, ExceptionUtil.toProperException(fault));
            }
        }
    }

    @Test
    void faultsAndHttp401MapToDriverExceptions() throws Exception {
        // A null reply and a wsse:FailedAuthentication fault must both map to
        // UnAuthorizedException. An ActionNotSupported fault maps to an ordinary DriverException.
        try (SoapResponder device = new SoapResponder("127.0.0.62", (action, request) ->
                action.endsWith("Locked") ? null
                        : action.endsWith("Stale") ? SoapResponder.fault("Sender", "wsse:FailedAuthentication")
                        : SoapResponder.fault("Receiver", "ter:ActionNotSupported"))) {
            OnvifService service = device.service(Optional.empty(), 0);
            // RuntimeException is asserted because the thrown type is not pinned down here; only
            // its mapping is.
            assertInstanceOf(UnAuthorizedException.class, ExceptionUtil.toProperException(assertThrows(RuntimeException.class,
                    () -> service.execute(new GetUsers(), DEVICE + "Locked", GetUsersResponse.class))));
            assertInstanceOf(UnAuthorizedException.class, ExceptionUtil.toProperException(assertThrows(RuntimeException.class,
                    () -> service.execute(new GetUsers(), DEVICE + "Stale", GetUsersResponse.class))));

            Soap12FaultException unknown = assertThrows(Soap12FaultException.class,
                    () -> service.execute(new GetUsers(), DEVICE + "Unknown", GetUsersResponse.class));
            assertTrue(OnvifUtil.isActionNotSupportedFault(unknown));
            // The format string and its argument build the message: "at %s" with "device" gives
            // "at device".
            DriverException mapped = ExceptionUtil.toProperException(unknown, "at %s", "device");
            assertFalse(mapped instanceof UnAuthorizedException);
            assertEquals("at device", mapped.getMessage());
        }
    }

    /**
     * Password = Base64(SHA-1(nonce + created + password)), Created within a minute of the device clock.
     */
    private static boolean digestMatches(String request, String password, Instant deviceNow) {
        try {
            // The digest hashes the raw nonce bytes, then the UTF-8 bytes of Created followed by
            // the password, in that order.
            byte[] nonce = Base64.getDecoder().decode(element(request, "Nonce"));
            String created = element(request, "Created");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update((created + password).getBytes(StandardCharsets.UTF_8));
            // The abs() lets Created be up to 59 s early or late against the device time. For
            // example, a Created 3599 s before local now passes when the device is 3600 s behind.
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(element(request, "Password"))
                    && Duration.between(Instant.parse(created), deviceNow).abs().getSeconds() < 60;
        } catch (Exception e) {
            return false;
        }
    }

    private static String element(String xml, String localName) {
        // Matches an element with any namespace prefix and attributes, and captures its text up to
        // the next '<'. Only the first element with that local name is used.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + localName + "[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
