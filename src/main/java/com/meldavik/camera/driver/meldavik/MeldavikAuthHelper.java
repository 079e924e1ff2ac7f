/*
 * Works out whether a camera accepts the configured credentials, using SOAP probes whose success
 * or failure decides the result. updateAuthenticationStatus first sends an uncredentialed
 * GetModules request to the software-update control URL taken from the root device description,
 * which sets isMeldavikApiOpenAuth. It then picks a branch: with an ONVIF service, a GetUsers call
 * decides isAuthorized; without one, open auth or a credentialed getModules call through the
 * FirmwareClient decides it. Both flags live in mutable fields that callers read through the
 * getters after an update.
 */
package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.meldavik.firmware.FirmwareClient;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.camera.onvif.soap.OnvifUtil;
import com.meldavik.schemas.service.softwareupdate._1.GetModules;
import com.meldavik.schemas.service.softwareupdate._1.GetModulesResponse;
import com.meldavik.schemas.service.softwareupdate._1.SoftwareUpdate;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfDevice;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapUnauthorizedException;

import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;

import javax.ws.rs.client.Client;

import org.onvif.ver10.device.wsdl.GetUsers;
import org.onvif.ver10.device.wsdl.GetUsersResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether the configured credentials authorize this device. Results are held in fields and
 * change only when updateAuthenticationStatus runs.
 */
public class MeldavikAuthHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MeldavikAuthHelper.class);
    /**
     * Being present or empty is what chooses the ONVIF or the non-ONVIF branch in
     * updateAuthenticationStatus.
     */
    private final Optional<OnvifService> onvifDeviceService;
    /**
     * Only used on the non-ONVIF branch, and only when the open-auth probe failed.
     */
    private final FirmwareClient softwareUpdateClient;
    /**
     * Together with ipAddress and port, used only to build the uncredentialed probe request.
     */
    private final Client jaxRsClient;
    private final InetAddress ipAddress;
    private final int port;
    /**
     * Both flags keep Java's default of false until the first update, so the getters report false
     * before then.
     */
    private boolean isMeldavikApiOpenAuth;
    private boolean isAuthorized;


    public MeldavikAuthHelper(InetAddress ipAddress, int port, Client jaxRsClient,
                           FirmwareClient softwareUpdateClient, Optional<OnvifService> onvifDeviceService) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.jaxRsClient = jaxRsClient;
        this.softwareUpdateClient = softwareUpdateClient;
        this.onvifDeviceService = onvifDeviceService;
    }

    /**
     * A rootDevice without a software-update service makes the probe fail, which is caught and
     * stored as closed auth rather than thrown.
     */
    public void updateAuthenticationStatus(DdfDevice rootDevice) {
        // Runs first because the non-ONVIF branch below reads isMeldavikApiOpenAuth.
        updateMeldavikApiOpenAuthFallback(rootDevice);

        if (!onvifDeviceService.isPresent()) {
            // Open auth short-circuits, so the credentialed GetModules call is skipped.
            isAuthorized = isMeldavikApiOpenAuth || isAuthorizedForMeldavikAPI();
            LOG.debug("Device {} doesn't support ONVIF, authorized {}", ipAddress, isAuthorized);
            return;
        }
        // With ONVIF, only administrator rights count; the open-auth result is still stored but
        // not used for this decision.
        checkOnvifAuthorization();
    }

    private void checkOnvifAuthorization() {
        try {
            // GetUsers serves as a probe: success implies the user is an administrator.
            onvifDeviceService.get().execute(new GetUsers(), "http://www.onvif.org/ver10/device/wsdl/GetUsers", GetUsersResponse.class);
            LOG.debug("GetUsers succeeded on device {}, user is administrator", ipAddress);
            isAuthorized = true;

        } catch (SoapUnauthorizedException ex) {
            LOG.debug("GetUsers unauthorized on device {}, not an administrator", ipAddress);
            isAuthorized = false;

        } catch (Soap12FaultException ex) {
            // Some devices report an auth failure as a SOAP 1.2 fault. Other faults propagate and
            // leave isAuthorized unchanged.
            if (OnvifUtil.isUnauthorizedFault(ex)) {
                LOG.debug("GetUsers unauthorized on device {}, not an administrator", ipAddress);
                isAuthorized = false;
            } else {
                // Turns any other SOAP 1.2 fault into a DriverException, so callers see a failed
                // update instead of a wrong result.
                throw new DriverException(ex, "Failed to update authentication status on device %s", ipAddress);
            }
        }
    }

    private void updateMeldavikApiOpenAuthFallback(DdfDevice rootDevice) {
        try {
            String controlUrl = MeldavikDeviceDriver.findControlUrlForService(rootDevice, SoftwareUpdate.SERVICE.getNamespaceURI());
            URI uri = URI.create(String.format("http://%s:%d%s", ipAddress.getHostAddress(), port, controlUrl));
            // Built fresh for each probe with an empty Optional as the third argument; the log
            // lines treat this request as sending no credentials.
            SoapService soapService = new SoapService(jaxRsClient, uri, Optional.empty());
            GetModules request = new GetModules();
            soapService.execute(request, GetModulesResponse.class);
            LOG.debug("GetModules API with no credentials succeeded, Meldavik API has open auth");
            isMeldavikApiOpenAuth = true;

        } catch (Exception ex) {
            LOG.debug("GetModules API with no credentials failed, assuming Meldavik API has closed auth", ex);
            isMeldavikApiOpenAuth = false;
        }
    }

    /**
     * Any exception from getModules counts as not authorized.
     */
    private boolean isAuthorizedForMeldavikAPI() {
        try {
            softwareUpdateClient.getModules();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the value from the last update; it is still stored even when the ONVIF branch
     * ignores it.
     */
    public boolean isMeldavikApiOpenAuth() {
        return isMeldavikApiOpenAuth;
    }


    /**
     * Returns false until updateAuthenticationStatus has set it.
     */
    public boolean isAuthorized() {
        return isAuthorized;
    }

}
