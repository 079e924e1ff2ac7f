/*
 * Sony eventing strategy that takes all topic selection and notification handling from the Bosch
 * strategy, adding only a constructor that passes the context through.
 */
package com.meldavik.camera.driver.onvif.eventing;

/**
 * Handles Sony ONVIF motion and digital input events. Sony cameras report them on the standard
 * topics (tns1:VideoSource/MotionAlarm with the Source and State items,
 * tns1:Device/Trigger/DigitalInput with InputToken and LogicalState), as Bosch cameras do, so they
 * are subscribed and turned into events the same way.
 */
public class SonyEventingStrategy extends BoschEventingStrategy {

    public SonyEventingStrategy(final EventingContext context) {
        super(context);
    }
}
