// Stand-in for a Meldavik camera's PTZ head: its positioning, lens, script and preset services and the UDP velocity port.
package stubs.device.meldavik;

import com.meldavik.schemas.service.lenscontrol._1.Focus;
import com.meldavik.schemas.service.lenscontrol._1.FocusResponse;
import com.meldavik.schemas.service.lenscontrol._1.GetMag;
import com.meldavik.schemas.service.lenscontrol._1.GetMagResponse;
import com.meldavik.schemas.service.lenscontrol._1.GetMaxMag;
import com.meldavik.schemas.service.lenscontrol._1.GetMaxMagResponse;
import com.meldavik.schemas.service.lenscontrol._1.Iris;
import com.meldavik.schemas.service.lenscontrol._1.IrisResponse;
import com.meldavik.schemas.service.lenscontrol._1.SetMag;
import com.meldavik.schemas.service.lenscontrol._1.SetMagResponse;
import com.meldavik.schemas.service.lenscontrol._1.Zoom;
import com.meldavik.schemas.service.lenscontrol._1.ZoomResponse;
import com.meldavik.schemas.service.positioningcontrol._1.AxisLimits;
import com.meldavik.schemas.service.positioningcontrol._1.GetPosition;
import com.meldavik.schemas.service.positioningcontrol._1.GetPositionLimits;
import com.meldavik.schemas.service.positioningcontrol._1.GetPositionLimitsResponse;
import com.meldavik.schemas.service.positioningcontrol._1.GetPositionResponse;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocity;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityLimits;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityLimitsResponse;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityResponse;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityURL;
import com.meldavik.schemas.service.positioningcontrol._1.GetVelocityURLResponse;
import com.meldavik.schemas.service.positioningcontrol._1.SetPosition;
import com.meldavik.schemas.service.positioningcontrol._1.SetPositionResponse;
import com.meldavik.schemas.service.positioningcontrol._1.SetVelocity;
import com.meldavik.schemas.service.positioningcontrol._1.SetVelocityResponse;
import com.meldavik.schemas.service.positioningcontrol._1.Velocity;
import com.meldavik.schemas.service.positioningcontrol._1.VelocityLimits;
import com.meldavik.schemas.service.positioningcontrol._1.ViewObject;
import com.meldavik.schemas.service.positioningcontrol._1.ViewObjectResponse;
import com.meldavik.schemas.service.positioningcontrol._1.Xyz;
import com.meldavik.schemas.service.presetcontrol._2.GetPresetNames;
import com.meldavik.schemas.service.presetcontrol._2.GetPresetNamesResponse;
import com.meldavik.schemas.service.presetcontrol._2.Name;
import com.meldavik.schemas.service.presetcontrol._2.NameList;
import com.meldavik.schemas.service.presetcontrol._2.SetPreset2;
import com.meldavik.schemas.service.presetcontrol._2.SetPresetResponse;
import com.meldavik.schemas.service.scriptcontrol._1.DeleteScript;
import com.meldavik.schemas.service.scriptcontrol._1.DeleteScriptResponse;
import com.meldavik.schemas.service.scriptcontrol._1.EndScript;
import com.meldavik.schemas.service.scriptcontrol._1.EndScriptResponse;
import com.meldavik.schemas.service.scriptcontrol._1.ExecuteScript;
import com.meldavik.schemas.service.scriptcontrol._1.ExecuteScriptResponse;
import com.meldavik.schemas.service.scriptcontrol._1.HaltScript;
import com.meldavik.schemas.service.scriptcontrol._1.HaltScriptResponse;
import com.meldavik.schemas.service.scriptcontrol._1.QueryScripts;
import com.meldavik.schemas.service.scriptcontrol._1.QueryScriptsResponse;
import com.meldavik.schemas.service.scriptcontrol._1.Script;
import com.meldavik.schemas.service.scriptcontrol._1.ScriptList;
import com.meldavik.schemas.service.scriptcontrol._1.Scripts;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A pan/tilt head with a zoom lens. Pan runs 0 to 35999 and tilt -9000 to 0 (hundredths of a
 * degree), the magnification 100 to 3000 (hundredths, 1x to 30x); a velocity of 100 turns 10
 * degrees a second, a zoom in or out changes the magnification by 10x a second, until stopped.
 * Presets and patterns are scripts: a preset script ("PRESET&lt;n&gt;") keeps a position, which
 * running it goes to, and its description is the name preset control 2 lists under id n; a
 * pattern script keeps positions, which running it visits in turn, two seconds each, until it
 * is halted. The positioning service also takes SetVelocity as one UDP datagram (an HTTP-framed
 * SOAP request) on its velocity port.
 */
