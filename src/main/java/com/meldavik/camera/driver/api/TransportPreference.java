/*
 * The transport the host prefers for streaming: unicast, multicast or the default.
 */
package com.meldavik.camera.driver.api;

/**
 * How the host prefers a driver to stream from its device.
 */
public enum TransportPreference
{
   UNICAST,
   MULTICAST,
   DEFAULT;
}
