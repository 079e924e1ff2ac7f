/*
 * An immutable pair of int limits, compared by value. Nothing checks that max is at least min.
 */
package com.meldavik.camera.driver.api;

/**
 * The upper and lower limit of a value. Note the order of the constructor: maximum first.
 */
public class LimitPair
{
   private final int max;
   private final int min;

   public LimitPair(int max, int min)
   {
      this.max = max;
      this.min = min;
   }

   public int getMax()
   {
      return max;
   }

   public int getMin()
   {
      return min;
   }

   @Override
   public boolean equals(Object other)
   {
      if (!(other instanceof LimitPair))
      {
         return false;
      }
      LimitPair that = (LimitPair) other;
      // Compares both limits, so two pairs are equal only when max and min both match.
      return max == that.max && min == that.min;
   }

   @Override
   public int hashCode()
   {
      // For new LimitPair(10, 0) this gives 31*10+0 = 310.
      return 31 * max + min;
   }

   @Override
   public String toString()
   {
      // Prints min before max: new LimitPair(100, -100) prints as [-100, 100].
      return "[" + min + ", " + max + "]";
   }
}
