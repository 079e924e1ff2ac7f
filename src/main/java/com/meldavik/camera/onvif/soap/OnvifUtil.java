/*
 * Classifies SOAP 1.2 faults from device calls by comparing the fault's code and subcode qualified
 * names against fixed SOAP envelope, ONVIF error and WS-Security names. Both checks return false
 * when the fault has no code or no subcode, and otherwise report whether the pair matches.
 */
package com.meldavik.camera.onvif.soap;

import com.meldavik.vms.soap.Soap12FaultException;

import javax.xml.namespace.QName;

public class OnvifUtil {

    private static final QName SOAP_FAULT_CODE_SENDER = new QName("http://www.w3.org/2003/05/soap-envelope", "Sender");
    private static final QName SOAP_FAULT_CODE_RECEIVER = new QName("http://www.w3.org/2003/05/soap-envelope", "Receiver");

    private static final QName SOAP_FAULT_SUBCODE_NOT_AUTHORIZED = new QName("http://www.onvif.org/ver10/error", "NotAuthorized");
    private static final QName SOAP_FAULT_SUBCODE_FAILED_AUTHENTICATION = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "FailedAuthentication");
    private static final QName SOAP_FAULT_SUBCODE_ACTION_NOT_SUPPORTED = new QName("http://www.onvif.org/ver10/error", "ActionNotSupported");

    private OnvifUtil() {
    }

    /**
     * Returns true for a Sender code with the NotAuthorized subcode. Because && binds tighter than
     * ||, it also returns true for the FailedAuthentication subcode under any code.
     */
    public static boolean isUnauthorizedFault(Soap12FaultException ex) {
        if (ex.getFault().getCode() == null || ex.getFault().getCode().getSubcode() == null) {
            return false;
        }

        QName faultCode = ex.getFault().getCode().getValue();
        QName faultSubcode = ex.getFault().getCode().getSubcode().getValue();
        if (SOAP_FAULT_CODE_SENDER.equals(faultCode) && SOAP_FAULT_SUBCODE_NOT_AUTHORIZED.equals(faultSubcode) || SOAP_FAULT_SUBCODE_FAILED_AUTHENTICATION.equals(faultSubcode)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the code is Receiver and the subcode is ActionNotSupported; both
     * names must match.
     */
    public static boolean isActionNotSupportedFault(Soap12FaultException ex) {
        if (ex.getFault().getCode() == null || ex.getFault().getCode().getSubcode() == null) {
            return false;
        }

        QName faultCode = ex.getFault().getCode().getValue();
        QName faultSubcode = ex.getFault().getCode().getSubcode().getValue();
        if (SOAP_FAULT_CODE_RECEIVER.equals(faultCode) && SOAP_FAULT_SUBCODE_ACTION_NOT_SUPPORTED.equals(faultSubcode)) {
            return true;
        }

        return false;
    }
}
