/*
 * Implements edge-storage access over the ONVIF Profile G search, replay and recording services.
 * To list clips, it finds the active recording job, runs a recording search within that job's
 * recording, and then runs one event search per recording. It pairs each track's "data present"
 * and "data absent" events into start and end times. To replay a moment, it looks up the recording
 * token that covers that time, fetches media attributes for it, and asks the replay service for an
 * RTSP unicast URI. Two string-keyed caches hold time-range maps, one to recording tokens and one
 * to media attributes. getRecordings fills the token map and getReplayControl reads it, and each
 * range map is locked on itself whenever it is read or written.
 */
package com.meldavik.camera.onvif.profileg;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.Recording;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.collections.CollectionUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.xpath.XPathExpressionException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.onvif.ver10.recording.wsdl.GetRecordingJobs;
import org.onvif.ver10.recording.wsdl.GetRecordingJobsResponse;
import org.onvif.ver10.replay.wsdl.GetReplayUri;
import org.onvif.ver10.replay.wsdl.GetReplayUriResponse;
import org.onvif.ver10.schema.AudioAttributes;
import org.onvif.ver10.schema.AudioEncoding;
import org.onvif.ver10.schema.EventFilter;
import org.onvif.ver10.schema.FindEventResult;
import org.onvif.ver10.schema.FindEventResultList;
import org.onvif.ver10.schema.FindRecordingResultList;
import org.onvif.ver10.schema.GetRecordingJobsResponseItem;
import org.onvif.ver10.schema.MediaAttributes;
import org.onvif.ver10.schema.Message;
import org.onvif.ver10.schema.RecordingInformation;
import org.onvif.ver10.schema.SearchScope;
import org.onvif.ver10.schema.SearchState;
import org.onvif.ver10.schema.StreamSetup;
import org.onvif.ver10.schema.StreamType;
import org.onvif.ver10.schema.TrackAttributes;
import org.onvif.ver10.schema.TrackInformation;
import org.onvif.ver10.schema.TrackType;
import org.onvif.ver10.schema.Transport;
import org.onvif.ver10.schema.TransportProtocol;
import org.onvif.ver10.schema.VideoAttributes;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.search.wsdl.EndSearch;
import org.onvif.ver10.search.wsdl.EndSearchResponse;
import org.onvif.ver10.search.wsdl.FindEvents;
import org.onvif.ver10.search.wsdl.FindEventsResponse;
import org.onvif.ver10.search.wsdl.FindRecordings;
import org.onvif.ver10.search.wsdl.FindRecordingsResponse;
import org.onvif.ver10.search.wsdl.GetEventSearchResults;
import org.onvif.ver10.search.wsdl.GetEventSearchResultsResponse;
import org.onvif.ver10.search.wsdl.GetMediaAttributes;
import org.onvif.ver10.search.wsdl.GetMediaAttributesResponse;
import org.onvif.ver10.search.wsdl.GetRecordingSearchResults;
import org.onvif.ver10.search.wsdl.GetRecordingSearchResultsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifProfileG implements EdgeStorage {

	private static final Logger LOG = LoggerFactory.getLogger(OnvifProfileG.class);

	/**
	 * Each cache holds at most this many keys, and every entry also expires one day after it is
	 * written.
	 */
	private static final int RECORDING_CACHE_SIZE = 1000;

	/**
	 * Shared by every instance for building XML durations and calendars. It is set once by the
	 * static block below.
	 */
	private static final DatatypeFactory FACTORY;

	private OnvifService searchPort;
	private OnvifService replayPort;
	private OnvifService recordingPort;

	/**
	 * Maps a data source id to time spans and the recording token that holds them. Clips are
	 * stored as closed ranges, and zero-length clips as single instants. getRecordings writes this
	 * map and getReplayControl reads it.
	 */
	private Cache<String, RangeMap<DateTime, String>> dataSourceRecordingTokens = CacheBuilder.newBuilder()
			.maximumSize(RECORDING_CACHE_SIZE).expireAfterWrite(1, TimeUnit.DAYS).build();
	/**
	 * Keyed by recording token. Each range map stores the From/Until span the device reports,
	 * together with the media attributes valid in that span.
	 */
	private Cache<String, RangeMap<DateTime, MediaAttributes>> dataSourceMediaAttributesCache = CacheBuilder.newBuilder()
			.maximumSize(RECORDING_CACHE_SIZE).expireAfterWrite(1, TimeUnit.DAYS).build();

	static {
		DatatypeFactory tempFactory = null;
		// A failure here is logged and not thrown, so class loading still completes and FACTORY
		// keeps the null it was given above.
		try {
			tempFactory = DatatypeFactory.newInstance();

		} catch (Exception ex) {
			LOG.error("Cannot create xml datatype factory:", ex);
		}
		FACTORY = tempFactory;
	}

	public OnvifProfileG(OnvifCapabilities capabilities, DriverContext ctx, AtomicInteger deviceTimeOffset,
			Client jaxRsClient) {
		// Replay, search and recording use separate endpoints but share the same credentials and
		// device time offset.
		replayPort = new OnvifService(jaxRsClient, URI.create(capabilities.getReplayXaddr()), ctx.getCredentials(),
				deviceTimeOffset);
		searchPort = new OnvifService(jaxRsClient, URI.create(capabilities.getSearchXaddr()), ctx.getCredentials(),
				deviceTimeOffset);
		// The recording address comes back as an Optional, and get() throws NoSuchElementException
		// when the capabilities hold none.
		recordingPort = new OnvifService(jaxRsClient, URI.create(capabilities.getRecordingXaddr().get()),
				ctx.getCredentials(), deviceTimeOffset);
	}

	/**
	 * First finds the recording of the active job and searches for recordings in that scope. For
	 * each recording that overlaps the requested window, it searches for track-state events and
	 * turns them into clips, recording each clip's span in the token cache. It returns one
	 * Recording per clip with a non-zero length, and any failure is rethrown unchecked.
	 */
	@Override
	public List<Recording> getRecordings(RecordingQueryOptions options) {
		LOG.debug("ProfileG recordings query with options {}", options);
		try {
			// True when any requested source is video. If there is none, or the list is empty, the
			// audio track is searched instead.
			boolean isVideoSearch = options.getDataSources().stream().map(DataSource::getType)
					.anyMatch(t -> t == DataSourceType.VIDEO);
			// Key into dataSourceRecordingTokens; getReplayControl reads the same key.
			String dataSourceId = "0";
			Integer minResults = 0;
			// With no recording job there is no scope to search, so the device is not queried at
			// all.
			Optional<String> activeRecordingToken = getActiveRecordingToken();
			if (!activeRecordingToken.isPresent())
				return Collections.emptyList();
			SearchScope scope = getScope(activeRecordingToken.get());
			// Used both as the keep-alive time of each search session and as the wait time of each
			// result request.
			Duration keepAliveTime = getKeepAliveTime(options);

			int maxResults = options.getMaxResults().orElse(1000);

			FindRecordings fr = new FindRecordings();
			fr.setScope(scope);
			fr.setMaxMatches(maxResults);
			fr.setKeepAliveTime(keepAliveTime);

			// FindRecordings only opens a search session and returns its token, and the results
			// are fetched by the request below.
			String searchToken = searchPort
					.execute(fr, "http://www.onvif.org/ver10/search/wsdl/FindRecordings",
							FindRecordingsResponse.class)
					.getSearchToken();
			GetRecordingSearchResults grsr = new GetRecordingSearchResults();
			grsr.setSearchToken(searchToken);
			grsr.setMinResults(minResults);
			grsr.setMaxResults(maxResults);
			grsr.setWaitTime(keepAliveTime);

			FindRecordingResultList recordingsList = searchPort
					.execute(grsr, "http://www.onvif.org/ver10/search/wsdl/GetRecordingSearchResults",
							GetRecordingSearchResultsResponse.class)
					.getResultList();
			if (recordingsList.getRecordingInformation().isEmpty()) {
				LOG.debug("There are no recordings in the camera");
				return ImmutableList.of();
			}
			List<Recording> listOfRecordings = new ArrayList<>();

			for (RecordingInformation information : recordingsList.getRecordingInformation()) {
				DateTime startPoint = dtFromXml(information.getEarliestRecording());
				DateTime endPoint = dtFromXml(information.getLatestRecording());
				// Clamps the recording's span to the query window. For example, a recording from
				// 10:00 to 12:00 and a query from 11:00 to 13:00 give 11:00 to 12:00. A query from
				// 13:00 to 14:00 gives a start of 13:00 after an end of 12:00, so that recording
				// is skipped.
				DateTime realStartPoint = options.getStartTime().map(dt -> DateTimeUtil.greater(dt, startPoint))
						.orElse(startPoint);
				DateTime realEndPoint = options.getEndTime().map(dt -> DateTimeUtil.lesser(dt, endPoint))
						.orElse(endPoint);
				// Skip the recordings that are before the search time
				if (realStartPoint.isAfter(realEndPoint)) {
					LOG.debug("Skipping recording before search time {}", startPoint);
					continue;
				}
				LOG.debug("Looking for events in [{},{}]", realStartPoint, realEndPoint);
				String recordingToken = information.getRecordingToken();
				// Null when the recording has no track of the wanted type, and then the recording
				// yields no clips.
				String trackToken = findTrack(information, isVideoSearch);
				if (trackToken == null)
					continue;
				// The same scope object is reused for every recording, so it is emptied and reset
				// to hold only the current one. Without this, the event search would also cover
				// earlier recordings.
				scope.getIncludedRecordings().clear();
				scope.getIncludedRecordings().add(recordingToken);
				EventFilter filter = new EventFilter();
				FindEvents fe = new FindEvents();
				fe.setStartPoint(convertDateTimeToXML(realStartPoint));
				fe.setEndPoint(convertDateTimeToXML(realEndPoint));

				fe.setScope(scope);
				fe.setSearchFilter(filter);
				// Asks the device to also report the track state as of the start point, so a
				// recording already running at the start of the window yields a start event there.
				fe.setIncludeStartState(true);
				fe.setMaxMatches(maxResults);
				fe.setKeepAliveTime(keepAliveTime);

				String eventToken = searchPort
						.execute(fe, "http://www.onvif.org/ver10/search/wsdl/FindEvents", FindEventsResponse.class)
						.getSearchToken();
				GetEventSearchResults gesr = new GetEventSearchResults();
				gesr.setSearchToken(eventToken);
				gesr.setMinResults(minResults);
				gesr.setMaxResults(maxResults);
				gesr.setWaitTime(keepAliveTime);

				FindEventResultList eventsList = searchPort
						.execute(gesr, "http://www.onvif.org/ver10/search/wsdl/GetEventSearchResults",
								GetEventSearchResultsResponse.class)
						.getResultList();
				LOG.debug("searchState {}", eventsList.getSearchState());
				// the search is not completed on getting the result
				if (eventsList.getSearchState() == SearchState.SEARCHING) {
					try {
						EndSearch es = new EndSearch();
						es.setSearchToken(eventToken);

						searchPort.execute(es, "http://www.onvif.org/ver10/search/wsdl/EndSearch",
								EndSearchResponse.class);
					} catch (Exception e) {
						LOG.warn("Search was interrupted. All clips may not have been obtained by the request");
					}
				}
				// Keeps only track-state history events whose payload is a Message whose source
				// names the chosen track, under either the item name Track or TrackToken.
				List<Message> events = eventsList.getResult().stream().map(FindEventResult::getEvent)
						.filter(n -> topicMatches(n, "RecordingHistory/Track/State"))
						.map(NotificationMessageHolderType::getMessage).map(m -> m.getAny())
						.filter(o -> o instanceof Message).map(o -> (Message) o)
						.filter(m -> messageSourceTrackIs(m, trackToken)).collect(Collectors.toList());

				// A true IsDataPresent marks a start and a false one marks an end. distinct drops
				// repeated timestamps, and the device's order is kept because pairing below works
				// by position.
				List<DateTime> startTimes = events.stream()
						.filter(m -> messageContainsKVData(m, "IsDataPresent", "true"))
						.map(m -> dtFromXml(m.getUtcTime())).distinct().collect(Collectors.toList());
				List<DateTime> endTimes = events.stream()
						.filter(m -> messageContainsKVData(m, "IsDataPresent", "false"))
						.map(m -> dtFromXml(m.getUtcTime())).distinct().collect(Collectors.toList());
				// putIfAbsent on the map view creates the range map at most once per key, so
				// concurrent callers end up sharing and locking one instance.
				dataSourceRecordingTokens.asMap().putIfAbsent(dataSourceId, TreeRangeMap.create());
				RangeMap<DateTime, String> rangeMap = dataSourceRecordingTokens.getIfPresent(dataSourceId);
				// A recording with no start event gives no clips; the others are still collected.
				if (startTimes.isEmpty()) {
					continue;
				}
				// drop a leading end event that has no matching start event
				if (!endTimes.isEmpty() && startTimes.get(0).isAfter(endTimes.get(0))) {
					LOG.debug("First event was end");
					endTimes.remove(0);
				}

				// This is the same lock that getReplayControl takes before it reads the map.
				synchronized (rangeMap) {
					// Pairs the i-th start with the i-th end. Starts beyond the count of ends take
					// the clamped window end.
					for (int i = 0; i < startTimes.size(); i++) {
						DateTime start = startTimes.get(i);
						DateTime end;
						if (i < endTimes.size()) {
							end = endTimes.get(i);
						} else {
							// A start without a matching end runs on past the searched window, so
							// the clip ends at the recording's end within that window.
							end = realEndPoint;
						}
						if (start.isEqual(end)) {
							LOG.debug("Skipping unrepresentable clip {}", start);
							// A zero-length span still gets its token mapped at that instant, so a
							// replay lookup for exactly that time succeeds, but no Recording is
							// emitted for it.
							rangeMap.put(Range.singleton(start), recordingToken);
							continue;
						}
						LOG.trace("(i, j) ({}, {}) ({}, {})", i, i, start, end);
						// Attributes are looked up at each clip's start, either from the attribute
						// cache or from the device.
						Optional<MediaAttributes> attr = getAttributes(recordingToken, start);
						Recording.Builder recording = Recording.builder().startTime(start).endTime(end);
						// Video clips take resolution and framerate from the track's attributes,
						// or null when they are unknown. The type defaults to MJPEG.
						if (isVideoSearch) {
							Optional<VideoAttributes> videoAttr = attr
									.flatMap(m -> findTrackAttributes(m, trackToken))
									.map(ta -> ta.getVideoAttributes());
							recording.resolution(
									videoAttr.map(v -> new Resolution(v.getWidth(), v.getHeight())).orElse(null))
									.framerate(videoAttr.map(v -> Double.valueOf(v.getFramerate())).orElse(null))
									.mimeType(videoAttr.map(VideoAttributes::getEncoding)
											.map(this::encodingToVideoFormat).map(VideoFormat::getMediaType)
											.orElse(MediaTypes.MJPEG));
						} else {
							Optional<AudioAttributes> audioAttr = attr
									.flatMap(m -> findTrackAttributes(m, trackToken))
									.map(ta -> ta.getAudioAttributes());
							// Audio clips default to PCMU when the attributes or the encoding are
							// unknown.
							recording.mimeType(audioAttr.map(AudioAttributes::getEncoding)
									.map(this::encodingToAudioMimeType).orElse(MediaTypes.PCMU));
						}
						listOfRecordings.add(recording.build());
						// In a TreeRangeMap a later put replaces whatever overlapping part an
						// earlier entry held.
						rangeMap.put(Range.closed(start, end), recordingToken);
					}
				}
			}
			return listOfRecordings;
		} catch (Exception ex) {
			// Both checked and unchecked failures from any of the SOAP calls reach the caller as a
			// RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Matches a track by exact token, and findAny returns some matching track if there are
	 * several.
	 */
	private Optional<TrackAttributes> findTrackAttributes(MediaAttributes media, String trackToken) {
		return media.getTrackAttributes().stream()
				.filter(t -> t.getTrackInformation().getTrackToken().equals(trackToken)).findAny();
	}

	/**
	 * Matches the first available track of the given type. getReplayControl uses this, so it may
	 * pick a different track from the one getRecordings matched by token.
	 */
	private Optional<TrackAttributes> findTrackAttributes(MediaAttributes media, TrackType type) {
		return media.getTrackAttributes().stream().filter(t -> t.getTrackInformation().getTrackType() == type)
				.findAny();
	}

	/**
	 * Returns null, not an empty Optional, when the recording has no track of that type.
	 */
	private String findTrack(RecordingInformation information, boolean isVideoSearch) {
		TrackType type = isVideoSearch ? TrackType.VIDEO : TrackType.AUDIO;
		return information.getTrack().stream().filter(t -> t.getTrackType() == type)
				.map(TrackInformation::getTrackToken).findAny().orElse(null);
	}

	private VideoFormat encodingToVideoFormat(VideoEncoding encoding) {
		switch (encoding) {
		case H_264:
			return VideoFormat.H264;
		case MPEG_4:
			return VideoFormat.MPEG4;
		default:
			// fall back to mjpeg for compatibility for now
			return VideoFormat.MJPEG;
		}
	}

	/**
	 * AAC and G_726 have their own types, and every other encoding is reported as PCMU.
	 */
	private MediaType encodingToAudioMimeType(AudioEncoding encoding) {
		switch (encoding) {
		case AAC:
			return MediaTypes.AAC;
		case G_726:
			return MediaTypes.G726_16;
		default:
			return MediaTypes.PCMU;
		}
	}

	private boolean topicMatches(NotificationMessageHolderType n, String topic) {
		LOG.debug("Values of NotificationMessageHolderType and topic {} {}", n, topic);
		// This is a substring test on the string form of each topic content item, so prefixed or
		// longer topic paths that contain the text also match.
		return n.getTopic().getContent().stream().map(Object::toString).anyMatch(t -> t.contains(topic));
	}

	private boolean messageContainsKVData(Message message, String k, String v) {
		// Requires both name and value to match exactly, case included.
		return message.getData().getSimpleItem().stream()
				.anyMatch(i -> i.getName().equals(k) && i.getValue().equals(v));
	}

	private boolean messageSourceTrackIs(Message message, String track) {
		LOG.debug("Values of message and track {} {}", message, track);
		return message.getSource().getSimpleItem().stream().anyMatch(i -> (i.getName().equals("Track")
				|| i.getName().equals("TrackToken")) && i.getValue().equals(track));
	}

	/**
	 * This always requests RTP unicast over RTSP. URI.create throws if the device's URI is
	 * malformed. The device credentials go into the URI's user info, where the replay's RTSP
	 * client takes them from.
	 */
	private URI getUnicastReplayUri(String recordingToken) {
		StreamSetup setup = new StreamSetup();
		Transport transport = new Transport();
		setup.setStream(StreamType.RTP_UNICAST);
		transport.setProtocol(TransportProtocol.RTSP);
		setup.setTransport(transport);
		GetReplayUri gru = new GetReplayUri();
		gru.setStreamSetup(setup);
		gru.setRecordingToken(recordingToken);
		URI uri = URI.create(replayPort
				.execute(gru, "http://www.onvif.org/ver10/replay/wsdl/GetReplayUri", GetReplayUriResponse.class)
				.getUri());
		// When the service has no credentials, the device's URI is returned as it is.
		return replayPort.getCredentials()
				.map(c -> UriBuilder.fromUri(uri).userInfo(c.getUser() + ":" + c.getPassword()).build()).orElse(uri);
	}

	/**
	 * Finds the recording token covering the given time. On a cache miss it runs a one-second
	 * recording query starting at that time to fill the cache, and then builds a video or audio
	 * replay control from the track attributes at that time. It returns empty when there is no
	 * token, no attributes, no matching track, or a source type that is neither video nor audio.
	 */
	@Override
	public Optional<ReplayControl> getReplayControl(DataSource dataSource, DateTime time)
			throws DatatypeConfigurationException {
		String dataSourceId = "0";
		dataSourceRecordingTokens.asMap().putIfAbsent(dataSourceId, TreeRangeMap.create());
		RangeMap<DateTime, String> rangeMap = dataSourceRecordingTokens.getIfPresent(dataSourceId);
		String recordingToken;
		// getRecordings is called while this lock is held, and it locks the same map again. Java
		// monitors are reentrant, so this does not block the thread.
		synchronized (rangeMap) {
			recordingToken = rangeMap.get(time);
			if (recordingToken == null) {
				getRecordings(RecordingQueryOptions.builder().dataSources(Collections.singletonList(dataSource))
						.startTime(time).endTime(time.plusSeconds(1)).build());
				recordingToken = rangeMap.get(time);
				if (recordingToken == null) {
					LOG.warn("No recording token");
					return Optional.empty();
				}
			}
		}
		// Get attrs from cached map
		Optional<MediaAttributes> attr = getAttributes(recordingToken, time);
		if (!attr.isPresent()) {
			LOG.warn("No media available at {}", time);
			return Optional.empty();
		}
		if (dataSource.getType() == DataSourceType.VIDEO) {
			// Takes the encoding, size, framerate and bitrate for the replay's encoder settings
			// from the first video track found.
			TrackAttributes trackAttrs = findTrackAttributes(attr.get(), TrackType.VIDEO).orElse(null);
			if (trackAttrs == null || trackAttrs.getVideoAttributes() == null) {
				LOG.warn("Failed to find track attributes");
			} else {
				VideoEncoderConfiguration encoderConfig = createEncoderConfig(trackAttrs.getVideoAttributes());
				return Optional.of(new OnvifProfileGVideoReplayControl(getUnicastReplayUri(recordingToken), time,
						encoderConfig));
			}
		} else if (dataSource.getType() == DataSourceType.AUDIO) {
			TrackAttributes trackAttrs = findTrackAttributes(attr.get(), TrackType.AUDIO).orElse(null);
			if (trackAttrs == null || trackAttrs.getAudioAttributes() == null) {
				LOG.warn("Failed to find track attributes");
			} else {
				return Optional.of(new OnvifProfileGAudioReplayControl(getUnicastReplayUri(recordingToken), time,
						trackAttrs.getAudioAttributes()));
			}
		}
		return Optional.empty();
	}

	private DateTime dtFromXml(XMLGregorianCalendar cal) {
		// toGregorianCalendar keeps the offset carried in the XML value, so the epoch millis are
		// exact and are then shown in UTC.
		return new DateTime(cal.toGregorianCalendar().getTimeInMillis(), DateTimeZone.UTC);
	}

	/**
	 * Retrieval of attributes with caching.
	 */
	private Optional<MediaAttributes> getAttributes(String recordingToken, DateTime reqTime) {
		// This conversion is done before the lock is taken because it does not touch shared state.
		XMLGregorianCalendar time = convertDateTimeToXML(reqTime);
		dataSourceMediaAttributesCache.asMap().putIfAbsent(recordingToken, TreeRangeMap.create());
		RangeMap<DateTime, MediaAttributes> rangeMap = dataSourceMediaAttributesCache.getIfPresent(recordingToken);
		// The lock is held across the device call, so concurrent lookups for the same recording
		// wait and then find the cached result.
		synchronized (rangeMap) {
			MediaAttributes cached = rangeMap.get(reqTime);
			if (cached != null) {
				return Optional.of(cached);
			} else {
				try {
					GetMediaAttributes gma = new GetMediaAttributes();
					gma.getRecordingTokens().add(recordingToken);
					gma.setTime(time);
					List<MediaAttributes> mediaAttributesList = searchPort
							.execute(gma, "http://www.onvif.org/ver10/search/wsdl/GetMediaAttributes",
									GetMediaAttributesResponse.class)
							.getMediaAttributes();
					LOG.trace("{} media attrs at {}", mediaAttributesList.size(), reqTime);
					for (MediaAttributes mediaAttributes : mediaAttributesList) {
						DateTime from = dtFromXml(mediaAttributes.getFrom());
						DateTime to = dtFromXml(mediaAttributes.getUntil());
						// todo beware of empty ranges
						if (from.isEqual(to)) {
							to = reqTime; // enforce based on the request
											// time
						}
						Range<DateTime> range = Range.closed(from, to);
						// When the span misses the requested time, these attributes are also
						// stored at that single instant. The broader put below does not overlap
						// that instant, so it does not erase this entry.
						if (!range.contains(reqTime)) {
							LOG.debug("Returned range doesnt contain requested time?");
							// cache the single result for this req time
							rangeMap.put(Range.singleton(reqTime), mediaAttributes);
						}
						LOG.trace("Media attrs on {}", range);
						rangeMap.put(range, mediaAttributes);
					}
					// Several returned spans can overlap, and in that case the last one put wins
					// for the requested time.
					return Optional.ofNullable(rangeMap.get(reqTime));
				} catch (Exception e) {
					// Nothing is cached on failure, so the next lookup for this time asks the
					// device again.
					LOG.warn("Unable to get the media attributes from the camera with exception {}", e);
					return Optional.empty();
				}
			}
		}
	}

	/**
	 * Builds a fresh scope holding only the given recording. The caller may later change its
	 * included recordings.
	 */
	private synchronized SearchScope getScope(String activeRecordingToken) throws XPathExpressionException {
		SearchScope scope = new SearchScope();
		scope.getIncludedRecordings().add(activeRecordingToken);
		return scope;
	}

	private Duration getKeepAliveTime(RecordingQueryOptions options) throws DatatypeConfigurationException {
		// A given wait of s seconds becomes a duration of s × 1000 ms. Without one, the wait is 10
		// seconds.
		return options.getMaxWaitTimeSeconds()
				.map(s -> FACTORY.newDurationDayTime(TimeUnit.SECONDS.toMillis(s)))
				.orElse(FACTORY.newDurationDayTime("PT0H0M10S"));
	}

	private VideoEncoderConfiguration createEncoderConfig(VideoAttributes attr) {
		VideoFormat videoFormat = encodingToVideoFormat(attr.getEncoding());
		Resolution resolution = new Resolution(attr.getWidth(), attr.getHeight());
		// Missing framerate and bitrate values default to 30 fps and 1000 kbps.
		float framerate = Optional.ofNullable(attr.getFramerate()).orElse(30f);
		int bitRate = Optional.ofNullable(attr.getBitrate()).orElse(1000); // kbps
		return VideoEncoderConfiguration.builder().withFormat(videoFormat).withResolution(resolution)
				.withFramesPerSecond(framerate).withKiloBitsPerSecond(bitRate).build();
	}

	private XMLGregorianCalendar convertDateTimeToXML(DateTime time) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(time.getMillis());
		// The zone is set after the millis, so the instant stays the same and the XML value is
		// written with a zero offset.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		return FACTORY.newXMLGregorianCalendar(calendar);
	}

	private Optional<String> getActiveRecordingToken() {
		GetRecordingJobs getRecordingJobs = new GetRecordingJobs();
		// Only the first job is used. With no jobs the result is empty.
		Optional<GetRecordingJobsResponseItem> recordingJobResponse = CollectionUtils
				.firstFrom(recordingPort.execute(getRecordingJobs,
						"http://www.onvif.org/ver10/recording/wsdl/GetRecordingJobs", GetRecordingJobsResponse.class)
						.getJobItem());
		return recordingJobResponse.map(p -> p.getJobConfiguration().getRecordingToken());
	}
}
