package com.meldavik.camera.driver.arecont;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;

import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for Arecont Vision cameras. Knows how to retrieve the
 * data required to configure devices.
 *
 */
public class ArecontClient
{
   private static final Logger LOG = LoggerFactory.getLogger(ArecontClient.class);
   private static final int DEFAULT_RTSP_PORT = 554;
   private static final String UNKNOWN_VALUE = "unknown";
   //regex to find digits in a string
   private static final Pattern MODEL_DIGITS_PATTERN = Pattern.compile("[0-9]+");

   //Number of video sources used when it can be determined neither from the
   //sensorcount API nor from the body type in the model number.
   private static final int DEFAULT_NUMBER_OF_VIDEO_SOURCES = 4;

   private Client client;
   private String ipAddress;
   private String macAddress;
   private String baseEndpoint;
   private Optional<Credentials> credentials;

   public ArecontClient(InetAddress address, Optional<Credentials> credentials, Client client)
   {
      this.client = client;
      this.credentials = credentials;
      this.ipAddress = address.getHostAddress();
      this.baseEndpoint = String.format("http://%s/get", ipAddress);
   }

   /**
    * Returns {@code true} if device is supported by this driver. A device
    * is considered supported if its model name ends with '5', which marks
    * models with RTSP and H.264 support.
    *
    * @return {@code true} if camera is supported, {@code false} otherwise.
    */
   public boolean isSupportedArecontDevice()
   {
      // Any failure during the probe, including HTTP or parse errors, is reported as unsupported
      // rather than thrown.
      try
      {
         Invocation.Builder invocationBuilder = client.target(String.format("%s?model", baseEndpoint)).request();
         HttpClientUtil.addAuthentication(invocationBuilder, credentials);
         Optional<String> model = getValue(invocationBuilder.get());
         // A missing or empty model value also counts as unsupported.
         if (!model.isPresent()) return false;
         if (!model.get().endsWith("5"))
         {
            LOG.info("Arecont device at '{}', does not support RTSP or H.264", ipAddress);
            return false;
         }
         else
         {
            return true;
         }
      }
      catch (Exception e)
      {
         DriverException ex = ResponseUtil.toProperException(e);
         LOG.info("Unable to request device make from '{}', reason: {}", ipAddress, ex.getMessage());
         return false;
      }
   }

   /**
    * Returns a unique ID derived from the Arecont mac address.
    *
    * @return device ID
    */
   public synchronized String getDeviceId()
   {
      // The MAC is fetched once and cached. The method is synchronized so that concurrent callers
      // see one cached value. A missing MAC throws DriverException.
      Optional<String> mac = Optional.empty();
      if (macAddress != null)
      {
         mac = Optional.of(macAddress);
      }
      else
      {
         mac = get("mac");
         if (!mac.isPresent())
         {
            throw new DriverException("Unable to retrieve MAC Address from '%s', can't generate unique ID.", ipAddress);
         }
         macAddress = mac.get();
      }
      // nameUUIDFromBytes builds a name-based UUID, so the same MAC always maps to the same device
      // ID.
      return UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
   }

   /**
    * Retrieves the device information, suitable for populating
    * {@link DeviceInformation} object.
    *
    * @return device information
    */
   public DeviceInformation getDeviceInformation()
   {
      Optional<String> model = get("model", "releasename");
      Optional<String> fwversion = get("fwversion");
      // withId(getDeviceId()) is evaluated before withMacAddress(macAddress), so macAddress is
      // already populated when it is read.
      return
            DeviceInformation.builder().
                  withVendor("Arecont").
                  withDeviceType(DeviceTypeEnum.CAMERA).
                  withModelNumber(model.orElse(UNKNOWN_VALUE)).
                  withFirmwareVersion(fwversion.orElse(UNKNOWN_VALUE)).
                  withId(getDeviceId()).
                  withMacAddress(macAddress).
                  withSerialNumber(UNKNOWN_VALUE).
                  build();

   }

