/*
 * Holds the parameters of a recording query: an optional start and end time, a required list of
 * data sources, and optional limits on result count and wait time. Optional values are stored as
 * null and returned wrapped in Optional, so those getters never return null. The nested Builder
 * collects values in any order and passes them to the public constructor, where the only
 * required-field check runs. builder(copy) seeds a Builder from an existing instance so one field
 * can be changed without restating the rest. Equality, hashing and toString all cover the same
 * five fields.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

public class RecordingQueryOptions
{
    private final DateTime startTime;

    private final DateTime endTime;

    private final List<DataSource> dataSources;

    private final Integer maxResults;

    private final Integer maxWaitTimeSeconds;

    public RecordingQueryOptions(
        DateTime startTime,
        DateTime endTime,
        List<DataSource> dataSources,
        Integer maxResults,
        Integer maxWaitTimeSeconds)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        // dataSources is the only field rejected when null. A Builder whose dataSources was never
        // set fails here at build() with a NullPointerException carrying this message.
        Preconditions.checkNotNull(dataSources, "dataSources (List<DataSource>) is a required field");
        // The list is stored by reference, not copied, so getDataSources returns the very list
        // passed in.
        this.dataSources = dataSources;
        this.maxResults = maxResults;
        this.maxWaitTimeSeconds = maxWaitTimeSeconds;
    }

    public Optional<DateTime> getStartTime()
    {
        return Optional.ofNullable(startTime);
    }

    public Optional<DateTime> getEndTime()
    {
        return Optional.ofNullable(endTime);
    }

    public List<DataSource> getDataSources()
    {
        return this.dataSources;
    }

    public Optional<Integer> getMaxResults()
    {
        return Optional.ofNullable(maxResults);
    }

    public Optional<Integer> getMaxWaitTimeSeconds()
    {
        return Optional.ofNullable(maxWaitTimeSeconds);
    }

    public static class Builder
    {
        private DateTime startTime;

        private DateTime endTime;

        private List<DataSource> dataSources;

        private Integer maxResults;

        private Integer maxWaitTimeSeconds;

        public Builder()
        {
        }

        /**
         * Each Optional is unwrapped back to null with orElse(null), so a value missing in the
         * original stays missing and an unchanged build() yields an instance equal to the
         * original.
         */
        public Builder(RecordingQueryOptions original)
        {
            this.startTime = original.getStartTime().orElse(null);
            this.endTime = original.getEndTime().orElse(null);
            this.dataSources = original.getDataSources();
            this.maxResults = original.getMaxResults().orElse(null);
            this.maxWaitTimeSeconds = original.getMaxWaitTimeSeconds().orElse(null);
        }

        public Builder startTime(DateTime startTime)
        {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(DateTime endTime)
        {
            this.endTime = endTime;
            return this;
        }

        public Builder dataSources(List<DataSource> dataSources)
        {
            this.dataSources = dataSources;
            return this;
        }

        public Builder maxResults(Integer maxResults)
        {
            this.maxResults = maxResults;
            return this;
        }

        public Builder maxWaitTimeSeconds(Integer maxWaitTimeSeconds)
        {
            this.maxWaitTimeSeconds = maxWaitTimeSeconds;
            return this;
        }

        public RecordingQueryOptions build()
        {
            // Fields that were never set are passed as null; only a null dataSources makes this
            // throw.
            return new RecordingQueryOptions(startTime, endTime, dataSources, maxResults, maxWaitTimeSeconds);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordingQueryOptions)) {
            return false;
        }

        RecordingQueryOptions that = (RecordingQueryOptions) other;
        // Objects.equal treats two nulls as equal, so instances that leave the same optional
        // fields unset can still compare equal.
        return Objects.equal(startTime, that.startTime) &&
            Objects.equal(endTime, that.endTime) &&
            Objects.equal(dataSources, that.dataSources) &&
            Objects.equal(maxResults, that.maxResults) &&
            Objects.equal(maxWaitTimeSeconds, that.maxWaitTimeSeconds);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields compared in equals.
        return Objects.hashCode(
            startTime,
            endTime,
            dataSources,
            maxResults,
            maxWaitTimeSeconds);
    }

    @Override
    public String toString()
    {
        // omitNullValues drops unset fields, so an instance with only dataSources set prints just
        // that entry.
        return MoreObjects.toStringHelper(RecordingQueryOptions.class)
            .add("startTime", startTime)
            .add("endTime", endTime)
            .add("dataSources", dataSources)
            .add("maxResults", maxResults)
            .add("maxWaitTimeSeconds", maxWaitTimeSeconds)
            .omitNullValues()
            .toString();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * copy must be non-null, because the Builder constructor calls its getters immediately.
     */
    public static Builder builder(RecordingQueryOptions copy)
    {
        return new RecordingQueryOptions.Builder(copy);
    }
}
