/*
 * A width and height pair with public final fields and matching getters. It is compared by value
 * and printed in the same WIDTHxHEIGHT form that valueOf reads, so toString output parses back to
 * an equal Resolution.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;

/**
 * A picture size in pixels. Compared by value.
 */
public class Resolution
{
   public final int width;
   public final int height;

   public Resolution(int width, int height)
   {
      this.width = width;
      this.height = height;
   }

   /**
    * Parses the "WIDTHxHEIGHT" form, for example "1920x1080".
    *
    * @param text the resolution as text
    * @return the resolution
    * @throws IllegalArgumentException if the text is not of that form
    */
   public static Resolution valueOf(String text)
   {
      // Trims the whole text, then splits on an x of either case: " 1280X720 " gives the parts
      // 1280 and 720.
      String[] parts = text.trim().split("[xX]");
      // Text with no x, such as 1080p, yields a single part and fails here.
      Preconditions.checkArgument(parts.length == 2, "Not a resolution: %s", text);
      // Each part is trimmed, so spaces around the x are allowed. A part that is not a number
      // throws NumberFormatException, which is itself an IllegalArgumentException.
      return new Resolution(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
   }

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other)
      {
         return true;
      }
      if (!(other instanceof Resolution))
      {
         return false;
      }
      Resolution that = (Resolution) other;
      return width == that.width && height == that.height;
   }

   @Override
   public int hashCode()
   {
      // 1920x1080 hashes to 31*1920+1080 = 60600.
      return 31 * width + height;
   }

   @Override
   public String toString()
   {
      return width + "x" + height;
   }
}
