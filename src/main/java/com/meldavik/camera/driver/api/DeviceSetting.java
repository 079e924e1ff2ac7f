/*
 * A named, typed device setting with an optional list of allowed values, a default, a maximum, a
 * minimum and a current value. Instances come only from builder(name). Each setter on the builder
 * stores its field, and build checks the value against the allowed list before calling the private
 * constructor. Each getter wraps its field in Optional, so anything left unset reads as empty. Min
 * and max are stored as given and are not compared with the value.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class DeviceSetting<T>
{
   private String name;
   private List<T> validValues;
   private T value;
   private T defaultValue;
   private T maxValue;
   private T minValue;

   private DeviceSetting(String name, List<T> validValues, T defaultValue, T maxValue, T minValue, T value)
   {
      this.name = name;
      this.validValues = validValues;
      this.defaultValue = defaultValue;
      this.maxValue = maxValue;
      this.minValue = minValue;
      this.value = value;
   }

   /**
    * The field name of the setting, which should be the same between DeviceSetting objects
    * 
    * @return the name of the setting
    */
   public String getName()
   {
      return name;
   }

   public Optional<List<T>> getValidValues()
   {
      // An unset field, including a missing valid-value list, comes back as an empty Optional
      // rather than null.
      return Optional.ofNullable(this.validValues);
   }

   public Optional<T> getDefaultValue()
   {
      return Optional.ofNullable(this.defaultValue);
   }

   public Optional<T> getMaxValue()
   {
      return Optional.ofNullable(this.maxValue);
   }

   public Optional<T> getMinValue()
   {
      return Optional.ofNullable(this.minValue);
   }

   public Optional<T> getValue()
   {
      return Optional.ofNullable(this.value);
   }

   public static <T> Builder<T> builder(String name)
   {
      Preconditions.checkNotNull(name);
      return new Builder<T>(name);
   }

   public static class Builder<T>
   {
      private String name;
      private List<T> validValues;
      private T defaultValue;
      private T maxValue;
      private T minValue;
      private T value;

      private Builder(String name)
      {
         Preconditions.checkNotNull(name);
         this.name = name;
      }

      public Builder<T> setValidValues(List<? extends T> validValues)
      {
         // unmodifiableList wraps the caller's list rather than copying it, so later changes to
         // that list show through in the built setting.
         this.validValues = validValues == null ? null : Collections.unmodifiableList(validValues);
         return this;
      }

      public Builder<T> setDefaultValue(T defaultValue)
      {
         this.defaultValue = defaultValue;
         return this;
      }

      public Builder<T> setMaxValue(T maxValue)
      {
         this.maxValue = maxValue;
         return this;
      }

      public Builder<T> setMinValue(T minValue)
      {
         this.minValue = minValue;
         return this;
      }

      public Builder<T> setValue(T value)
      {
         this.value = value;
         return this;
      }

      public DeviceSetting<T> build()
      {
         Preconditions.checkNotNull(this.name, "Missing required attribute: name");
         if (this.validValues != null)
         {
            // The check uses contains, so with valid values [1, 2, 4] a value of 3 throws
            // IllegalStateException. An unset value is checked as null against the list.
            Preconditions.checkState(this.validValues.contains(this.value),
                  "Value (" + name + ") is not an allowable valid value");
         }
         return new DeviceSetting<T>(this.name, this.validValues, this.defaultValue, this.maxValue, this.minValue, this.value);
      }
   }
}
