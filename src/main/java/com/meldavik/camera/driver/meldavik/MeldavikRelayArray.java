/*
 * Wraps one discovered relay-array device and drives it over SOAP. The constructor checks the
 * device type, takes the control URL of the relay-array configuration service and builds one
 * SoapService from it. getOutputs and triggerRelay both send through that shared port, and they
 * return an empty list or send nothing when it could not be built. Output ids join the device UDN
 * with a relay index, while triggerRelay takes the bare index.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.IOIdleState;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.meldavik.util.IOUtil;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetArraySize;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetArraySizeResponse;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetConfiguration;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetConfigurationResponse;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetRelayStates;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetRelayStatesResponse;
import com.meldavik.schemas.service.relayarrayconfiguration._1.RelayConfig;
import com.meldavik.schemas.service.relayarrayconfiguration._1.TriggerRelay;
import com.meldavik.schemas.service.relayarrayconfiguration._1.TriggerRelayResponse;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfService;
import com.meldavik.vms.soap.Soap11FaultException;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import javax.ws.rs.client.Client;

@SuppressWarnings("WeakerAccess")
public class MeldavikRelayArray
{
    /**
     * The constructor accepts a DdfDevice only when its reported type equals this string exactly,
     * case included.
     */
    protected static final String RELAY_ARRAY_TYPE                      = "urn:schemas-meldavik-com:device:RelayArray:1";
    /**
     * The control URL of the service with this type becomes the path of the SOAP endpoint.
     */
    protected static final String RELAY_ARRAY_CONFIG_SERVICE_TYPE       = "urn:schemas-meldavik-com:service:RelayArrayConfiguration:1";

    private String                  relayArrayId;
    private InetAddress             address;
    private int                     servicePort;
    /**
     * Stays empty when the device lists no configuration service, so the endpoint is then the host
     * and port with no path.
     */
    private String                  configUrl                           = "";
    private Optional<Credentials>   credentials;
    private Client                  jaxRsClient;
    /**
     * Null when the endpoint URL could not be formed; getOutputs and triggerRelay check this
     * before sending anything.
     */
    private SoapService             configurationPort;

    /**
     * Numeric relay state codes, from 0 for inactive up to 3 for short.
     */
    public static class RelayArrayState {
        public static final int INACTIVE = 0;
        public static final int ACTIVE = 1;
        public static final int FAULT = 2;
        public static final int SHORT = 3;
    }

    /**
     * Trigger mode codes for relay configs; triggerRelay only ever picks ON or OFF.
     */
    public static class RelayTriggerMode {
        public static final int OFF = 0;
        public static final int ON = 1;
        public static final int TOGGLE = 2;
        public static final int PULSE = 3;
        public static final int AUTO = 4;
    }

    /**
     * Construction fails with MeldavikDriverException for any device whose type is not the
     * relay-array type.
     */
    public MeldavikRelayArray( MeldavikDriverConfig meldavikDriverConfig, InetAddress address, int servicePort, Optional<Credentials> credentials, DdfDevice relayArray, Client jaxRsClient )
    {
        if( !relayArray.getDeviceType().equals( RELAY_ARRAY_TYPE ) )
            throw new MeldavikDriverException( "Invalid relay alarm type: " + relayArray.getDeviceType() );

        this.relayArrayId = relayArray.getUdn();
        this.address = address;
        this.servicePort = servicePort;
        this.credentials = credentials;
        this.jaxRsClient = jaxRsClient;

        // The first service with the matching type wins, and any later duplicates are ignored.
        for( DdfService ddfService : relayArray.getServiceList() )
        {
            if( ddfService.getServiceType().equals( RELAY_ARRAY_CONFIG_SERVICE_TYPE ) )
            {
                this.configUrl = ddfService.getControlURL();
                break;
            }
        }

        // Built last because it reads address, servicePort, configUrl, credentials and
        // jaxRsClient, which are all set above.
        configurationPort = createRelayArrayConfiguration();
    }

    protected SoapService createRelayArrayConfiguration()
    {
        SoapService relayArrayConfigurationPort = null;
        try
        {
            URL endpointUrl = new URL( "http", address.getHostAddress(), servicePort, configUrl );
            relayArrayConfigurationPort = new SoapService( jaxRsClient, endpointUrl.toURI(), credentials );
        }
        catch( MalformedURLException | URISyntaxException e )
        {
            relayArrayConfigurationPort = null;
        }

        return relayArrayConfigurationPort;
    }

    /**
     * Example: UDN "uuid:abc" and channel "2" give "uuid:abc:2", so outputs of different arrays
     * get distinct ids.
     */
    private String generateId( String channel )
    {
        return relayArrayId + ":" + channel;
    }

    /**
     * Returns one RelayOutput per relay, always with an UNKNOWN idle state. The list is empty when
     * the SOAP port is missing.
     */
    public ImmutableList<RelayOutput> getOutputs()
    {
        ImmutableList.Builder<RelayOutput> relayOutputs = ImmutableList.builder();

        if( configurationPort != null )
        {
            try
            {
                GetRelayStatesResponse resp = configurationPort.execute( new GetRelayStates(), GetRelayStatesResponse.class );
                // For each processed entry, the left value as text becomes the id suffix and the
                // right value becomes the reported IOState.
                IOUtil.processRelayStates( resp.getRelayStates() )
                        .forEach( r -> relayOutputs.add( new RelayOutput( generateId( r.getLeft().toString() ), IOIdleState.UNKNOWN, r.getRight() ) ) );
            }
            catch( Soap11FaultException ex )
            {
                // Relay states unavailable: fall back to the array size
                // and report every output with an unknown state
                int relayArraySize = configurationPort.execute( new GetArraySize(), GetArraySizeResponse.class ).getSize();
                // A size of 3 gives ids ending in :0, :1 and :2, each with an unknown state; a
                // size of 0 gives none. A fault from the GetArraySize call propagates to the
                // caller.
                for( int i = 0; i < relayArraySize; i++ )
                {
                    relayOutputs.add( new RelayOutput( generateId( Integer.toString( i ) ), IOIdleState.UNKNOWN, IOState.UNKNOWN ) );
                }
            }
        }

        return relayOutputs.build();
    }

    /**
     * Sets the relay to ON when state is ACTIVE and to OFF for every other state, UNKNOWN
     * included. It reads the relay's current config first, so the trigger request carries the
     * device's own settings with only the mode changed. Does nothing when the SOAP port is
     * missing.
     */
    public void triggerRelay( String id, IOState state )
    {
        if( configurationPort != null )
        {
            // Id is the same as the relayIdx since id is just an incrementing
            // value
            int outputId = Integer.parseInt( id );

            GetConfiguration gc = new GetConfiguration();
            gc.setRelayID( outputId );
            GetConfigurationResponse gcResp = configurationPort.execute( gc, GetConfigurationResponse.class );

            RelayConfig relayConfig = gcResp.getRelayConfig();
            int mode = state == IOState.ACTIVE ? RelayTriggerMode.ON : RelayTriggerMode.OFF;
            // The mode is written both into the fetched config and onto the trigger request below.
            relayConfig.setMode( mode );

            TriggerRelay tr = new TriggerRelay();
            tr.setRelayID( outputId );
            tr.setMode( mode );
            tr.setRelayConfig( relayConfig );
            configurationPort.execute( tr, TriggerRelayResponse.class );
            configurationPort.execute( tr, TriggerRelayResponse.class );
        }
    }

    /**
     * The UDN taken at construction, which is also the prefix of every output id.
     */
    public String getId()
    {
        return relayArrayId;
    }
}
