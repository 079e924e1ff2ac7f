/*
 * Wraps one alarm-array device taken from a discovery description and reports its alarm inputs.
 * The constructor rejects any device whose type is not the alarm-array URN, keeps the device's UDN
 * as the array id, and picks the control URL of the configuration service. It then builds a SOAP
 * client from the host address, the service port and that path. getInputs sends a GetAlarmStates
 * request through that client and turns each returned state into an AlarmInput whose id joins the
 * array id and the channel; on a SOAP fault it logs a warning instead.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.IOIdleState;
import com.meldavik.camera.driver.meldavik.util.IOUtil;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.schemas.service.alarmarrayconfiguration._1.GetAlarmStates;
import com.meldavik.schemas.service.alarmarrayconfiguration._1.GetAlarmStatesResponse;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfService;
import com.meldavik.vms.soap.Soap11FaultException;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeldavikAlarmArray {

    protected static final String ALARM_ARRAY_TYPE = "urn:schemas-meldavik-com:device:AlarmArray:1";
    protected static final String ALARM_ARRAY_CONFIG_SERVICE_TYPE = "urn:schemas-meldavik-com:service:AlarmArrayConfiguration:1";

    private static final Logger LOG = LoggerFactory.getLogger(MeldavikAlarmArray.class);

    private String alarmArrayId;
    private InetAddress address;
    private int servicePort;
    private String deviceId;

    /**
     * Keeps this initial value when no listed service has the configuration service type.
     */
    private String controlUrl = "";
    private Optional<Credentials> credentials;
    private Client jaxRsClient;

    private SoapService configurationPort;

    public static class AlarmArrayState {
        public static final int INACTIVE = 0;
        public static final int ACTIVE = 1;
        public static final int FAULT = 2;
        public static final int SHORT = 3;
    }

    public MeldavikAlarmArray(MeldavikDriverConfig meldavikDriverConfig, InetAddress address, int servicePort, String deviceId,
                           Optional<Credentials> credentials, DdfDevice alarmArray, Client jaxRsClient) {

        // Fails early with a driver exception, so no half-built instance exists for another device
        // type.
        if (!alarmArray.getDeviceType().equals(ALARM_ARRAY_TYPE)) {
            throw new MeldavikDriverException("Invalid alarm array type: " + alarmArray.getDeviceType());
        }

        this.deviceId = deviceId;
        this.alarmArrayId = alarmArray.getUdn();
        this.address = address;
        this.servicePort = servicePort;
        this.credentials = credentials;
        this.jaxRsClient = jaxRsClient;

        // The first service with the configuration type wins, because the loop breaks at the first
        // match.
        for (DdfService ddfService : alarmArray.getServiceList()) {
            if (ddfService.getServiceType().equals(MeldavikAlarmArray.ALARM_ARRAY_CONFIG_SERVICE_TYPE)) {
                controlUrl = ddfService.getControlURL();
                break;
            }
        }

        // This must stay last, because the factory reads address, servicePort, controlUrl,
        // credentials and jaxRsClient, which are assigned above.
        configurationPort = createAlarmArrayConfiguration();
    }

    private String generateId(String channel) {
        // For example, array id "uuid:a1" and channel "3" give "uuid:a1:3", so ids stay unique
        // across arrays.
        return alarmArrayId + ':' + channel;
    }

    public ImmutableList<AlarmInput> getInputs() {
        ImmutableList.Builder<AlarmInput> alarmInputs = ImmutableList.builder();

        // Null means the endpoint URL could not be built, so no request is sent and the list is
        // empty.
        if (configurationPort != null) {
            try {
                GetAlarmStates getAlarmStatesRequest = new GetAlarmStates();
                GetAlarmStatesResponse getAlarmStatesResponse = configurationPort.execute(getAlarmStatesRequest, GetAlarmStatesResponse.class);

                IOUtil.processAlarmStates(getAlarmStatesResponse.getAlarmStates()).forEach(alarmState -> {
                    // The left value of each pair is the channel and the right value is passed
                    // through unchanged; the idle state is always UNKNOWN here.
                    alarmInputs.add(new AlarmInput(generateId(alarmState.getLeft().toString()), IOIdleState.UNKNOWN, alarmState.getRight()));
                });

            } catch (Soap11FaultException ex) {
                // Exception for failed state query
                LOG.warn("Failed to get Alarm Inputs for camera {}", deviceId);
            }
        }

        return alarmInputs.build();
    }


    protected SoapService createAlarmArrayConfiguration() {
        SoapService alarmArrayConfigurationPort = null;
        try {
            URL endpointUrl = new URL("http", address.getHostAddress(), servicePort, controlUrl);
            alarmArrayConfigurationPort = new SoapService(jaxRsClient, endpointUrl.toURI(), credentials);
        } catch (MalformedURLException | URISyntaxException e) {
            // Returning null instead of throwing lets construction finish; getInputs checks for
            // null.
            alarmArrayConfigurationPort = null;
        }
        return alarmArrayConfigurationPort;
    }



    public String getId() {
        return alarmArrayId;
    }

}
