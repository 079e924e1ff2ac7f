/*
 * JAXB holder for an element that contains one nested analyticAlarm element, with equality and
 * hashing delegated to that inner alarm.
 */
package com.meldavik.camera.driver.meldavik.xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;

public class AnalyticAlarmWrapper {
    private static final String ANALYTIC_ALARM = "analyticAlarm";

    @XmlElement(name = ANALYTIC_ALARM)
    private AnalyticAlarm analyticAlarm;

    /**
     * Null when the nested element is absent, so callers must check before use.
     */
    public AnalyticAlarm getAnalyticAlarm() {
        return analyticAlarm;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(ANALYTIC_ALARM, analyticAlarm)
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AnalyticAlarmWrapper)) {
            return false;
        }

        AnalyticAlarmWrapper that = (AnalyticAlarmWrapper) other;

        return Objects.equal(this.analyticAlarm, that.analyticAlarm);
    }

    @Override
    public int hashCode() {
        // A null inner alarm hashes to 31 through Guava's one-element array form.
        return Objects.hashCode(analyticAlarm);
    }
}
