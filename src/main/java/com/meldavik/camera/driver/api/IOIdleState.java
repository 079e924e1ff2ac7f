/*
 * The resting state of an input or output: open, closed or unknown.
 */
package com.meldavik.camera.driver.api;

/**
 * The state an alarm input or a relay output rests in when it is not active.
 */
public enum IOIdleState
{
   OPEN,
   CLOSED,
   UNKNOWN;
}