final class MeldavikHead
{
   static final int PAN_MAX = 35999;
   static final int TILT_MIN = -9000;
   static final int VELOCITY_MAX = 100;
   static final int MAG_MIN = 100;
   static final int MAG_MAX = 3000;
   private static final Pattern PRESET = Pattern.compile("PRESET(\\d+)", Pattern.CASE_INSENSITIVE);
   private static final long PATTERN_STEP_MILLIS = 2000;

   private final String velocityUrl;
   private final Map<String, Stored> scripts = new LinkedHashMap<>();
   private final double[] position = {0, 0};
   private double magnification = MAG_MIN;
   private int panVelocity;
   private int tiltVelocity;
   private int zoomDirection;
   private int focus;
   private int iris;
   private long movedAt = System.nanoTime();
   private List<double[]> patternStops;
   private long patternSince;

   private static final class Stored
   {
      String description;
      final List<double[]> positions;

      Stored(String description, List<double[]> positions)
      {
         this.description = description;
         this.positions = positions;
      }
   }

   /**
    * @param velocityUrl where the positioning service takes UDP velocity datagrams
    */
   MeldavikHead(String velocityUrl)
   {
      this.velocityUrl = velocityUrl;
      scripts.put("PRESET1", new Stored("Home", List.of(new double[] {0, 0, MAG_MIN})));
      scripts.put("PRESET2", new Stored("Gate", List.of(new double[] {9000, -1500, 400})));
      scripts.put("PATTERN1", new Stored("Perimeter", List.of(new double[] {0, -1000, MAG_MIN}, new double[] {9000, -1000, MAG_MIN},
                                                                 new double[] {18000, -1000, MAG_MIN})));
   }

   void register(SoapEndpoint soap)
   {
      soap.on(GetVelocityURL.class, request -> {
         GetVelocityURLResponse response = new GetVelocityURLResponse();
         response.setVelocityURL(velocityUrl);
         return response;
      });
      soap.on(SetVelocity.class, request -> {
         setVelocity(request.getVelocity());
         return new SetVelocityResponse();
      });
      soap.on(GetVelocity.class, request -> {
         GetVelocityResponse response = new GetVelocityResponse();
         synchronized (this)
         {
            response.setVelocity(rotation(panVelocity, tiltVelocity, zoomDirection));
         }
         return response;
      });
      soap.on(GetPosition.class, request -> {
         GetPositionResponse response = new GetPositionResponse();
         double[] now = getPosition();
         response.setPosition(rotation((int) Math.round(now[0]), (int) Math.round(now[1]), null));
         return response;
      });
      soap.on(SetPosition.class, request -> {
         Xyz to = rotationOf(request.getPosition());
         synchronized (this)
         {
            stop();
            position[0] = to.getX() == null ? position[0] : pan(to.getX());
            position[1] = to.getY() == null ? position[1] : tilt(to.getY());
         }
         return new SetPositionResponse();
      });
      soap.on(ViewObject.class, request -> {
         Xyz by = rotationOf(request.getPosition());
         synchronized (this)
         {
            stop();
            position[0] = pan(position[0] + (by.getX() == null ? 0 : by.getX()));
            position[1] = tilt(position[1] + (by.getY() == null ? 0 : by.getY()));
         }
         return new ViewObjectResponse();
      });
      soap.on(GetPositionLimits.class, request -> {
         GetPositionLimitsResponse response = new GetPositionLimitsResponse();
         response.setPositionLimits(limits(0, TILT_MIN, MAG_MIN, PAN_MAX, 0, MAG_MAX));
         return response;
      });
      soap.on(GetVelocityLimits.class, request -> {
         VelocityLimits limits = new VelocityLimits();
         limits.setRotation(limits(-VELOCITY_MAX, -VELOCITY_MAX, -1, VELOCITY_MAX, VELOCITY_MAX, 1));
         GetVelocityLimitsResponse response = new GetVelocityLimitsResponse();
         response.setVelocityLimits(limits);
         return response;
      });
      registerLens(soap);
      registerScripts(soap);
   }

