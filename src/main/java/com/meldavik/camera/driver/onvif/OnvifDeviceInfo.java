/*
 * Builds a snapshot of a camera's identity by querying an ONVIF device service over SOAP. get()
 * sends GetDeviceInformation and copies manufacturer, model, firmware, hardware id and serial
 * number into a fresh instance. When conformance mode is off it also sends GetNetworkInterfaces
 * and keeps the hardware address of the first enabled interface that reports info. A failure in
 * either step is converted through ExceptionUtil and rethrown, so the caller gets either a filled
 * instance or an exception. The private constructor means instances come only from get().
 */
package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.Objects;

import org.onvif.ver10.device.wsdl.GetDeviceInformation;
import org.onvif.ver10.device.wsdl.GetDeviceInformationResponse;
import org.onvif.ver10.device.wsdl.GetNetworkInterfaces;
import org.onvif.ver10.device.wsdl.GetNetworkInterfacesResponse;
import org.onvif.ver10.schema.NetworkInterface;

public class OnvifDeviceInfo {

    /**
     * Stays null when conformance mode skips the interface query, and holds "unknown" when no
     * enabled interface reports info.
     */
    private String macAddress;
    private String hardwareId;
    private String modelNumber;
    private String serialNumber;
    private String manufacturer;
    private String firmwareVersion;

    private OnvifDeviceInfo() {
    }

    /**
     * The two requests go out in sequence on the same service, and the second one is sent only
     * when conformanceMode is false.
     */
    public static OnvifDeviceInfo get(OnvifService deviceService,
                                      boolean conformanceMode) {
        Objects.requireNonNull(deviceService);
        try {
            GetDeviceInformationResponse deviceInformation = deviceService.execute(new GetDeviceInformation(),
                                                                                   "http://www.onvif.org/ver10/device/wsdl/GetDeviceInformation",
                                                                                   GetDeviceInformationResponse.class);

            OnvifDeviceInfo info = new OnvifDeviceInfo();
            info.manufacturer = deviceInformation.getManufacturer();
            info.modelNumber = deviceInformation.getModel();
            info.firmwareVersion = deviceInformation.getFirmwareVersion();
            info.hardwareId = deviceInformation.getHardwareId();
            info.serialNumber = deviceInformation.getSerialNumber();

            // skipping to retrieve Network Interface info for Profile S conformance
            if (!conformanceMode) {
                // Only reached outside conformance mode, so in that mode getMacAddress() returns
                // null rather than "unknown".
                GetNetworkInterfacesResponse nicResponse = deviceService.execute(new GetNetworkInterfaces(),
                                                                                 "http://www.onvif.org/ver10/device/wsdl/GetNetworkInterfaces",
                                                                                 GetNetworkInterfacesResponse.class);

                info.macAddress = getMacAddress(nicResponse);
            }
            return info;

        } catch (Exception e) {
            // Any exception raised while building the instance, including one from the interface
            // scan, is converted to the driver's exception type with this message and thrown.
            throw ExceptionUtil.toProperException("Unable to retrieve device info", e);
        }
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Walks the interfaces in the order the device lists them and takes the first one that is
     * enabled and has a non-null info block. For example, if the first interface is disabled and
     * the second is enabled with info, the second one's hardware address is returned. An empty
     * list, or no qualifying entry, yields "unknown".
     */
    private static String getMacAddress(GetNetworkInterfacesResponse nicResponse) {
        for (NetworkInterface iface : nicResponse.getNetworkInterfaces()) {
            if (iface.isEnabled() && iface.getInfo() != null) {
                return iface.getInfo().getHwAddress();
            }

        }
        return "unknown";
    }
}
