/*
 * A mutable pan, tilt and zoom triple whose axes are Optional<Integer>. The constructor and every
 * setter reject null, so an unknown axis is always Optional.empty and never null. equals and
 * hashCode compare the three Optionals, so an empty axis matches only another empty axis. Because
 * an instance is mutable and hashed by value, one changed after it was put in a hash set or map is
 * no longer found there.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * A pan (x), tilt (y) and zoom (z) position. An empty axis is unknown, or left as it is when the
 * position is set.
 */
public class PTZPosition
{
   private Optional<Integer> x;
   private Optional<Integer> y;
   private Optional<Integer> z;

   public PTZPosition()
   {
      // The no-argument form starts with every axis empty.
      this(Optional.empty(), Optional.empty(), Optional.empty());
   }

   public PTZPosition(Optional<Integer> x, Optional<Integer> y, Optional<Integer> z)
   {
      // Rejecting null here is what lets equals call x.equals without a null check.
      this.x = Objects.requireNonNull(x);
      this.y = Objects.requireNonNull(y);
      this.z = Objects.requireNonNull(z);
   }

   public Optional<Integer> getX()
   {
      return x;
   }

   public void setX(Optional<Integer> x)
   {
      this.x = Objects.requireNonNull(x);
   }

   public Optional<Integer> getY()
   {
      return y;
   }

   public void setY(Optional<Integer> y)
   {
      this.y = Objects.requireNonNull(y);
   }

   public Optional<Integer> getZ()
   {
      return z;
   }

   public void setZ(Optional<Integer> z)
   {
      this.z = Objects.requireNonNull(z);
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other)
      {
         return true;
      }
      if (!(other instanceof PTZPosition))
      {
         return false;
      }
      PTZPosition that = (PTZPosition) other;
      return x.equals(that.x) && y.equals(that.y) && z.equals(that.z);
   }

   @Override
   public int hashCode()
   {
      // Hashes the Optionals themselves, in step with equals.
      return Objects.hash(x, y, z);
   }

   @Override
   public String toString()
   {
      // Empty axes unwrap to null and print as null, since omitNullValues is not called: x=10 with
      // z=3 prints PTZPosition{x=10, y=null, z=3}.
      return MoreObjects.toStringHelper(this)
            .add("x", x.orElse(null))
            .add("y", y.orElse(null))
            .add("z", z.orElse(null))
            .toString();
   }
}
