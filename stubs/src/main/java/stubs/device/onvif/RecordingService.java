// Stand-in for an ONVIF device's edge storage (Profile G): its recording service (trc), search service (tse) and replay service (trp).
package stubs.device.onvif;

import static stubs.device.onvif.OnvifDevice.TRC;
import static stubs.device.onvif.OnvifDevice.TRP;
import static stubs.device.onvif.OnvifDevice.TSE;
import static stubs.device.onvif.OnvifDevice.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.onvif.ver10.recording.wsdl.GetRecordingJobsResponse;
import org.onvif.ver10.replay.wsdl.GetReplayUriResponse;
import org.onvif.ver10.schema.AudioAttributes;
import org.onvif.ver10.schema.AudioEncoding;
import org.onvif.ver10.schema.FindEventResult;
import org.onvif.ver10.schema.FindEventResultList;
import org.onvif.ver10.schema.FindRecordingResultList;
import org.onvif.ver10.schema.GetRecordingJobsResponseItem;
import org.onvif.ver10.schema.MediaAttributes;
import org.onvif.ver10.schema.RecordingInformation;
import org.onvif.ver10.schema.RecordingJobConfiguration;
import org.onvif.ver10.schema.SearchState;
import org.onvif.ver10.schema.TrackAttributes;
import org.onvif.ver10.schema.TrackInformation;
import org.onvif.ver10.schema.TrackType;
import org.onvif.ver10.schema.VideoAttributes;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.search.wsdl.EndSearchResponse;
import org.onvif.ver10.search.wsdl.FindEventsResponse;
import org.onvif.ver10.search.wsdl.FindRecordingsResponse;
import org.onvif.ver10.search.wsdl.GetEventSearchResultsResponse;
import org.onvif.ver10.search.wsdl.GetMediaAttributesResponse;
import org.onvif.ver10.search.wsdl.GetRecordingSearchResultsResponse;
import org.w3c.dom.Element;

import stubs.device.onvif.OnvifDevice.Fault;

/**
 * One recording of its video source, by one active recording job, with a video track (the sample
 * clip's H.264, 320x240 at 25 fps) and an audio track (G.711), holding data from two hours to one
 * hour before the device started and from half an hour before on, still going. Searches finish at
 * once and end when their results are fetched; the replay URI plays the recording through the
 * RTSP stand-in.
 */
final class RecordingService
{
   private static final String RECORDING = "Recording_1";
   private static final String[] TRACKS = {"VideoTrack_1", "AudioTrack_1"};
   private static final long MINUTE = 60_000;

   /** start and end of each span it holds data for; the last one has no end yet */
   private final long[][] clips;
   private final Map<String, Object> searches = new HashMap<>();
   private int searchesMade;

   RecordingService(OnvifDevice device)
   {
      long started = System.currentTimeMillis() / 1000 * 1000;
      clips = new long[][] {{started - 120 * MINUTE, started - 60 * MINUTE}, {started - 30 * MINUTE, Long.MAX_VALUE}};
      // The job's configuration carries only the recording token: no job token, mode or sources,
      // which a real ONVIF GetRecordingJobs reply gives for each job.
      device.on(TRC, "GetRecordingJobs", (r, p) -> {
         RecordingJobConfiguration configuration = new RecordingJobConfiguration();
         configuration.setRecordingToken(RECORDING);
         GetRecordingJobsResponseItem job = new GetRecordingJobsResponseItem();
         job.setJobConfiguration(configuration);
         GetRecordingJobsResponse response = new GetRecordingJobsResponse();
         response.getJobItem().add(job);
         return response;
      });
      device.on(TSE, "FindRecordings", (r, p) -> {
         FindRecordingResultList results = new FindRecordingResultList();
         if (inScope(r))
         {
            RecordingInformation information = new RecordingInformation();
            information.setRecordingToken(RECORDING);
            information.setEarliestRecording(OnvifDevice.calendar(clips[0][0]));
            information.setLatestRecording(OnvifDevice.calendar(System.currentTimeMillis()));
            information.getTrack().add(track(0));
            information.getTrack().add(track(1));
            results.getRecordingInformation().add(information);
         }
         FindRecordingsResponse response = new FindRecordingsResponse();
         // MaxMatches and KeepAliveTime are ignored, so the search never times out here, unlike
         // ONVIF, where a search that is not kept alive ends on its own.
         response.setSearchToken(search(results));
         return response;
      });
      device.on(TSE, "GetRecordingSearchResults", (r, p) -> {
         GetRecordingSearchResultsResponse response = new GetRecordingSearchResultsResponse();
         // Every result is handed back in one reply, whatever MinResults, MaxResults and WaitTime
         // ask for, whereas an ONVIF device sends no more than MaxResults per call.
         response.setResultList(results(r, FindRecordingResultList.class));
         return response;
      });
      device.on(TSE, "FindEvents", (r, p) -> {
         FindEventsResponse response = new FindEventsResponse();
         // The request's SearchFilter is ignored, so only the track-state changes built by events
         // are ever found, unlike ONVIF, where the filter picks the events to match.
         response.setSearchToken(search(events(r)));
         return response;
      });
      device.on(TSE, "GetEventSearchResults", (r, p) -> {
         GetEventSearchResultsResponse response = new GetEventSearchResultsResponse();
         response.setResultList(results(r, FindEventResultList.class));
         return response;
      });
      device.on(TSE, "EndSearch", (r, p) -> {
         results(r, Object.class);
         return new EndSearchResponse();
      });
      device.on(TSE, "GetMediaAttributes", (r, p) -> {
         long time = OnvifDevice.millis(text(r, "Time"));
         GetMediaAttributesResponse response = new GetMediaAttributesResponse();
         for (Element token : OnvifDevice.children(r, "RecordingTokens"))
         {
            for (long[] clip : clips)
            {
               if (token.getTextContent().trim().equals(RECORDING) && clip[0] <= time && time <= clip[1])
               {
                  response.getMediaAttributes().add(attributes(clip));
               }
            }
         }
         return response;
      });
      device.on(TRP, "GetReplayUri", (r, p) -> {
         if (!RECORDING.equals(text(r, "RecordingToken")))
         {
            throw Fault.sender("No such recording", "InvalidArgVal", "NoRecording");
         }
         device.rtsp.serve("replay/" + RECORDING, true);
         GetReplayUriResponse response = new GetReplayUriResponse();
         response.setUri(device.rtsp.uri("replay/" + RECORDING).toString());
         return response;
      });
   }

