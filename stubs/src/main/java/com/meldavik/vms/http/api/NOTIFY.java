// Stand-in for the maker's HTTP API library (com.meldavik.vms.http.api), written from its callers.
package com.meldavik.vms.http.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.HttpMethod;

/**
 * The HTTP NOTIFY method (UPnP GENA event delivery) for JAX-RS resource methods.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("NOTIFY")
public @interface NOTIFY
{
}
