/*
 * The current state of an input or output: active, inactive or unknown.
 */
package com.meldavik.camera.driver.api;

/**
 * The state of an alarm input or a relay output.
 */
public enum IOState
{
   ACTIVE,
   INACTIVE,
   UNKNOWN;
}