   /**
    *
    * @return the number of video sources supported by this Arecont device
    */
   public int getNumberOfVideoSources()
   {
      // Only ArecontException falls back to the model lookup. A non-numeric sensorcount throws
      // NumberFormatException out of this method.
      try
      {
         Optional<String> sensorcount = get("sensorcount");
         if (sensorcount.isPresent())
         {
            return Integer.parseInt(sensorcount.get());
         }
         else
         {
            LOG.debug("Camera at IP {} returned no value from sensorcount API, falling back to using device model",
                      ipAddress);
         }
      }
      catch (ArecontException e)
      {
         LOG.debug("Camera at IP {} does not support sensorcount API, falling back to using device model", ipAddress);
      }

      //parse the model number to determine the body type:
      //take the first run of digits in the model number
      //the second-to-last digit is the body type
      //body types 1 to 5 support 1 video data source
      //body types 6 to 8 support 4 video data sources
      //any other body type falls back to the default
      try
      {
         // This sends ?model=releasename.
         String model = get("model", "releasename").orElse(null);
         if (model != null)
         {
            Matcher m = MODEL_DIGITS_PATTERN.matcher(model);
            if (m.find())
            {
               String modelDigits = m.group(0);
               // For example, the digits 10115 give '1' and one source, while 12186 give '8' and
               // four sources.
               final char bodyType = modelDigits.charAt(modelDigits.length() - 2);
               switch (bodyType)
               {
                  case '1':
                  case '2':
                  case '3':
                  case '4':
                  case '5':
                     return 1;
                  case '6':
                  case '7':
                  case '8':
                     return 4;
                  default:
                     LOG.debug("Camera at IP {} with model {} has unknown body type {}", ipAddress, model, bodyType);
               }
            }
            else
            {
               LOG.debug("Cannot parse model string {} for camera at IP {}", model, ipAddress);
            }
         }
         else
         {
            LOG.debug("Camera at IP {} returned null model", ipAddress);
         }
      }
      catch (ArecontException e)
      {
         LOG.debug("Camera at IP {} does not support get model API", ipAddress);
      }
      LOG.debug("Could not determine number of video data sources for camera at IP {}, using default number {}", ipAddress, DEFAULT_NUMBER_OF_VIDEO_SOURCES);
      return DEFAULT_NUMBER_OF_VIDEO_SOURCES;
   }

   /**
    * Retrieves RTSP port number used to communicate with RTSP
    * endpoint on Arecont Vision camera.
    *
    * @return RTSP port number.
    */
   public int getRtspPort()
   {
      // Falls back to 554 when the value is absent, cannot be parsed, or the request fails.
      try
      {
         Optional<String> port = get("rtspport");
         return port.isPresent() ? Integer.parseInt(port.get()) : 554;
      }
      catch (Exception e)
      {
         LOG.warn("Unable to retrieve RTSP port from device '{}'", ipAddress);
         return 554;
      }
   }

   /**
    * Retrieves the configured resolution for the Arecont device
    *
    * @return configured resolution for device
    */
   public Resolution getConfiguredMaxResolution()
         throws DeviceNotSupportedException
   {
      // Both values must be present. A non-numeric value throws NumberFormatException and is not
      // caught.
      Optional<String> width = get("imgwidth");
      Optional<String> height = get("imgheight");
      if (width.isPresent() && height.isPresent())
      {
         return new Resolution(Integer.parseInt(width.get()), Integer.parseInt(height.get()));
      }
      else
      {
         throw new DeviceNotSupportedException("Unable to retrieve resolution from device at %s", ipAddress);
      }
   }

   /**
    * Attempts to retrieve the configured frame rate
    * from device.
    *
    * @return the configured frame rate, or 0 if unknown.
    * @throws NumberFormatException
    * @throws DeviceNotSupportedException
    */
   public float getFrameRate()
         throws NumberFormatException, DeviceNotSupportedException
   {
      try
      {
         // An absent value parses as "0", so the result is 0.0. Any failure also gives 0.
         return Float.parseFloat(get("fps").orElse("0"));
      }
      catch (Exception e)
      {
         LOG.warn("Unable to retrieve frame-rate from devcice '{}'", ipAddress);
         return 0f;
      }
   }

