/*
 * OSGi component that publishes the Arecont driver factory and starts only when a configuration is
 * present. activate stores the configuration and builds one HTTP client with authentication, which
 * every probe and driver created here shares; deactivate closes that client. supportsDevice probes
 * an address by asking the camera for its model, and discovered devices are always rejected.
 * getDriver only creates an ArecontDeviceDriver with the shared configuration and client; it makes
 * no network call, which waits for the driver's initialize. The factory describes one camera
 * driver that covers all models.
 */
package com.meldavik.camera.driver.arecont;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.BaseDeviceDriverFactory;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;

import java.net.InetAddress;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.client.Client;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating ArecontDeviceDriver instances.
 *
 */
@Component(configurationPolicy = ConfigurationPolicy.REQUIRE, immediate = true, service = {DeviceDriverFactory.class})
public class ArecontDriverFactory extends BaseDeviceDriverFactory
{
   private static final Logger LOG = LoggerFactory.getLogger(ArecontDriverFactory.class);
   private Configuration config;
   private Client jaxRsClient;

   // An annotation type used as the component's configuration; each camera device reads
   // baseRtpMulticastPort to choose its multicast ports.
   public static @interface Configuration
   {
      int baseRtpMulticastPort();
   }

   @Activate
   public void activate(Configuration config)
   {
      this.config = config;
      // A single client is reused for every probe and driver, so its lifetime is tied to this
      // component.
      this.jaxRsClient = HttpClientUtil.newBuilder().withHttpAuthentication().build();
   }

   @Deactivate
   public void deactivate(Configuration config)
   {
      // Drivers created earlier hold this same client, so after this they can no longer make
      // requests.
      jaxRsClient.close();
   }

   // The environment is injected by the OSGi framework through this reference.
   @Reference
   @Override
   public void setDriverEnvironment(DriverEnvironment driverEnvironment)
   {
      super.setDriverEnvironment(driverEnvironment);
   }

   @Override
   public boolean supportsDevice(InetAddress address, Optional<Credentials> credentials)
   {
      LOG.info("Supports device '{}?'", address.getHostAddress());
      // isSupportedArecontDevice already returns false on request errors, so this catch covers
      // failures while the client is being built.
      try
      {
         ArecontClient client = new ArecontClient(address, credentials, jaxRsClient);
         return
               client.isSupportedArecontDevice();
      }
      catch (Exception e)
      {
         DriverException ex = ResponseUtil.toProperException(e);
         LOG.info("Received the following error while testing device support: {}", ex.getMessage());
         return false;
      }
   }

   @Override
   public boolean supportsDevice(DiscoveredDevice device, Optional<Credentials> credentials)
   {
      // Devices found by discovery are never accepted; only the address-based path is supported.
      return false;
   }

   @Override
   public boolean canCreateDriver(UUID deviceDriverId)
   {
      // Because the call is made on the argument, a null id throws NullPointerException.
      return deviceDriverId.equals(ArecontDeviceDriver.ID);
   }

   @Override
   public BaseDeviceDriver getDriver(InetAddress address, Optional<Credentials> credentials)
         throws DeviceNotSupportedException
   {
      // The driver is built but not initialized, so no device communication happens here.
      return new ArecontDeviceDriver(address, credentials, config, jaxRsClient);
   }

   public BaseDeviceDriver getDriver(DiscoveredDevice device, Optional<Credentials> credentials)
         throws DeviceNotSupportedException
   {
      // Consistent with supportsDevice rejecting discovered devices, this path always throws.
      throw new UnsupportedOperationException();
   }

   @Override
   public ImmutableList<DriverDescription> getProvidedDriverDescriptions()
   {
      // The single description reuses the driver's id, version and name, with "All" as the model,
      // so it stays in line with ArecontDeviceDriver.
      return ImmutableList.of(
            DriverDescription.builder().
                  driverId(ArecontDeviceDriver.ID).
                  driverVersion(ArecontDeviceDriver.VERSION).
                  name(ArecontDeviceDriver.FRIENDLY_NAME).
                  supportedDevices(
                        ImmutableList.of(
                              new DeviceDescription(
                                    ArecontDeviceDriver.FRIENDLY_NAME,
                                    "All",
                                    DeviceTypeEnum.CAMERA))).
                  build()
      );
   }
}
