package com.meldavik.camera.driver.onvif.eventing;

/******************************************************************************/
/** Event Stategy factory is responsible for generating the approriate eventing
 *  strategy class for the connected vendor camera.
 *
 */
public class EventingStrategyFactory {

    private EventingStrategyFactory() {
    }

    /**************************************************************************/
    /**
     * Get the EventingStrategy for a given vendor.
     * @param context Conext to be associated with the strategy
     * @param vendor Vendor name to retrieve strategy for
     * @return EventingStrategy for the given vendor
     */
    public static VendorEventingStrategy getStrategy(EventingContext context, String vendor)
            throws VendorNotSupportedException {
        // Matching ignores case, so "Axis" and "AXIS" both select Axis. A null vendor throws
        // NullPointerException. "oncam grandeye" needs exactly one space. Each call returns a new
        // strategy instance.
        switch(vendor.toLowerCase()) {
            case "axis":
                return new AxisEventingStrategy(context);
            case "bosch":
                return new BoschEventingStrategy(context);
            case "hikvision":
                return new HikvisionEventingStrategy(context);
            case "honeywell":
                return new HoneywellEventingStrategy(context);
            case "oncam grandeye":
                return new OnCamGrandEyeEventingStrategy(context);
            case "sony":
                return new SonyEventingStrategy(context);
            default:
                // Any vendor not listed here is reported to the caller, not defaulted to a generic
                // strategy.
                throw new VendorNotSupportedException(vendor);
        }
    }

}