   private void registerLens(SoapEndpoint soap)
   {
      soap.on(Zoom.class, request -> {
         if (request.getInOut() < 0 || request.getInOut() > 2)
         {
            throw new SoapEndpoint.Fault("inOut is 0 (stop), 1 (out) or 2 (in)");
         }
         synchronized (this)
         {
            move();
            zoomDirection = request.getInOut() == 1 ? -1 : request.getInOut() == 2 ? 1 : 0;
         }
         return new ZoomResponse();
      });
      soap.on(GetMag.class, request -> {
         GetMagResponse response = new GetMagResponse();
         response.setMagnification((float) getPosition()[2]);
         return response;
      });
      soap.on(GetMaxMag.class, request -> {
         GetMaxMagResponse response = new GetMaxMagResponse();
         response.setMagnification(MAG_MAX);
         return response;
      });
      soap.on(SetMag.class, request -> {
         synchronized (this)
         {
            move();
            zoomDirection = 0;
            magnification = magnification(request.getMagnification());
         }
         return new SetMagResponse();
      });
      // Focus and Iris here only keep the last command, which getVelocity reports back; unlike a
      // camera's lens, nothing in the picture or the position changes with them.
      soap.on(Focus.class, request -> {
         synchronized (this)
         {
            focus = request.getNearFar();
         }
         return new FocusResponse();
      });
      soap.on(Iris.class, request -> {
         synchronized (this)
         {
            iris = request.getOpenClose();
         }
         return new IrisResponse();
      });
   }

   private void registerScripts(SoapEndpoint soap)
   {
      soap.on(QueryScripts.class, request -> {
         Scripts list = new Scripts();
         synchronized (this)
         {
            scripts.forEach((name, stored) -> {
               Script script = new Script();
               script.setName(name);
               script.setDescription(stored.description);
               list.getScript().add(script);
            });
         }
         ScriptList scriptList = new ScriptList();
         scriptList.setScripts(list);
         QueryScriptsResponse response = new QueryScriptsResponse();
         response.setScriptList(scriptList);
         return response;
      });
      soap.on(ExecuteScript.class, request -> {
         run(request.getScriptName());
         return new ExecuteScriptResponse();
      });
      soap.on(HaltScript.class, request -> {
         synchronized (this)
         {
            Stored script = script(request.getScriptName());
            if (patternStops == script.positions)
            {
               position[0] = getPosition()[0];
               position[1] = getPosition()[1];
               patternStops = null;
            }
         }
         return new HaltScriptResponse();
      });
      soap.on(EndScript.class, request -> {
         String name = request.getScriptName();
         Matcher preset = PRESET.matcher(name);
         if (!preset.matches())
         {
            throw new SoapEndpoint.Fault("Only a preset script keeps the current position: " + name);
         }
         synchronized (this)
         {
            Stored old = scripts.get(name);
            scripts.put(name, new Stored(old == null ? "Preset " + preset.group(1) : old.description, List.of(getPosition())));
         }
         return new EndScriptResponse();
      });
      soap.on(DeleteScript.class, request -> {
         synchronized (this)
         {
            script(request.getScriptName());
            scripts.remove(request.getScriptName());
         }
         return new DeleteScriptResponse();
      });
      soap.on(GetPresetNames.class, request -> {
         NameList names = new NameList();
         synchronized (this)
         {
            scripts.forEach((scriptName, script) -> {
               Matcher preset = PRESET.matcher(scriptName);
               if (preset.matches())
               {
                  Name name = new Name();
                  name.setId(Integer.parseInt(preset.group(1)));
                  name.setName(script.description);
                  names.getName().add(name);
               }
            });
         }
         GetPresetNamesResponse response = new GetPresetNamesResponse();
         response.setNameList(names);
         return response;
      });
      soap.on(SetPreset2.class, request -> {
         synchronized (this)
         {
            script("PRESET" + request.getPreset().getId()).description = request.getPreset().getName();
         }
         return new SetPresetResponse();
      });
   }

   /**
    * Takes a velocity datagram: the request line must post to the positioning service, the body
    * (after the blank line) is its SetVelocity envelope.
    */
   void velocityDatagram(byte[] datagram, int length, String positioningPath, SoapEndpoint soap, String service)
   {
      String text = new String(datagram, 0, length, StandardCharsets.UTF_8);
      int blank = text.indexOf("\r\n\r\n");
      if (!text.startsWith("POST " + positioningPath + " ") || blank < 0)
      {
         throw new SoapEndpoint.Fault("Not a request to " + positioningPath);
      }
      String action = text.substring(0, blank).lines().filter(line -> line.regionMatches(true, 0, "SOAPAction:", 0, 11))
                          .map(line -> line.substring(11).trim()).findFirst().orElse(null);
      soap.answer(text.substring(blank + 4).getBytes(StandardCharsets.UTF_8), service, action);
   }

