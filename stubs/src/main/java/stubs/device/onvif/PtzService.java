// Stand-in for an ONVIF device's PTZ service (tptz): one node, its presets and a preset tour, absolute moves, continuous moves that change the position over time.
package stubs.device.onvif;

import static stubs.device.onvif.OnvifDevice.TPTZ;
import static stubs.device.onvif.OnvifDevice.text;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.PTZNode;
import org.onvif.ver10.schema.PTZPreset;
import org.onvif.ver10.schema.PTZSpaces;
import org.onvif.ver10.schema.PTZStatus;
import org.onvif.ver10.schema.PTZVector;
import org.onvif.ver10.schema.PresetTour;
import org.onvif.ver10.schema.Space1DDescription;
import org.onvif.ver10.schema.Space2DDescription;
import org.onvif.ver10.schema.Vector1D;
import org.onvif.ver10.schema.Vector2D;
import org.onvif.ver20.ptz.wsdl.AbsoluteMoveResponse;
import org.onvif.ver20.ptz.wsdl.ContinuousMoveResponse;
import org.onvif.ver20.ptz.wsdl.GetConfigurationsResponse;
import org.onvif.ver20.ptz.wsdl.GetNodeResponse;
import org.onvif.ver20.ptz.wsdl.GetNodesResponse;
import org.onvif.ver20.ptz.wsdl.GetPresetToursResponse;
import org.onvif.ver20.ptz.wsdl.GetPresetsResponse;
import org.onvif.ver20.ptz.wsdl.GetStatusResponse;
import org.onvif.ver20.ptz.wsdl.GotoHomePositionResponse;
import org.onvif.ver20.ptz.wsdl.GotoPresetResponse;
import org.onvif.ver20.ptz.wsdl.OperatePresetTourResponse;
import org.onvif.ver20.ptz.wsdl.StopResponse;
import org.w3c.dom.Element;

import stubs.device.onvif.OnvifDevice.Fault;

/**
 * The PTZ service of one node in the generic spaces: pan and tilt from -1 to 1, zoom from 0 to 1,
 * velocities from -1 to 1. A continuous move changes the position by half its velocity a second
 * until Stop; an absolute move, a preset or home moves there at once; a running tour stays five seconds at each of
 * its presets in turn. Requests name a media profile that holds its PTZ configuration.
 */
final class PtzService
{
   private static final String NODE = "PTZNode_1";
   private static final String SPACES = "http://www.onvif.org/ver10/tptz/";
   /** position units a second at velocity 1 */
   private static final float SPEED = 0.5f;
   private static final long TOUR_DWELL_MILLIS = 5000;

   final Map<String, PTZConfiguration> configurations = new LinkedHashMap<>();
   private final PTZNode node = new PTZNode();
   /** pan, tilt and zoom of each preset, by token */
   private final Map<String, float[]> presets = new LinkedHashMap<>();
   private final Map<String, String> presetNames = new LinkedHashMap<>();
   private final Map<String, List<String>> tours = new LinkedHashMap<>();
   private float[] position = {0, 0, 0};
   private float[] velocity = {0, 0, 0};
   private long since = System.currentTimeMillis();
   private String touring;

