/*
 * Immutable NTP settings: whether the servers come from DHCP, and a list of server names.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The NTP settings of a device: servers from DHCP, or the given list.
 */
public class NtpInformation
{
   private final boolean fromDHCP;
   private final ImmutableList<String> ntpServerList;

   public NtpInformation(boolean fromDHCP, List<String> ntpServerList)
   {
      this.fromDHCP = fromDHCP;
      // copyOf takes a snapshot, so later changes to the caller's list do not show here; a null
      // list or a null entry throws NullPointerException.
      this.ntpServerList = ImmutableList.copyOf(ntpServerList);
   }

   public boolean isFromDHCP()
   {
      return fromDHCP;
   }

   /**
    * Declared as a List but backed by the immutable copy, so add or remove throws
    * UnsupportedOperationException.
    */
   public List<String> getNtpServerList()
   {
      return ntpServerList;
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this).add("fromDHCP", fromDHCP).add("ntpServerList", ntpServerList).toString();
   }
}