   /**
    * @return pan, tilt and magnification now
    */
   synchronized double[] getPosition()
   {
      move();
      if (patternStops != null)
      {
         double[] stop = patternStops.get((int) ((System.currentTimeMillis() - patternSince) / PATTERN_STEP_MILLIS % patternStops.size()));
         return stop.clone();
      }
      return new double[] {position[0], position[1], magnification};
   }

   /**
    * @return pan, tilt and zoom velocity now, and the last focus and iris commands
    */
   synchronized int[] getVelocity()
   {
      return new int[] {panVelocity, tiltVelocity, zoomDirection, focus, iris};
   }

   /**
    * @return the scripts by name, each with its description
    */
   synchronized Map<String, String> getScripts()
   {
      Map<String, String> names = new LinkedHashMap<>();
      scripts.forEach((name, script) -> names.put(name, script.description));
      return names;
   }

   /**
    * Whether a pattern runs (as a restart ends it).
    */
   synchronized boolean isPatternRunning()
   {
      return patternStops != null;
   }

   /**
    * Stops every move (as a restart does).
    */
   synchronized void stop()
   {
      move();
      if (patternStops != null)
      {
         double[] now = getPosition();
         position[0] = now[0];
         position[1] = now[1];
         patternStops = null;
      }
      panVelocity = 0;
      tiltVelocity = 0;
      zoomDirection = 0;
   }

   private synchronized void setVelocity(Velocity velocity)
   {
      Xyz rotation = rotationOf(velocity);
      int pan = rotation.getX() == null ? panVelocity : velocity(rotation.getX(), VELOCITY_MAX);
      int tilt = rotation.getY() == null ? tiltVelocity : velocity(rotation.getY(), VELOCITY_MAX);
      int zoom = rotation.getZ() == null ? zoomDirection : velocity(rotation.getZ(), 1);
      move();
      panVelocity = pan;
      tiltVelocity = tilt;
      zoomDirection = zoom;
   }

   private synchronized void run(String name)
   {
      Stored script = script(name);
      stop();
      if (PRESET.matcher(name).matches())
      {
         double[] to = script.positions.get(0);
         position[0] = to[0];
         position[1] = to[1];
         magnification = to[2];
      }
      else
      {
         patternStops = script.positions;
         patternSince = System.currentTimeMillis();
      }
   }

   private Stored script(String name)
   {
      Stored script = scripts.get(name);
      if (script == null)
      {
         throw new SoapEndpoint.Fault("No such script: " + name);
      }
      return script;
   }

   /**
    * Moves the head by its velocities since the last call.
    */
   private void move()
   {
      long now = System.nanoTime();
      double seconds = (now - movedAt) / 1e9;
      movedAt = now;
      position[0] = pan(position[0] + panVelocity * 10 * seconds);
      position[1] = tilt(position[1] + tiltVelocity * 10 * seconds);
      magnification = magnification(magnification + zoomDirection * 1000 * seconds);
   }

   private static double pan(double pan)
   {
      return ((pan % (PAN_MAX + 1)) + PAN_MAX + 1) % (PAN_MAX + 1);
   }

   private static double tilt(double tilt)
   {
      return Math.max(TILT_MIN, Math.min(0, tilt));
   }

   private static double magnification(double magnification)
   {
      return Math.max(MAG_MIN, Math.min(MAG_MAX, magnification));
   }

   private static int velocity(int value, int max)
   {
      if (Math.abs(value) > max)
      {
         throw new SoapEndpoint.Fault("Velocity " + value + " is beyond " + max);
      }
      return value;
   }

   private static Xyz rotationOf(Velocity velocity)
   {
      if (velocity == null || velocity.getRotation() == null)
      {
         throw new SoapEndpoint.Fault("No rotation given");
      }
      return velocity.getRotation();
   }

   private static Velocity rotation(Integer x, Integer y, Integer z)
   {
      Xyz xyz = new Xyz();
      xyz.setX(x);
      xyz.setY(y);
      xyz.setZ(z);
      Velocity velocity = new Velocity();
      velocity.setRotation(xyz);
      return velocity;
   }

   private static AxisLimits limits(int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
   {
      AxisLimits limits = new AxisLimits();
      limits.setMin(rotation(minX, minY, minZ).getRotation());
      limits.setMax(rotation(maxX, maxY, maxZ).getRotation());
      return limits;
   }
}
