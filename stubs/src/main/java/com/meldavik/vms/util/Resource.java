// Stand-in for the maker's vms utility library (com.meldavik.vms.util), written from its callers.
package com.meldavik.vms.util;

/**
 * Something held until it is closed: a lock, a registration. Closing throws nothing checked, so it
 * fits try-with-resources without a catch.
 */
@FunctionalInterface
public interface Resource extends AutoCloseable
{
   @Override
   void close();
}
