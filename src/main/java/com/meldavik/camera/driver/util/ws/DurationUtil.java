package com.meldavik.camera.driver.util.ws;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

/**
 * A utility class for working with the JAXP "duration" data type.
 */
public final class DurationUtil {
    private DurationUtil() {}
    
    /**
     * Creates a new XML duration instance using the maximum number of fields (years-seconds).
     * @param duration The duration to use.
     * @param unit The unit of time that the duration corresponds to.
     * @return the new XML duration instance.
     * @throws DatatypeConfigurationException if no DatatypeFactory is available.
     */
    public static Duration newDuration(final long duration, final TimeUnit unit) throws DatatypeConfigurationException {
        final DatatypeFactory factory = DatatypeFactory.newInstance();
        // toMillis drops anything under a millisecond, so 1500 microseconds becomes 1 ms, and it
        // caps at Long.MAX_VALUE instead of overflowing. A negative value gives a negative
        // duration.
        return factory.newDuration(unit.toMillis(duration));
    }
    
    public static Optional<Duration> tryCreateNewDuration(final long duration, final TimeUnit unit) {
        // Any failure, including a missing factory or a null unit, returns an empty result instead
        // of throwing.
        try { 
            return Optional.ofNullable(newDuration(duration, unit));
        } catch ( final Exception e ) {
            return Optional.empty();
        }
    }
    
    public static Duration newDuration(final String lexicalRepresentation) throws DatatypeConfigurationException {
        final DatatypeFactory factory = DatatypeFactory.newInstance();
        return factory.newDuration(lexicalRepresentation);
    }
    
    public static Optional<Duration> tryCreateNewDuration(final String lexicalRepresentation) {
        // A malformed string such as "5S" (it lacks the leading "P") or a null string makes the
        // factory throw, and this returns an empty result.
        try { 
            return Optional.ofNullable(newDuration(lexicalRepresentation));
        } catch ( final Exception e ) {
            return Optional.empty();
        }
    }
}
