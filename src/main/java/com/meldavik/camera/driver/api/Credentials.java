/*
 * An immutable user name and password pair, compared by value. It is set once in the constructor
 * and never checked, so either part may be null.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A user name and password used to reach a device. Immutable.
 */
public class Credentials
{
   private final String user;
   private final String password;

   public Credentials(String user, String password)
   {
      this.user = user;
      this.password = password;
   }

   public String getUser()
   {
      return user;
   }

   public String getPassword()
   {
      return password;
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other)
      {
         return true;
      }
      if (!(other instanceof Credentials))
      {
         return false;
      }
      Credentials that = (Credentials) other;
      // Objects.equals treats two nulls as equal, so two instances with null users and the same
      // password are equal.
      return Objects.equals(user, that.user) && Objects.equals(password, that.password);
   }

   @Override
   public int hashCode()
   {
      // Hashes the same two fields that equals compares, so equal credentials always hash alike.
      return Objects.hash(user, password);
   }

   /**
    * The password is left out so that it never reaches a log.
    */
   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this).add("user", user).toString();
   }
}
