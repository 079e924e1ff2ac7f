package com.meldavik.camera.driver.onvif;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************************/
/** Responsible for selecting PTZ configuration based on the following:
 *  * first check each profile for an associated PTZ configuration whose
 *      video source configuration references the given video source
 *  * if one is found go with it
 *  * otherwise, fall back to the PTZ configuration at the video source's
 *      index, if there is one.
 */
public class PtzConfigurationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(PtzConfigurationHelper.class);

    private List<Profile> profiles;

    private List<PTZConfiguration> configs;

    public PtzConfigurationHelper(List<Profile> profiles, List<PTZConfiguration> configs) {
        this.profiles = Objects.requireNonNull(profiles);
        this.configs = Objects.requireNonNull(configs);
    }

    /**
     * A profile match is tried first. The index fallback applies only when no profile references
     * this source.
     */
    public Optional<PTZConfiguration> selectPTZConfiguration(IndexedVideoSource source) {
        Optional<PTZConfiguration> config = selectPTZConfigForSource(source);
        if(!config.isPresent()) {
            config = getPTZConfigurationAt(source.getSourceIndex());
        }
        return config;
    }

    /**
     * Only profiles whose PTZ configuration has both a token and a node token, and which have a
     * video source configuration, can match. When several match, profile order decides, because
     * findFirst takes the first.
     */
    Optional<PTZConfiguration> selectPTZConfigForSource(IndexedVideoSource source) {
        return profiles.stream()
            .filter(p -> p.getPTZConfiguration() != null)
            .filter(p -> p.getPTZConfiguration().getToken() != null)
            .filter(p -> p.getPTZConfiguration().getNodeToken() != null)
            .filter(p -> p.getVideoSourceConfiguration() != null)
            .filter(p -> p.getVideoSourceConfiguration().getSourceToken().equals(source.getToken()))
            .map(profile -> profile.getPTZConfiguration())
            .findFirst();
    }

    /**
     * An index outside the list, or a null entry, yields empty instead of throwing. For example,
     * index 2 with two configs returns empty.
     */
    private Optional<PTZConfiguration> getPTZConfigurationAt(int index) {
        try {
            Optional<PTZConfiguration> config = Optional.ofNullable(configs.get(index));
            if (config.isPresent()) {
                LOG.info("Using PTZConfiguration '{}'", config.get().getName());
            }
            return config;
        } catch (IndexOutOfBoundsException e) {
            return Optional.empty();
        }
    }
}
