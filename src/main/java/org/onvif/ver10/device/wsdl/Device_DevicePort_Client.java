/*
 * Builds a client for the device service from a WSDL location and then calls a long, fixed series
 * of operations on one Device port, printing each result or out-parameter. main first picks the
 * WSDL source from the first command-line argument, or falls back to DeviceService.WSDL_LOCATION.
 * It then creates the service and takes one port, which every later block reuses. Each
 * brace-delimited block names one operation, builds its arguments, makes the call and prints what
 * came back. The blocks run strictly top to bottom. An exception from any call leaves main, so the
 * remaining blocks and the final System.exit(0) do not run.
 */
package org.onvif.ver10.device.wsdl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Holds only the static service name and a static entry point. The private constructor means it is
 * never instantiated, and all work happens inside main.
 */
public final class Device_DevicePort_Client {

    /**
     * Service QName handed to the DeviceService constructor along with the WSDL URL chosen in
     * main. The QName is the same on every run; only the WSDL source varies with the arguments.
     */
    private static final QName SERVICE_NAME = new QName("http://www.onvif.org/ver10/device/wsdl", "DeviceService");

    /**
     * Private so the class cannot be instantiated.
     */
    private Device_DevicePort_Client() {
    }

    /**
     * Declares throws Exception because no block catches anything, so any failure from a remote
     * call ends main at that block. Only the WSDL-selection step handles an exception itself.
     */
    public static void main(String[] args) throws Exception {
        // Default WSDL location, used when no usable argument is given. It is also kept when
        // parsing the argument as a URL fails.
        URL wsdlURL = DeviceService.WSDL_LOCATION;
        // Only a non-null, non-empty first argument is considered; extra arguments are ignored.
        // Running with no arguments, or with "" as the first one, goes straight to the default
        // location.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) {
            File wsdlFile = new File(args[0]);
            try {
                // A path that exists on the local file system wins over URL parsing. For example,
                // an existing file wsdl/device.wsdl becomes a file: URL built from its absolute
                // path.
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                // On a malformed URL the stack trace is printed and execution continues. wsdlURL
                // still holds DeviceService.WSDL_LOCATION, because the failing assignment never
                // completed.
                e.printStackTrace();
            }
        }
      
        // The service is created once, from whichever URL the steps above settled on, together
        // with the fixed SERVICE_NAME.
        DeviceService ss = new DeviceService(wsdlURL, SERVICE_NAME);
        // This single port object carries every call below, so all operations go to the same
        // endpoint in the order written.
        Device port = ss.getDevicePort();  
         
