// Stand-in for the maker's vms HTTP API (com.meldavik.vms.http.api), written from its callers.
package com.meldavik.vms.http.api;

/**
 * Marks a JAX-RS resource object that the host serves as it is, under its own path.
 */
public interface RestSingleton
{
}
