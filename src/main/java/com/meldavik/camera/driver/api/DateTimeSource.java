/*
 * Where a device takes its clock from: NTP or manual setting.
 */
package com.meldavik.camera.driver.api;

/**
 * Where a device takes its clock from.
 */
public enum DateTimeSource
{
   NTP,
   MANUAL;
}