   /**
    * Attemps to retrieve bit-rate from the device in bits/seconds
    *
    * @return returns bit-rate in bps, or 0 if unknown.
    */
   public int getBitRate()
   {
      try
      {
         // When rate limiting is exactly "on", the ratelimit value is reported instead of bitrate.
         Optional<String> rateLimitMode = get("ratelimit_mode");
         if (rateLimitMode.isPresent() && rateLimitMode.get().equals("on"))
         {
            Optional<String> limit = get("ratelimit");
            return Integer.parseInt(limit.orElse("0"));
         }
         else
         {
            return Integer.parseInt(get("bitrate").orElse("0"));
         }
      }
      catch (Exception e)
      {
         LOG.warn("Unable to retrieve bit-rate from device '{}'", ipAddress);
         return 0;
      }
   }

   /**
    * Retrieves whether or not scaling is enabled for device.
    *
    * @return Returns {@code true} if scaling is enabled {@code false} otherwise.
    */
   public boolean isScalingEnabled()
   {
      try
      {
         // Only the exact value "on" counts as enabled. An absent value or a failure gives false.
         return get("scaling").orElse("off").equals("on");
      }
      catch (Exception e)
      {
         LOG.warn("Unable to retrieve scaling from device '{}'", ipAddress);
         return false;
      }
   }

   /**
    * Returns media scaling values of Arecont device, if not available then
    * will return {@code Optional.empty()}
    *
    * @return returns values if available {@code Optional.empty()} otherwise.
    */
   public Optional<Resolution> getScaledResolution()
   {
      try
      {
         Optional<String> res = get("scaling_size");
         if (!res.isPresent())
         {
            return Optional.empty();
         }
         else
         {
            // "1280,720" gives 1280x720. Empty segments are dropped, so "1280,,720" gives the same
            // result, and values past the second are ignored.
            List<String> values =
                  Lists.newArrayList(Splitter.on(",").
                        omitEmptyStrings().
                        trimResults().
                        split(res.get()));
            //must have at least two values, the first two
            //being width and height
            if (values.size() < 2)
            {
               LOG.warn("Malformed scaling_size returned '{}'", res.get());
               return Optional.empty();
            }
            return Optional.of(new Resolution(Integer.parseInt(values.get(0)), Integer.parseInt(values.get(1))));
         }
      }
      catch (Exception e)
      {
         LOG.warn("Unabled to retrieve scaling size from '{}', reason: {}", ipAddress, e.getMessage());
         return Optional.empty();
      }
   }

   /**
    * queryParam encodes the values and produces ?key=value, for example ?model=releasename.
    */
   private Optional<String> get(String key, Object... values)
   {
      Invocation.Builder invocationBuilder =
            client.target(baseEndpoint).queryParam(key, values).request();
      HttpClientUtil.addAuthentication(invocationBuilder, credentials);
      return getValue(invocationBuilder.get());
   }

   /**
    * The key is appended verbatim without encoding, producing ?key with no value.
    */
   private Optional<String> get(String key)
   {
      Invocation.Builder invocationBuilder =
            client.target(String.format("%s?%s", baseEndpoint, key)).request();
      HttpClientUtil.addAuthentication(invocationBuilder, credentials);
      return getValue(invocationBuilder.get());
   }

   /**
    * The body is read before the status check. A body starting with "Error:" throws
    * ArecontException with the "Error: " prefix removed.
    */
   private Optional<String> getValue(Response response)
   {
      String entity = response.readEntity(String.class);
      ResponseUtil.checkResponse(response, false);
      if (entity.startsWith("Error:"))
      {
         throw new ArecontException(entity.replace("Error: ", ""));
      }
      // The reply has the form name=value, so "fps=30" gives "30". "fps=" or a reply without '='
      // gives empty, and "a=b=c" gives "b".
      List<String> l = Lists.newArrayList(Splitter.on("=").
            trimResults().
            omitEmptyStrings().split(entity));
      if (l.isEmpty() || l.size() < 2 || l.get(1).isEmpty())
      {
         return Optional.empty();
      }
      return Optional.ofNullable(l.get(1));
   }

   public ByteBuffer getSnapShot(Optional<Resolution> resolution)
   {
      URI snapshotUri = UriBuilder.fromPath("image").
            host(ipAddress).scheme("http").queryParam("res", "half").
            queryParam("quality", 1).queryParam("doublescan", 0).build();
      return SnapshotUtil.getSnapshot(snapshotUri, credentials, client);
   }
}
