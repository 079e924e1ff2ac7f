/*
 * The kinds of event a driver can report.
 */
package com.meldavik.camera.driver.api;

/**
 * The type of an {@link Event}.
 */
public enum DriverEventType
{
   ALARM,
   MOTION,
   ANALYTIC,
   VIDEO_LOSS;
}
