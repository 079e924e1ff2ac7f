/*
 * Checks three builder rules of the driver API. A setting's value must be one of its valid values.
 * A device's display name is put together from type, model and serial unless a friendly name is
 * given. A video stream's settings must have distinct names.
 */
package com.meldavik.camera.driver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;

import org.junit.jupiter.api.Test;

class ApiRulesTest
{
   @Test
   void deviceSettingAcceptsOnlyValidValues()
   {
      ImmutableList<Resolution> valid = ImmutableList.of(new Resolution(1920, 1080), new Resolution(640, 480));
      DeviceSetting<Object> ok = DeviceSetting.builder("resolution").setValue(Resolution.valueOf("640x480"))
            .setValidValues(valid).build();
      assertEquals(new Resolution(640, 480), ok.getValue().get());
      // 320x240 is not in the valid list, and the failure comes from build as an
      // IllegalStateException.
      assertThrows(IllegalStateException.class, () -> DeviceSetting.builder("resolution")
            .setValue(new Resolution(320, 240)).setValidValues(valid).build());
   }

   @Test
   void deviceInformationBuildsFriendlyName()
   {
      // One builder is reused, so each assertion sees every earlier call: the model adds " - X1",
      // the serial appends "-42", the type changes the prefix, and a friendly name replaces the
      // whole name.
      DeviceInformation.Builder builder = DeviceInformation.builder().clear();
      assertEquals("IP Camera", builder.build().getDeviceName());
      assertEquals("IP Camera - X1", builder.withModelNumber("X1").build().getDeviceName());
      assertEquals("IP Camera - X1-42", builder.withSerialNumber("42").build().getDeviceName());
      assertEquals("Encoder - X1-42", builder.withDeviceType(DeviceTypeEnum.ENCODER).build().getDeviceName());
      assertEquals("Front door", builder.withFriendlyName("Front door").build().getDeviceName());
   }

   @Test
   void videoStreamSettingsRejectDuplicateNames()
   {
      VideoStreamSettings.Builder builder = VideoStreamSettings.builder("1", VideoFormat.H264, ImmutableList.of(VideoFormat.H264))
            .withSetting(DeviceSetting.builder("fps").setValue(25).build());
      // The second "fps" setting is refused as soon as it is added, before any build.
      assertThrows(IllegalArgumentException.class, () -> builder.withSetting(DeviceSetting.builder("fps").setValue(30).build()));
   }
}
