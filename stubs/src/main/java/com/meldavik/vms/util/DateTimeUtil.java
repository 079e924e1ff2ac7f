// Stand-in for the maker's vms utility library (com.meldavik.vms.util), written from its callers.
package com.meldavik.vms.util;

import org.joda.time.DateTime;

public final class DateTimeUtil
{
   private DateTimeUtil()
   {
   }

   /**
    * @return the later of the two instants (a when they are equal)
    */
   public static DateTime greater(DateTime a, DateTime b)
   {
      return b.isAfter(a) ? b : a;
   }

   /**
    * @return the earlier of the two instants (a when they are equal)
    */
   public static DateTime lesser(DateTime a, DateTime b)
   {
      return b.isBefore(a) ? b : a;
   }
}
