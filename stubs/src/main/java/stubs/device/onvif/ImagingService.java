// Stand-in for an ONVIF device's imaging service (timg): the focus of its video source, moving over time, and its iris.
package stubs.device.onvif;

import static stubs.device.onvif.OnvifDevice.TIMG;
import static stubs.device.onvif.OnvifDevice.text;

import org.onvif.ver10.schema.AbsoluteFocusOptions;
import org.onvif.ver10.schema.ContinuousFocusOptions;
import org.onvif.ver10.schema.Exposure20;
import org.onvif.ver10.schema.FocusConfiguration20;
import org.onvif.ver10.schema.FocusStatus20;
import org.onvif.ver10.schema.ImagingSettings20;
import org.onvif.ver10.schema.ImagingStatus20;
import org.onvif.ver10.schema.MoveOptions20;
import org.onvif.ver10.schema.MoveStatus;
import org.onvif.ver20.imaging.wsdl.GetImagingSettingsResponse;
import org.onvif.ver20.imaging.wsdl.GetMoveOptionsResponse;
import org.onvif.ver20.imaging.wsdl.GetStatusResponse;
import org.onvif.ver20.imaging.wsdl.MoveResponse;
import org.onvif.ver20.imaging.wsdl.SetImagingSettingsResponse;
import org.w3c.dom.Element;

import stubs.device.onvif.OnvifDevice.Fault;

/**
 * The imaging service of its video source: focus from 0 to 1, moved continuously (speed -1 to 1)
 * or to a position at the default speed, the position changing by the speed a second; the iris
 * from 0 to 1, set at once.
 */
final class ImagingService
{
   private static final float DEFAULT_SPEED = 0.5f;

   private float focus = 0.5f;
   /** the continuous speed, or NaN */
   private float speed = Float.NaN;
   /** the position an absolute move goes to, or NaN */
   private float target = Float.NaN;
   private long since = System.currentTimeMillis();
   private float iris = 0.5f;

   ImagingService(OnvifDevice device)
   {
      device.on(TIMG, "GetImagingSettings", (r, p) -> {
         source(r);
         Exposure20 exposure = new Exposure20();
         exposure.setMinIris(0f);
         exposure.setMaxIris(1f);
         exposure.setIris(iris);
         FocusConfiguration20 focusConfiguration = new FocusConfiguration20();
         focusConfiguration.setDefaultSpeed(DEFAULT_SPEED);
         ImagingSettings20 settings = new ImagingSettings20();
         settings.setExposure(exposure);
         settings.setFocus(focusConfiguration);
         // Only the iris and its limits and the focus default speed are filled in. The focus
         // configuration's AutoFocusMode, which the ONVIF schema requires, is left unset here.
         GetImagingSettingsResponse response = new GetImagingSettingsResponse();
         response.setImagingSettings(settings);
         return response;
      });
      device.on(TIMG, "SetImagingSettings", (r, p) -> {
         source(r);
         // Only the iris is read from the request; every other setting in it is ignored, unlike a
         // device, which applies them.
         String value = text(r, "Iris");
         if (value != null)
         {
            iris = within(value, 0);
         }
         return new SetImagingSettingsResponse();
      });
      device.on(TIMG, "GetMoveOptions", (r, p) -> {
         source(r);
         AbsoluteFocusOptions absolute = new AbsoluteFocusOptions();
         absolute.setPosition(PtzService.range(0));
         ContinuousFocusOptions continuous = new ContinuousFocusOptions();
         continuous.setSpeed(PtzService.range(-1));
         MoveOptions20 options = new MoveOptions20();
         options.setAbsolute(absolute);
         options.setContinuous(continuous);
         GetMoveOptionsResponse response = new GetMoveOptionsResponse();
         response.setMoveOptions(options);
         return response;
      });
      device.on(TIMG, "Move", (r, p) -> {
         source(r);
         Element absolute = OnvifDevice.child(r, "*", "Absolute");
         Element continuous = OnvifDevice.child(r, "*", "Continuous");
         focus = focus();
         since = System.currentTimeMillis();
         // An absolute move always runs at DEFAULT_SPEED, even when the request gives its own
         // Speed. A Relative move, which ONVIF also defines, is never read, so a request holding
         // only one leaves both NaN and stops the focus where it is.
         target = absolute == null ? Float.NaN : within(text(absolute, "Position"), 0);
         speed = continuous == null ? Float.NaN : within(text(continuous, "Speed"), -1);
         return new MoveResponse();
      });
      device.on(TIMG, "GetStatus", (r, p) -> {
         source(r);
         float now = focus();
         boolean moving = Float.isNaN(target) ? speed > 0 && now < 1 || speed < 0 && now > 0 : now != target;
         FocusStatus20 status = new FocusStatus20();
         status.setPosition(now);
         status.setMoveStatus(moving ? MoveStatus.MOVING : MoveStatus.IDLE);
         ImagingStatus20 imaging = new ImagingStatus20();
         imaging.setFocusStatus20(status);
         GetStatusResponse response = new GetStatusResponse();
         response.setStatus(imaging);
         return response;
      });
   }

   private float focus()
   {
      float seconds = (System.currentTimeMillis() - since) / 1000f;
      if (!Float.isNaN(target))
      {
         float way = DEFAULT_SPEED * seconds;
         return Math.abs(target - focus) <= way ? target : focus + Math.signum(target - focus) * way;
      }
      return Float.isNaN(speed) ? focus : Math.max(0, Math.min(1, focus + speed * seconds));
   }

   private static void source(Element request)
   {
      if (!MediaService.VIDEO_SOURCE.equals(text(request, "VideoSourceToken")))
      {
         throw Fault.sender("No such video source", "InvalidArgVal", "NoSource");
      }
   }

   private static float within(String value, float min)
   {
      float number;
      try
      {
         number = Float.parseFloat(value);
      }
      catch (NullPointerException | NumberFormatException e)
      {
         number = Float.NaN;
      }
      if (!(number >= min && number <= 1))
      {
         throw Fault.sender("Settings not possible", "InvalidArgVal", "SettingsInvalid");
      }
      return number;
   }
}