   PtzService(OnvifDevice device)
   {
      PTZSpaces spaces = new PTZSpaces();
      spaces.getAbsolutePanTiltPositionSpace().add(space2d("PanTiltSpaces/PositionGenericSpace"));
      spaces.getAbsoluteZoomPositionSpace().add(space1d("ZoomSpaces/PositionGenericSpace", 0));
      spaces.getContinuousPanTiltVelocitySpace().add(space2d("PanTiltSpaces/VelocityGenericSpace"));
      spaces.getContinuousZoomVelocitySpace().add(space1d("ZoomSpaces/VelocityGenericSpace", -1));
      node.setToken(NODE);
      node.setSupportedPTZSpaces(spaces);
      node.setMaximumNumberOfPresets(100);
      node.setHomeSupported(true);
      PTZConfiguration configuration = new PTZConfiguration();
      configuration.setToken("PTZConfig_1");
      configuration.setName("PTZConfig_1");
      configuration.setNodeToken(NODE);
      configuration.setDefaultAbsolutePantTiltPositionSpace(SPACES + "PanTiltSpaces/PositionGenericSpace");
      configuration.setDefaultAbsoluteZoomPositionSpace(SPACES + "ZoomSpaces/PositionGenericSpace");
      configuration.setDefaultContinuousPanTiltVelocitySpace(SPACES + "PanTiltSpaces/VelocityGenericSpace");
      configuration.setDefaultContinuousZoomVelocitySpace(SPACES + "ZoomSpaces/VelocityGenericSpace");
      configurations.put(configuration.getToken(), configuration);
      preset("1", "Entrance", -0.5f, 0.2f, 0);
      preset("2", "Gate", 0.5f, -0.1f, 0.5f);
      preset("3", "Yard", 0, 0.4f, 1);
      tours.put("PresetTour_1", List.of("1", "2", "3"));

      device.on(TPTZ, "GetNodes", (r, p) -> {
         GetNodesResponse response = new GetNodesResponse();
         response.getPTZNode().add(node);
         return response;
      });
      device.on(TPTZ, "GetNode", (r, p) -> {
         if (!NODE.equals(text(r, "NodeToken")))
         {
            throw Fault.sender("No such node", "InvalidArgVal", "NoEntity");
         }
         GetNodeResponse response = new GetNodeResponse();
         response.setPTZNode(node);
         return response;
      });
      device.on(TPTZ, "GetConfigurations", (r, p) -> {
         GetConfigurationsResponse response = new GetConfigurationsResponse();
         response.getPTZConfiguration().addAll(configurations.values());
         return response;
      });
      device.on(TPTZ, "GetPresets", (r, p) -> {
         profile(device, r);
         GetPresetsResponse response = new GetPresetsResponse();
         presetNames.forEach((token, name) -> {
            // Each preset carries only its token and name; its PTZPosition, which ONVIF lets a
            // preset report, is left unset even though the position is held in presets.
            PTZPreset preset = new PTZPreset();
            preset.setToken(token);
            preset.setName(name);
            response.getPreset().add(preset);
         });
         return response;
      });
      device.on(TPTZ, "GotoPreset", (r, p) -> {
         profile(device, r);
         float[] preset = presets.get(text(r, "PresetToken"));
         if (preset == null)
         {
            throw Fault.sender("No such preset", "InvalidArgVal", "NoToken");
         }
         moveTo(preset);
         return new GotoPresetResponse();
      });
      device.on(TPTZ, "GotoHomePosition", (r, p) -> {
         profile(device, r);
         moveTo(new float[] {0, 0, 0});
         return new GotoHomePositionResponse();
      });
      device.on(TPTZ, "GetPresetTours", (r, p) -> {
         profile(device, r);
         GetPresetToursResponse response = new GetPresetToursResponse();
         tours.keySet().forEach(token -> {
            PresetTour tour = new PresetTour();
            tour.setToken(token);
            tour.setName("Patrol");
            response.getPresetTour().add(tour);
         });
         return response;
      });
      device.on(TPTZ, "OperatePresetTour", (r, p) -> {
         profile(device, r);
         String tour = text(r, "PresetTourToken");
         if (!tours.containsKey(tour))
         {
            throw Fault.sender("No such preset tour", "InvalidArgVal", "NoToken");
         }
         moveTo(position());
         // Any operation other than Start, including Pause, ends the tour here, whereas ONVIF
         // gives Pause its own meaning.
         touring = "Start".equals(text(r, "Operation")) ? tour : null;
         return new OperatePresetTourResponse();
      });
      device.on(TPTZ, "ContinuousMove", (r, p) -> {
         profile(device, r);
         moveTo(position());
         Element panTilt = OnvifDevice.child(r, "*", "PanTilt");
         Element zoom = OnvifDevice.child(r, "*", "Zoom");
         // A Timeout in the request is ignored, so the move lasts until Stop or another command,
         // whereas an ONVIF device ends a continuous move when its timeout runs out.
         velocity = new float[] {coordinate(panTilt, "x"), coordinate(panTilt, "y"), coordinate(zoom, "x")};
         return new ContinuousMoveResponse();
      });
      device.on(TPTZ, "AbsoluteMove", (r, p) -> {
         profile(device, r);
         float[] now = position();
         Element panTilt = OnvifDevice.child(r, "*", "PanTilt");
         Element zoom = OnvifDevice.child(r, "*", "Zoom");
         // Any Speed in the request is ignored and the target is reached at once, whereas an ONVIF
         // device travels to it over time.
         moveTo(new float[] {panTilt == null ? now[0] : clamp(coordinate(panTilt, "x"), -1),
                             panTilt == null ? now[1] : clamp(coordinate(panTilt, "y"), -1),
                             zoom == null ? now[2] : clamp(coordinate(zoom, "x"), 0)});
         return new AbsoluteMoveResponse();
      });
      device.on(TPTZ, "Stop", (r, p) -> {
         profile(device, r);
         float[] now = position();
         moveTo(now);
         boolean stopPanTilt = !"false".equals(text(r, "PanTilt"));
         boolean stopZoom = !"false".equals(text(r, "Zoom"));
         velocity = new float[] {stopPanTilt ? 0 : velocity[0], stopPanTilt ? 0 : velocity[1], stopZoom ? 0 : velocity[2]};
         return new StopResponse();
      });
      device.on(TPTZ, "GetStatus", (r, p) -> {
         profile(device, r);
         float[] now = position();
         Vector2D panTilt = new Vector2D();
         panTilt.setX(now[0]);
         panTilt.setY(now[1]);
         Vector1D zoom = new Vector1D();
         zoom.setX(now[2]);
         PTZVector vector = new PTZVector();
         vector.setPanTilt(panTilt);
         vector.setZoom(zoom);
         // Only Position is set here; MoveStatus and UtcTime, which an ONVIF PTZStatus also
         // reports, stay empty.
         PTZStatus status = new PTZStatus();
         status.setPosition(vector);
         GetStatusResponse response = new GetStatusResponse();
         response.setPTZStatus(status);
         return response;
      });
   }

