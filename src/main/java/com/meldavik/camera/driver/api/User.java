/*
 * An immutable device user account: name, password and access level. It is compared by value over
 * all three fields, and the password is left out of its printed form.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A user account of a device. The level is the device's own name for the user's rights
 * (for example "Administrator", "Operator" or "User").
 */
public class User
{
   private final String userName;
   private final String password;
   private final String userLevel;

   public User(String userName, String password, String userLevel)
   {
      // Only the user name is required and throws NullPointerException when null; the password and
      // the level may be null.
      this.userName = Objects.requireNonNull(userName);
      this.password = password;
      this.userLevel = userLevel;
   }

   public String getUserName()
   {
      return userName;
   }

   public String getPassword()
   {
      return password;
   }

   public String getUserLevel()
   {
      return userLevel;
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other)
      {
         return true;
      }
      if (!(other instanceof User))
      {
         return false;
      }
      User that = (User) other;
      // The constructor makes userName non-null, so equals can be called on it directly; the other
      // two fields need the null-safe Objects.equals.
      return userName.equals(that.userName) && Objects.equals(password, that.password)
            && Objects.equals(userLevel, that.userLevel);
   }

   @Override
   public int hashCode()
   {
      // Hashes the same three fields that equals compares.
      return Objects.hash(userName, password, userLevel);
   }

   @Override
   public String toString()
   {
      // Leaves out the password, so it does not appear wherever a User is printed.
      return MoreObjects.toStringHelper(this).add("userName", userName).add("userLevel", userLevel).toString();
   }
}