        {
        System.out.println("Invoking startFirmwareUpgrade...");
        // The three Holders start with null values and act as out-parameters. The call fills each
        // holder's value field, and the prints below read those fields.
        javax.xml.ws.Holder<java.lang.String> _startFirmwareUpgrade_uploadUri = new javax.xml.ws.Holder<java.lang.String>();
        javax.xml.ws.Holder<javax.xml.datatype.Duration> _startFirmwareUpgrade_uploadDelay = new javax.xml.ws.Holder<javax.xml.datatype.Duration>();
        javax.xml.ws.Holder<javax.xml.datatype.Duration> _startFirmwareUpgrade_expectedDownTime = new javax.xml.ws.Holder<javax.xml.datatype.Duration>();
        // Returns nothing directly; its results arrive only through the three Holders passed in.
        port.startFirmwareUpgrade(_startFirmwareUpgrade_uploadUri, _startFirmwareUpgrade_uploadDelay, _startFirmwareUpgrade_expectedDownTime);

        // String concatenation prints "null" for any holder the call left unset, so an empty field
        // in the response still produces a line.
        System.out.println("startFirmwareUpgrade._startFirmwareUpgrade_uploadUri=" + _startFirmwareUpgrade_uploadUri.value);
        System.out.println("startFirmwareUpgrade._startFirmwareUpgrade_uploadDelay=" + _startFirmwareUpgrade_uploadDelay.value);
        System.out.println("startFirmwareUpgrade._startFirmwareUpgrade_expectedDownTime=" + _startFirmwareUpgrade_expectedDownTime.value);
        }
        {
        System.out.println("Invoking getZeroConfiguration...");
        // Runs before setZeroConfiguration further down, so the value printed here is read before
        // that request is sent.
        org.onvif.ver10.schema.NetworkZeroConfiguration _getZeroConfiguration__return = port.getZeroConfiguration();
        System.out.println("getZeroConfiguration.result=" + _getZeroConfiguration__return);


        }
        {
        System.out.println("Invoking getClientCertificateMode...");
        // Runs before setClientCertificateMode in the next block, so the printed flag reflects the
        // state before that call.
        boolean _getClientCertificateMode__return = port.getClientCertificateMode();
        System.out.println("getClientCertificateMode.result=" + _getClientCertificateMode__return);


        }
        {
        System.out.println("Invoking setClientCertificateMode...");
        boolean _setClientCertificateMode_enabled = false;
        // Sends enabled=false. No result is returned, so nothing is printed for this block.
        port.setClientCertificateMode(_setClientCertificateMode_enabled);


        }
        {
        System.out.println("Invoking setRemoteDiscoveryMode...");
        org.onvif.ver10.schema.DiscoveryMode _setRemoteDiscoveryMode_remoteDiscoveryMode = null;
        // Sends a null DiscoveryMode. getRemoteDiscoveryMode runs much later in the sequence,
        // after this request.
        port.setRemoteDiscoveryMode(_setRemoteDiscoveryMode_remoteDiscoveryMode);


        }
        {
        System.out.println("Invoking createUsers...");
        java.util.List<org.onvif.ver10.schema.User> _createUsers_user = null;
        // Sends a null user list. getUsers further down runs after this call, setUser and
        // deleteUsers.
        port.createUsers(_createUsers_user);


        }
        {
        System.out.println("Invoking getNTP...");
        // Read before setNTP further down, so it shows the settings as they stood before that
        // request.
        org.onvif.ver10.schema.NTPInformation _getNTP__return = port.getNTP();
        System.out.println("getNTP.result=" + _getNTP__return);


        }
        {
        System.out.println("Invoking loadCertificateWithPrivateKey...");
        java.util.List<org.onvif.ver10.schema.CertificateWithPrivateKey> _loadCertificateWithPrivateKey_certificateWithPrivateKey = null;
        port.loadCertificateWithPrivateKey(_loadCertificateWithPrivateKey_certificateWithPrivateKey);


        }
        {
        System.out.println("Invoking setUser...");
        java.util.List<org.onvif.ver10.schema.User> _setUser_user = null;
        // Passes a null list and returns nothing. The later getUsers call is the only read-back of
        // user data in this sequence.
        port.setUser(_setUser_user);


        }
        {
        System.out.println("Invoking setScopes...");
        java.util.List<java.lang.String> _setScopes_scopes = null;
        // Sends a null scope list. It is followed later by removeScopes, then getScopes, then
        // addScopes.
        port.setScopes(_setScopes_scopes);


        }
        {
        System.out.println("Invoking getNetworkDefaultGateway...");
        // Reads the gateway before setNetworkDefaultGateway, which comes later in the sequence.
        org.onvif.ver10.schema.NetworkGateway _getNetworkDefaultGateway__return = port.getNetworkDefaultGateway();
        System.out.println("getNetworkDefaultGateway.result=" + _getNetworkDefaultGateway__return);


        }
        {
        System.out.println("Invoking getSystemDateAndTime...");
        // Read before setSystemDateAndTime further down, so the printed time reflects the state
        // before that request.
        org.onvif.ver10.schema.SystemDateTime _getSystemDateAndTime__return = port.getSystemDateAndTime();
        System.out.println("getSystemDateAndTime.result=" + _getSystemDateAndTime__return);


        }
        {
        System.out.println("Invoking setNTP...");
        boolean _setNTP_fromDHCP = false;
        java.util.List<org.onvif.ver10.schema.NetworkHost> _setNTP_ntpManual = null;
        // Sends fromDHCP=false and a null manual server list. The earlier getNTP call does not see
        // the effect of this one.
        port.setNTP(_setNTP_fromDHCP, _setNTP_ntpManual);


        }
        {
        System.out.println("Invoking setNetworkInterfaces...");
        java.lang.String _setNetworkInterfaces_interfaceToken = "";
        org.onvif.ver10.schema.NetworkInterfaceSetConfiguration _setNetworkInterfaces_networkInterface = null;
        // This setter is one of the few that returns a value; the boolean it returns is printed
        // below. It runs before getNetworkInterfaces further down.
        boolean _setNetworkInterfaces__return = port.setNetworkInterfaces(_setNetworkInterfaces_interfaceToken, _setNetworkInterfaces_networkInterface);
        System.out.println("setNetworkInterfaces.result=" + _setNetworkInterfaces__return);


        }
        {
        System.out.println("Invoking setDPAddresses...");
        java.util.List<org.onvif.ver10.schema.NetworkHost> _setDPAddresses_dpAddress = null;
        port.setDPAddresses(_setDPAddresses_dpAddress);


        }
        {
        System.out.println("Invoking getDiscoveryMode...");
        org.onvif.ver10.schema.DiscoveryMode _getDiscoveryMode__return = port.getDiscoveryMode();
        System.out.println("getDiscoveryMode.result=" + _getDiscoveryMode__return);


        }
        {
        System.out.println("Invoking getSystemSupportInformation...");
        org.onvif.ver10.schema.SupportInformation _getSystemSupportInformation__return = port.getSystemSupportInformation();
        System.out.println("getSystemSupportInformation.result=" + _getSystemSupportInformation__return);


        }
        {
        System.out.println("Invoking removeIPAddressFilter...");
        // Sends a null filter. It runs before getIPAddressFilter, addIPAddressFilter and
        // setIPAddressFilter, which all come later.
        org.onvif.ver10.schema.IPAddressFilter _removeIPAddressFilter_ipAddressFilter = null;
        port.removeIPAddressFilter(_removeIPAddressFilter_ipAddressFilter);


        }
        {
        System.out.println("Invoking setSystemDateAndTime...");
        org.onvif.ver10.schema.SetDateTimeType _setSystemDateAndTime_dateTimeType = null;
        boolean _setSystemDateAndTime_daylightSavings = false;
        org.onvif.ver10.schema.TimeZone _setSystemDateAndTime_timeZone = null;
        org.onvif.ver10.schema.DateTime _setSystemDateAndTime_utcDateTime = null;
        // Sends daylightSavings=false and null for the other three arguments. It follows the
        // getSystemDateAndTime block.
        port.setSystemDateAndTime(_setSystemDateAndTime_dateTimeType, _setSystemDateAndTime_daylightSavings, _setSystemDateAndTime_timeZone, _setSystemDateAndTime_utcDateTime);


        }
        {
        System.out.println("Invoking createDot1XConfiguration...");
        org.onvif.ver10.schema.Dot1XConfiguration _createDot1XConfiguration_dot1XConfiguration = null;
        port.createDot1XConfiguration(_createDot1XConfiguration_dot1XConfiguration);


        }
        {
        System.out.println("Invoking getAccessPolicy...");
        // Read before setAccessPolicy near the end of the sequence.
        org.onvif.ver10.schema.BinaryData _getAccessPolicy__return = port.getAccessPolicy();
        System.out.println("getAccessPolicy.result=" + _getAccessPolicy__return);


        }
        {
        System.out.println("Invoking getSystemUris...");
        // Four out-parameter Holders, one per field of the response. The last one is typed with
        // the nested Extension class of GetSystemUrisResponse.
        javax.xml.ws.Holder<org.onvif.ver10.schema.SystemLogUriList> _getSystemUris_systemLogUris = new javax.xml.ws.Holder<org.onvif.ver10.schema.SystemLogUriList>();
        javax.xml.ws.Holder<java.lang.String> _getSystemUris_supportInfoUri = new javax.xml.ws.Holder<java.lang.String>();
        javax.xml.ws.Holder<java.lang.String> _getSystemUris_systemBackupUri = new javax.xml.ws.Holder<java.lang.String>();
        javax.xml.ws.Holder<org.onvif.ver10.device.wsdl.GetSystemUrisResponse.Extension> _getSystemUris_extension = new javax.xml.ws.Holder<org.onvif.ver10.device.wsdl.GetSystemUrisResponse.Extension>();
        // Fills the four holders in place and returns nothing; the lines below print each holder's
        // value.
        port.getSystemUris(_getSystemUris_systemLogUris, _getSystemUris_supportInfoUri, _getSystemUris_systemBackupUri, _getSystemUris_extension);

        System.out.println("getSystemUris._getSystemUris_systemLogUris=" + _getSystemUris_systemLogUris.value);
        System.out.println("getSystemUris._getSystemUris_supportInfoUri=" + _getSystemUris_supportInfoUri.value);
        System.out.println("getSystemUris._getSystemUris_systemBackupUri=" + _getSystemUris_systemBackupUri.value);
        System.out.println("getSystemUris._getSystemUris_extension=" + _getSystemUris_extension.value);
        }
        {
        System.out.println("Invoking removeScopes...");
        java.util.List<java.lang.String> _removeScopes_scopeItemVal = null;
        // Unlike the other Holder blocks, this one is built with an initial value (null here).
        // That makes the list both an input to the call and the place where the call's output
        // lands.
        javax.xml.ws.Holder<java.util.List<java.lang.String>> _removeScopes_scopeItem = new javax.xml.ws.Holder<java.util.List<java.lang.String>>(_removeScopes_scopeItemVal);
        // After the call returns, the holder's value holds whatever list the call wrote back,
        // replacing the value it was built with.
        port.removeScopes(_removeScopes_scopeItem);

        // Prints the post-call contents of the holder, or "null" if the call left it empty.
        System.out.println("removeScopes._removeScopes_scopeItem=" + _removeScopes_scopeItem.value);
        }
        {
        System.out.println("Invoking loadCertificates...");
        java.util.List<org.onvif.ver10.schema.Certificate> _loadCertificates_nvtCertificate = null;
        port.loadCertificates(_loadCertificates_nvtCertificate);


        }
        {
        System.out.println("Invoking getDynamicDNS...");
        org.onvif.ver10.schema.DynamicDNSInformation _getDynamicDNS__return = port.getDynamicDNS();
        System.out.println("getDynamicDNS.result=" + _getDynamicDNS__return);


        }
        {
        System.out.println("Invoking getCertificates...");
        // Runs after loadCertificateWithPrivateKey and loadCertificates, but before
        // createCertificate and deleteCertificates.
        java.util.List<org.onvif.ver10.schema.Certificate> _getCertificates__return = port.getCertificates();
        System.out.println("getCertificates.result=" + _getCertificates__return);


        }
        {
        System.out.println("Invoking getDeviceInformation...");
        javax.xml.ws.Holder<java.lang.String> _getDeviceInformation_manufacturer = new javax.xml.ws.Holder<java.lang.String>();
        javax.xml.ws.Holder<java.lang.String> _getDeviceInformation_model = new javax.xml.ws.Holder<java.lang.String>();
        javax.xml.ws.Holder<java.lang.String> _getDeviceInformation_firmwareVersion = new javax.xml.ws.Holder<java.lang.String>();
        javax.xml.ws.Holder<java.lang.String> _getDeviceInformation_serialNumber = new javax.xml.ws.Holder<java.lang.String>();
        javax.xml.ws.Holder<java.lang.String> _getDeviceInformation_hardwareId = new javax.xml.ws.Holder<java.lang.String>();
        // Five string out-parameters are filled by one call. Each holder starts null, so a field
        // missing from the response prints as "null" below.
        port.getDeviceInformation(_getDeviceInformation_manufacturer, _getDeviceInformation_model, _getDeviceInformation_firmwareVersion, _getDeviceInformation_serialNumber, _getDeviceInformation_hardwareId);

        // Printed only after the call returns; a failing call skips all five lines.
        System.out.println("getDeviceInformation._getDeviceInformation_manufacturer=" + _getDeviceInformation_manufacturer.value);
        System.out.println("getDeviceInformation._getDeviceInformation_model=" + _getDeviceInformation_model.value);
        System.out.println("getDeviceInformation._getDeviceInformation_firmwareVersion=" + _getDeviceInformation_firmwareVersion.value);
        System.out.println("getDeviceInformation._getDeviceInformation_serialNumber=" + _getDeviceInformation_serialNumber.value);
        System.out.println("getDeviceInformation._getDeviceInformation_hardwareId=" + _getDeviceInformation_hardwareId.value);
        }
        {
        System.out.println("Invoking setDiscoveryMode...");
        org.onvif.ver10.schema.DiscoveryMode _setDiscoveryMode_discoveryMode = null;
        // Sends a null mode. The earlier getDiscoveryMode block printed its value before this
        // request.
        port.setDiscoveryMode(_setDiscoveryMode_discoveryMode);


        }
        {
        System.out.println("Invoking getScopes...");
        // Runs after setScopes and removeScopes, and before addScopes, so it reflects the first
        // two requests but not the third.
        java.util.List<org.onvif.ver10.schema.Scope> _getScopes__return = port.getScopes();
        System.out.println("getScopes.result=" + _getScopes__return);


        }
        {
        System.out.println("Invoking createCertificate...");
        java.lang.String _createCertificate_certificateID = "";
        java.lang.String _createCertificate_subject = "";
        javax.xml.datatype.XMLGregorianCalendar _createCertificate_validNotBefore = null;
        javax.xml.datatype.XMLGregorianCalendar _createCertificate_validNotAfter = null;
        // Sends "" for both string arguments and null for both validity bounds, then prints the
        // returned Certificate.
        org.onvif.ver10.schema.Certificate _createCertificate__return = port.createCertificate(_createCertificate_certificateID, _createCertificate_subject, _createCertificate_validNotBefore, _createCertificate_validNotAfter);
        System.out.println("createCertificate.result=" + _createCertificate__return);


        }
        {
        System.out.println("Invoking setRemoteUser...");
        org.onvif.ver10.schema.RemoteUser _setRemoteUser_remoteUser = null;
        // Sends null. getRemoteUser, further down, reads this setting after this request.
        port.setRemoteUser(_setRemoteUser_remoteUser);


        }
        {
        System.out.println("Invoking getNetworkInterfaces...");
        // Read after setNetworkInterfaces, which ran earlier in the sequence.
        java.util.List<org.onvif.ver10.schema.NetworkInterface> _getNetworkInterfaces__return = port.getNetworkInterfaces();
        System.out.println("getNetworkInterfaces.result=" + _getNetworkInterfaces__return);


        }
        {
        System.out.println("Invoking setNetworkDefaultGateway...");
        java.util.List<java.lang.String> _setNetworkDefaultGateway_iPv4Address = null;
        java.util.List<java.lang.String> _setNetworkDefaultGateway_iPv6Address = null;
        port.setNetworkDefaultGateway(_setNetworkDefaultGateway_iPv4Address, _setNetworkDefaultGateway_iPv6Address);


        }
        {
        System.out.println("Invoking setStorageConfiguration...");
        org.onvif.ver10.device.wsdl.StorageConfiguration _setStorageConfiguration_storageConfiguration = null;
        // Sends null. getStorageConfigurations reads back later, and createStorageConfiguration
        // comes after that.
        port.setStorageConfiguration(_setStorageConfiguration_storageConfiguration);


        }
        {
        System.out.println("Invoking setHostnameFromDHCP...");
        boolean _setHostnameFromDHCP_fromDHCP = false;
        // Returns a boolean that is printed. It runs before setHostname and getHostname, which
        // both come later.
        boolean _setHostnameFromDHCP__return = port.setHostnameFromDHCP(_setHostnameFromDHCP_fromDHCP);
        System.out.println("setHostnameFromDHCP.result=" + _setHostnameFromDHCP__return);


        }
        {
        System.out.println("Invoking setSystemFactoryDefault...");
        org.onvif.ver10.schema.FactoryDefaultType _setSystemFactoryDefault_factoryDefault = null;
        // Sends a null FactoryDefaultType mid-sequence. Every later block still goes to the same
        // port, whatever state this request leaves the endpoint in.
        port.setSystemFactoryDefault(_setSystemFactoryDefault_factoryDefault);


        }
        {
        System.out.println("Invoking deleteUsers...");
        java.util.List<java.lang.String> _deleteUsers_username = null;
        // Sends a null username list. It runs between createUsers and setUser earlier and getUsers
        // later.
        port.deleteUsers(_deleteUsers_username);


        }
        {
        System.out.println("Invoking upgradeSystemFirmware...");
        org.onvif.ver10.schema.AttachmentData _upgradeSystemFirmware_firmware = null;
        // Sends null firmware data and prints the string result returned by the call.
        java.lang.String _upgradeSystemFirmware__return = port.upgradeSystemFirmware(_upgradeSystemFirmware_firmware);
        System.out.println("upgradeSystemFirmware.result=" + _upgradeSystemFirmware__return);


        }
        {
        System.out.println("Invoking addScopes...");
        java.util.List<java.lang.String> _addScopes_scopeItem = null;
        // The last scope operation in the order; getScopes, earlier, does not reflect this call.
        port.addScopes(_addScopes_scopeItem);


        }
        {
        System.out.println("Invoking setRelayOutputSettings...");
        java.lang.String _setRelayOutputSettings_relayOutputToken = "";
        org.onvif.ver10.schema.RelayOutputSettings _setRelayOutputSettings_properties = null;
        // Sends an empty token and null properties. getRelayOutputs reads back later, after
        // setRelayOutputState as well.
        port.setRelayOutputSettings(_setRelayOutputSettings_relayOutputToken, _setRelayOutputSettings_properties);


        }
        {
        System.out.println("Invoking getDot1XConfigurations...");
        // Lists configurations after createDot1XConfiguration, which ran earlier.
        java.util.List<org.onvif.ver10.schema.Dot1XConfiguration> _getDot1XConfigurations__return = port.getDot1XConfigurations();
        System.out.println("getDot1XConfigurations.result=" + _getDot1XConfigurations__return);


        }
        {
        System.out.println("Invoking startSystemRestore...");
        javax.xml.ws.Holder<java.lang.String> _startSystemRestore_uploadUri = new javax.xml.ws.Holder<java.lang.String>();
        javax.xml.ws.Holder<javax.xml.datatype.Duration> _startSystemRestore_expectedDownTime = new javax.xml.ws.Holder<javax.xml.datatype.Duration>();
        // Two out-parameter Holders, filled the same way as in the startFirmwareUpgrade block;
        // nothing is passed in.
        port.startSystemRestore(_startSystemRestore_uploadUri, _startSystemRestore_expectedDownTime);

        System.out.println("startSystemRestore._startSystemRestore_uploadUri=" + _startSystemRestore_uploadUri.value);
        System.out.println("startSystemRestore._startSystemRestore_expectedDownTime=" + _startSystemRestore_expectedDownTime.value);
        }
        {
        System.out.println("Invoking setHostname...");
        java.lang.String _setHostname_name = "";
        // Sends an empty name. It runs after setHostnameFromDHCP and before getHostname.
        port.setHostname(_setHostname_name);


        }
        {
        System.out.println("Invoking getIPAddressFilter...");
        // Reads the filter after removeIPAddressFilter, and before addIPAddressFilter and
        // setIPAddressFilter.
        org.onvif.ver10.schema.IPAddressFilter _getIPAddressFilter__return = port.getIPAddressFilter();
        System.out.println("getIPAddressFilter.result=" + _getIPAddressFilter__return);


        }
        {
        System.out.println("Invoking getRemoteUser...");
        // Reads after setRemoteUser, earlier in the sequence.
        org.onvif.ver10.schema.RemoteUser _getRemoteUser__return = port.getRemoteUser();
        System.out.println("getRemoteUser.result=" + _getRemoteUser__return);


        }
        {
        System.out.println("Invoking sendAuxiliaryCommand...");
        java.lang.String _sendAuxiliaryCommand_auxiliaryCommand = "";
        // Sends an empty command string and prints the string reply.
        java.lang.String _sendAuxiliaryCommand__return = port.sendAuxiliaryCommand(_sendAuxiliaryCommand_auxiliaryCommand);
        System.out.println("sendAuxiliaryCommand.result=" + _sendAuxiliaryCommand__return);


        }
        {
        System.out.println("Invoking getServiceCapabilities...");
        org.onvif.ver10.device.wsdl.DeviceServiceCapabilities _getServiceCapabilities__return = port.getServiceCapabilities();
        System.out.println("getServiceCapabilities.result=" + _getServiceCapabilities__return);


        }
        {
        System.out.println("Invoking addIPAddressFilter...");
        org.onvif.ver10.schema.IPAddressFilter _addIPAddressFilter_ipAddressFilter = null;
        // Sends a null filter. The only read-back, getIPAddressFilter, ran before this call.
        port.addIPAddressFilter(_addIPAddressFilter_ipAddressFilter);


        }
        {
        System.out.println("Invoking getCertificatesStatus...");
        // Read before setCertificatesStatus, which comes near the end of the sequence.
        java.util.List<org.onvif.ver10.schema.CertificateStatus> _getCertificatesStatus__return = port.getCertificatesStatus();
        System.out.println("getCertificatesStatus.result=" + _getCertificatesStatus__return);


        }
        {
        System.out.println("Invoking getPkcs10Request...");
        java.lang.String _getPkcs10Request_certificateID = "";
        java.lang.String _getPkcs10Request_subject = "";
        org.onvif.ver10.schema.BinaryData _getPkcs10Request_attributes = null;
        // Both strings are "" and the attributes are null. The result is a BinaryData object,
        // printed through its string form.
        org.onvif.ver10.schema.BinaryData _getPkcs10Request__return = port.getPkcs10Request(_getPkcs10Request_certificateID, _getPkcs10Request_subject, _getPkcs10Request_attributes);
        System.out.println("getPkcs10Request.result=" + _getPkcs10Request__return);


        }
        {
        System.out.println("Invoking getDNS...");
        // Read before setDNS further down.
        org.onvif.ver10.schema.DNSInformation _getDNS__return = port.getDNS();
        System.out.println("getDNS.result=" + _getDNS__return);


        }
        {
        System.out.println("Invoking getStorageConfigurations...");
        // Lists configurations after setStorageConfiguration and before
        // createStorageConfiguration.
        java.util.List<org.onvif.ver10.device.wsdl.StorageConfiguration> _getStorageConfigurations__return = port.getStorageConfigurations();
        System.out.println("getStorageConfigurations.result=" + _getStorageConfigurations__return);


        }
        {
        System.out.println("Invoking getSystemLog...");
        org.onvif.ver10.schema.SystemLogType _getSystemLog_logType = null;
        // Sends a null log type and prints the SystemLog returned.
        org.onvif.ver10.schema.SystemLog _getSystemLog__return = port.getSystemLog(_getSystemLog_logType);
        System.out.println("getSystemLog.result=" + _getSystemLog__return);


        }
        {
        System.out.println("Invoking getDPAddresses...");
        // Reads after setDPAddresses, earlier in the sequence.
        java.util.List<org.onvif.ver10.schema.NetworkHost> _getDPAddresses__return = port.getDPAddresses();
        System.out.println("getDPAddresses.result=" + _getDPAddresses__return);


        }
        {
        System.out.println("Invoking setRelayOutputState...");
        java.lang.String _setRelayOutputState_relayOutputToken = "";
        org.onvif.ver10.schema.RelayLogicalState _setRelayOutputState_logicalState = null;
        // Sends an empty relay token and a null state. getRelayOutputs follows later.
        port.setRelayOutputState(_setRelayOutputState_relayOutputToken, _setRelayOutputState_logicalState);


        }
        {
        System.out.println("Invoking restoreSystem...");
        java.util.List<org.onvif.ver10.schema.BackupFile> _restoreSystem_backupFiles = null;
        // Sends a null backup list. getSystemBackup, near the end, runs after this request.
        port.restoreSystem(_restoreSystem_backupFiles);


        }
        {
        System.out.println("Invoking getRemoteDiscoveryMode...");
        org.onvif.ver10.schema.DiscoveryMode _getRemoteDiscoveryMode__return = port.getRemoteDiscoveryMode();
        // Reads after setRemoteDiscoveryMode, which was one of the first blocks.
        System.out.println("getRemoteDiscoveryMode.result=" + _getRemoteDiscoveryMode__return);


        }
        {
        System.out.println("Invoking setDNS...");
        boolean _setDNS_fromDHCP = false;
        java.util.List<java.lang.String> _setDNS_searchDomain = null;
        java.util.List<org.onvif.ver10.schema.IPAddress> _setDNS_dnsManual = null;
        // Sends fromDHCP=false and null for both lists. The earlier getDNS block does not reflect
        // this call.
        port.setDNS(_setDNS_fromDHCP, _setDNS_searchDomain, _setDNS_dnsManual);


        }
        {
        System.out.println("Invoking getCertificateInformation...");
        java.lang.String _getCertificateInformation_certificateID = "";
        org.onvif.ver10.schema.CertificateInformation _getCertificateInformation__return = port.getCertificateInformation(_getCertificateInformation_certificateID);
        System.out.println("getCertificateInformation.result=" + _getCertificateInformation__return);


        }
        {
        System.out.println("Invoking systemReboot...");
        // Returns a string that is printed. Calls after this one are sent on the same port without
        // any pause or reconnection.
        java.lang.String _systemReboot__return = port.systemReboot();
        System.out.println("systemReboot.result=" + _systemReboot__return);


        }
        {
        System.out.println("Invoking getHostname...");
        // Reads after setHostnameFromDHCP and setHostname.
        org.onvif.ver10.schema.HostnameInformation _getHostname__return = port.getHostname();
        System.out.println("getHostname.result=" + _getHostname__return);


        }
        {
        System.out.println("Invoking getUsers...");
        // Reads after createUsers, setUser and deleteUsers have all been sent.
        java.util.List<org.onvif.ver10.schema.User> _getUsers__return = port.getUsers();
        System.out.println("getUsers.result=" + _getUsers__return);


        }
        {
        System.out.println("Invoking deleteDot1XConfiguration...");
        java.util.List<java.lang.String> _deleteDot1XConfiguration_dot1XConfigurationToken = null;
        // Sends a null token list. It runs after getDot1XConfigurations and before
        // getDot1XConfiguration and setDot1XConfiguration.
        port.deleteDot1XConfiguration(_deleteDot1XConfiguration_dot1XConfigurationToken);


        }
        {
        System.out.println("Invoking getRelayOutputs...");
        // Reads after setRelayOutputSettings and setRelayOutputState.
        java.util.List<org.onvif.ver10.schema.RelayOutput> _getRelayOutputs__return = port.getRelayOutputs();
        System.out.println("getRelayOutputs.result=" + _getRelayOutputs__return);


        }
        {
        System.out.println("Invoking getCapabilities...");
        java.util.List<org.onvif.ver10.schema.CapabilityCategory> _getCapabilities_category = null;
        // Passes a null category list and prints the Capabilities object returned.
        org.onvif.ver10.schema.Capabilities _getCapabilities__return = port.getCapabilities(_getCapabilities_category);
        System.out.println("getCapabilities.result=" + _getCapabilities__return);


        }
        {
        System.out.println("Invoking setNetworkProtocols...");
        java.util.List<org.onvif.ver10.schema.NetworkProtocol> _setNetworkProtocols_networkProtocols = null;
        // Sends null. getNetworkProtocols, later, reads after this request.
        port.setNetworkProtocols(_setNetworkProtocols_networkProtocols);


        }
        {
        System.out.println("Invoking getStorageConfiguration...");
        java.lang.String _getStorageConfiguration_token = "";
        // Looks up an empty token. deleteStorageConfiguration, later, uses the same empty token.
        org.onvif.ver10.device.wsdl.StorageConfiguration _getStorageConfiguration__return = port.getStorageConfiguration(_getStorageConfiguration_token);
        System.out.println("getStorageConfiguration.result=" + _getStorageConfiguration__return);


        }
        {
        System.out.println("Invoking loadCACertificates...");
        java.util.List<org.onvif.ver10.schema.Certificate> _loadCACertificates_caCertificate = null;
        // Sends a null list. getCACertificates, the last call, reads after this request.
        port.loadCACertificates(_loadCACertificates_caCertificate);


        }
        {
        System.out.println("Invoking getDot1XConfiguration...");
        java.lang.String _getDot1XConfiguration_dot1XConfigurationToken = "";
        // Runs after deleteDot1XConfiguration and before setDot1XConfiguration.
        org.onvif.ver10.schema.Dot1XConfiguration _getDot1XConfiguration__return = port.getDot1XConfiguration(_getDot1XConfiguration_dot1XConfigurationToken);
        System.out.println("getDot1XConfiguration.result=" + _getDot1XConfiguration__return);


        }
        {
        System.out.println("Invoking setDot1XConfiguration...");
        org.onvif.ver10.schema.Dot1XConfiguration _setDot1XConfiguration_dot1XConfiguration = null;
        // Sends null. Nothing after this point reads Dot1X settings back.
        port.setDot1XConfiguration(_setDot1XConfiguration_dot1XConfiguration);


        }
        {
        System.out.println("Invoking setIPAddressFilter...");
        org.onvif.ver10.schema.IPAddressFilter _setIPAddressFilter_ipAddressFilter = null;
        // The last IP filter operation; no later block reads the filter.
        port.setIPAddressFilter(_setIPAddressFilter_ipAddressFilter);


        }
        {
        System.out.println("Invoking getNetworkProtocols...");
        // Reads after setNetworkProtocols.
        java.util.List<org.onvif.ver10.schema.NetworkProtocol> _getNetworkProtocols__return = port.getNetworkProtocols();
        System.out.println("getNetworkProtocols.result=" + _getNetworkProtocols__return);


        }
        {
        System.out.println("Invoking createStorageConfiguration...");
        org.onvif.ver10.device.wsdl.StorageConfigurationData _createStorageConfiguration_storageConfiguration = null;
        // Sends null data and prints the returned string. This runs after
        // getStorageConfigurations, so that listing does not include it.
        java.lang.String _createStorageConfiguration__return = port.createStorageConfiguration(_createStorageConfiguration_storageConfiguration);
        System.out.println("createStorageConfiguration.result=" + _createStorageConfiguration__return);


        }
        {
        System.out.println("Invoking scanAvailableDot11Networks...");
        java.lang.String _scanAvailableDot11Networks_interfaceToken = "";
        java.util.List<org.onvif.ver10.schema.Dot11AvailableNetworks> _scanAvailableDot11Networks__return = port.scanAvailableDot11Networks(_scanAvailableDot11Networks_interfaceToken);
        // Scans with an empty interface token and prints the returned list.
        System.out.println("scanAvailableDot11Networks.result=" + _scanAvailableDot11Networks__return);


        }
        {
        System.out.println("Invoking setAccessPolicy...");
        org.onvif.ver10.schema.BinaryData _setAccessPolicy_policyFile = null;
        // Sends a null policy. The earlier getAccessPolicy call does not see this request.
        port.setAccessPolicy(_setAccessPolicy_policyFile);


        }
        {
        System.out.println("Invoking deleteCertificates...");
        java.util.List<java.lang.String> _deleteCertificates_certificateID = null;
        // Sends a null ID list after the certificate creation and listing blocks.
        port.deleteCertificates(_deleteCertificates_certificateID);


        }
        {
        System.out.println("Invoking getWsdlUrl...");
        // Takes no arguments and prints the returned string.
        java.lang.String _getWsdlUrl__return = port.getWsdlUrl();
        System.out.println("getWsdlUrl.result=" + _getWsdlUrl__return);


        }
        {
        System.out.println("Invoking deleteStorageConfiguration...");
        java.lang.String _deleteStorageConfiguration_token = "";
        // Uses the same empty token as getStorageConfiguration above.
        port.deleteStorageConfiguration(_deleteStorageConfiguration_token);


        }
        {
        System.out.println("Invoking getDot11Capabilities...");
        org.onvif.ver10.device.wsdl.GetDot11Capabilities _getDot11Capabilities_parameters = null;
        // Unlike most blocks, this one passes a whole request wrapper object (null here) and gets
        // back the whole response wrapper rather than individual fields.
        org.onvif.ver10.device.wsdl.GetDot11CapabilitiesResponse _getDot11Capabilities__return = port.getDot11Capabilities(_getDot11Capabilities_parameters);
        System.out.println("getDot11Capabilities.result=" + _getDot11Capabilities__return);


        }
        {
        System.out.println("Invoking setZeroConfiguration...");
        java.lang.String _setZeroConfiguration_interfaceToken = "";
        boolean _setZeroConfiguration_enabled = false;
        // Sends an empty token and enabled=false. It follows getZeroConfiguration, the second
        // block.
        port.setZeroConfiguration(_setZeroConfiguration_interfaceToken, _setZeroConfiguration_enabled);


        }
        {
        System.out.println("Invoking getEndpointReference...");
        org.onvif.ver10.device.wsdl.GetEndpointReference _getEndpointReference_parameters = null;
        // Same wrapper style as getDot11Capabilities: a null request object is passed and the
        // response object is printed.
        org.onvif.ver10.device.wsdl.GetEndpointReferenceResponse _getEndpointReference__return = port.getEndpointReference(_getEndpointReference_parameters);
        System.out.println("getEndpointReference.result=" + _getEndpointReference__return);


        }
        {
        System.out.println("Invoking setCertificatesStatus...");
        java.util.List<org.onvif.ver10.schema.CertificateStatus> _setCertificatesStatus_certificateStatus = null;
        // Sends null after the getCertificatesStatus read earlier.
        port.setCertificatesStatus(_setCertificatesStatus_certificateStatus);


        }
        {
        System.out.println("Invoking getDot11Status...");
        java.lang.String _getDot11Status_interfaceToken = "";
        org.onvif.ver10.schema.Dot11Status _getDot11Status__return = port.getDot11Status(_getDot11Status_interfaceToken);
        // Queries with an empty interface token and prints the Dot11Status result.
        System.out.println("getDot11Status.result=" + _getDot11Status__return);


        }
        {
        System.out.println("Invoking getServices...");
        boolean _getServices_includeCapability = false;
        // Passes includeCapability=false and prints the returned service list.
        java.util.List<org.onvif.ver10.device.wsdl.Service> _getServices__return = port.getServices(_getServices_includeCapability);
        System.out.println("getServices.result=" + _getServices__return);


        }
        {
        System.out.println("Invoking setDynamicDNS...");
        org.onvif.ver10.schema.DynamicDNSType _setDynamicDNS_type = null;
        java.lang.String _setDynamicDNS_name = "";
        javax.xml.datatype.Duration _setDynamicDNS_ttl = null;
        // Sends a null type, an empty name and a null TTL. getDynamicDNS ran before this request.
        port.setDynamicDNS(_setDynamicDNS_type, _setDynamicDNS_name, _setDynamicDNS_ttl);


        }
        {
        System.out.println("Invoking getSystemBackup...");
        // Reads after restoreSystem, which ran earlier.
        java.util.List<org.onvif.ver10.schema.BackupFile> _getSystemBackup__return = port.getSystemBackup();
        System.out.println("getSystemBackup.result=" + _getSystemBackup__return);


        }
        {
        System.out.println("Invoking getCACertificates...");
        // The final call. It reads after loadCACertificates.
        java.util.List<org.onvif.ver10.schema.Certificate> _getCACertificates__return = port.getCACertificates();
        System.out.println("getCACertificates.result=" + _getCACertificates__return);


        }

        // Reached only if every call above returned normally. It ends the JVM with status 0
        // regardless of any other non-daemon threads still running.
        System.exit(0);
    }

}