   /**
    * Stops each move and tour and stands at a position.
    */
   private void moveTo(float[] target)
   {
      position = target.clone();
      velocity = new float[] {0, 0, 0};
      since = System.currentTimeMillis();
      touring = null;
   }

   private float[] position()
   {
      long now = System.currentTimeMillis();
      if (touring != null)
      {
         List<String> spots = tours.get(touring);
         return presets.get(spots.get((int) ((now - since) / TOUR_DWELL_MILLIS % spots.size())));
      }
      float seconds = (now - since) / 1000f;
      return new float[] {clamp(position[0] + velocity[0] * SPEED * seconds, -1),
                          clamp(position[1] + velocity[1] * SPEED * seconds, -1),
                          clamp(position[2] + velocity[2] * SPEED * seconds, 0)};
   }

   private static float clamp(float value, float min)
   {
      return Math.max(min, Math.min(1, value));
   }

   private static float coordinate(Element vector, String name)
   {
      return vector == null || vector.getAttribute(name).isEmpty() ? 0 : Float.parseFloat(vector.getAttribute(name));
   }

   /**
    * Checks that the request names a profile with a PTZ configuration.
    */
   private static void profile(OnvifDevice device, Element request)
   {
      if (device.media.profile(text(request, "ProfileToken")).getPTZConfiguration() == null)
      {
         throw Fault.sender("The profile has no PTZ configuration", "InvalidArgVal", "NoPTZProfile");
      }
   }

   private void preset(String token, String name, float pan, float tilt, float zoom)
   {
      presets.put(token, new float[] {pan, tilt, zoom});
      presetNames.put(token, name);
   }

   private static Space2DDescription space2d(String name)
   {
      Space2DDescription space = new Space2DDescription();
      space.setURI(SPACES + name);
      space.setXRange(range(-1));
      space.setYRange(range(-1));
      return space;
   }

   private static Space1DDescription space1d(String name, float min)
   {
      Space1DDescription space = new Space1DDescription();
      space.setURI(SPACES + name);
      space.setXRange(range(min));
      return space;
   }

   /**
    * @return the range from min to 1
    */
   static FloatRange range(float min)
   {
      FloatRange range = new FloatRange();
      range.setMin(min);
      range.setMax(1);
      return range;
   }
}