   /**
    * Whether a search scope takes in its recording: it names no source and no recording, or it
    * names the recording among its recordings or its source among its sources.
    */
   private static boolean inScope(Element request)
   {
      List<String> sources = new ArrayList<>();
      List<String> recordings = new ArrayList<>();
      OnvifDevice.children(request, "Scope").forEach(scope -> {
         OnvifDevice.children(scope, "IncludedSources").forEach(source -> sources.add(text(source, "Token")));
         OnvifDevice.children(scope, "IncludedRecordings").forEach(recording -> recordings.add(recording.getTextContent().trim()));
      });
      return sources.isEmpty() && recordings.isEmpty() || recordings.contains(RECORDING) || sources.contains(MediaService.VIDEO_SOURCE);
   }

   /**
    * The changes of each track's data between the start and end points: IsDataPresent true where
    * a span starts, false where it ends, and, if asked, the state at the start point.
    */
   private FindEventResultList events(Element request)
   {
      long from = OnvifDevice.millis(text(request, "StartPoint"));
      long to = text(request, "EndPoint") == null ? Long.MAX_VALUE : OnvifDevice.millis(text(request, "EndPoint"));
      boolean startState = Boolean.parseBoolean(text(request, "IncludeStartState"));
      int maxMatches = text(request, "MaxMatches") == null ? Integer.MAX_VALUE : Integer.parseInt(text(request, "MaxMatches"));
      FindEventResultList results = new FindEventResultList();
      results.setSearchState(SearchState.COMPLETED);
      if (!inScope(request))
      {
         return results;
      }
      for (String track : TRACKS)
      {
         for (long[] clip : clips)
         {
            if (startState && clip[0] < from && from < clip[1])
            {
               results.getResult().add(event(track, from, true));
            }
            if (from <= clip[0] && clip[0] <= to)
            {
               results.getResult().add(event(track, clip[0], true));
            }
            if (from <= clip[1] && clip[1] <= to && clip[1] != Long.MAX_VALUE)
            {
               results.getResult().add(event(track, clip[1], false));
            }
         }
      }
      results.getResult().subList(Math.min(maxMatches, results.getResult().size()), results.getResult().size()).clear();
      return results;
   }

   private static FindEventResult event(String track, long time, boolean dataPresent)
   {
      FindEventResult result = new FindEventResult();
      result.setEvent(EventService.notification("tns1:RecordingHistory/Track/State", time,
                                                EventService.items("RecordingToken", RECORDING, "Track", track),
                                                EventService.items("IsDataPresent", Boolean.toString(dataPresent))));
      return result;
   }

   private static MediaAttributes attributes(long[] clip)
   {
      VideoAttributes video = new VideoAttributes();
      video.setWidth(320);
      video.setHeight(240);
      video.setFramerate(25);
      video.setEncoding(VideoEncoding.H_264);
      video.setBitrate(64);
      AudioAttributes audio = new AudioAttributes();
      audio.setEncoding(AudioEncoding.G_711);
      audio.setBitrate(64);
      audio.setSamplerate(8);
      TrackAttributes videoTrack = new TrackAttributes();
      videoTrack.setTrackInformation(track(0));
      videoTrack.setVideoAttributes(video);
      TrackAttributes audioTrack = new TrackAttributes();
      audioTrack.setTrackInformation(track(1));
      audioTrack.setAudioAttributes(audio);
      MediaAttributes attributes = new MediaAttributes();
      attributes.getTrackAttributes().add(videoTrack);
      attributes.getTrackAttributes().add(audioTrack);
      attributes.setFrom(OnvifDevice.calendar(clip[0]));
      attributes.setUntil(OnvifDevice.calendar(Math.min(clip[1], System.currentTimeMillis())));
      return attributes;
   }

   private static TrackInformation track(int index)
   {
      TrackInformation track = new TrackInformation();
      track.setTrackToken(TRACKS[index]);
      track.setTrackType(index == 0 ? TrackType.VIDEO : TrackType.AUDIO);
      return track;
   }

   private String search(Object results)
   {
      String token = "Search_" + ++searchesMade;
      searches.put(token, results);
      return token;
   }

   /**
    * @return the results of the search a request names, which ends it
    */
   private <T> T results(Element request, Class<T> type)
   {
      Object results = searches.remove(text(request, "SearchToken"));
      if (!type.isInstance(results))
      {
         throw Fault.sender("No such search", "InvalidArgVal", "InvalidToken");
      }
      return type.cast(results);
   }
}
