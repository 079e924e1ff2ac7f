package com.meldavik.camera.driver.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.meldavik.vms.util.MonotonicInstant;

import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

/**
 * Holds the delegate's last value until refreshInterval has elapsed on MonotonicInstant time. All
 * access to the cached state goes through synchronized methods.
 */
public class CachedSupplier<T> implements Supplier<T> {
    private T cachedValue;
    private Supplier<T> delegate;
    private Duration refreshInterval;
    private MonotonicInstant nextRefreshTime;

    /**
     * Creates a simple cache for a supplier that holds onto the last supplied value
     * for the given amount of time.
     *
     * @param delegate the supplier that will intially and periodically supply new values
     * @param interval the time value for how long a value will remain cached
     * @param unit the TimeUnit for the interval parameter
     */
    public CachedSupplier(Supplier<T> delegate, long interval, TimeUnit unit) {
        Preconditions.checkArgument(interval > 0, "Interval must be positive");
        this.delegate = Preconditions.checkNotNull(delegate, "Delegate must be provided");
        refreshInterval = Duration.millis(unit.toMillis(interval));
        // Starting with the refresh time in the past makes the first get() call the delegate.
        invalidate();
    }

    @Override
    public synchronized T get() {
        if(isTimeToRefresh()) {
            // If the delegate throws, nextRefreshTime is left unchanged, so the next get() tries
            // the delegate again.
            cachedValue = delegate.get();
            // The interval counts from when the value arrived. With a 5 s interval and a 2 s
            // delegate call, the value is reused until 5 s after the call returned.
            nextRefreshTime = MonotonicInstant.now().plus(refreshInterval);
        }
        return cachedValue;
    }

    /**
     * Invalidates the cache value immediately. The next call to the supplier's get method
     * will retrieve a fresh value.
     */
    public synchronized void invalidate() {
        nextRefreshTime = MonotonicInstant.now().minus(refreshInterval); // Set the next refresh time in the past
    }

    /**
     * Determines if the cache value is out of date and needs to be refreshed.
     *
     * @return true if the delegate should be queried for a new cache value
     */
    private boolean isTimeToRefresh() {
        return nextRefreshTime.isBefore(MonotonicInstant.now());
    }
}
