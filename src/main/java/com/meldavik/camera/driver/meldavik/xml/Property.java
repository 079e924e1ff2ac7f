/*
 * JAXB holder for a property element that may carry a diagnostic, a single alarm state, an
 * alarmStates block or a wrapped analytic alarm; each getter wraps its field in Optional, empty
 * when the element was absent.
 */
package com.meldavik.camera.driver.meldavik.xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;

public class Property {
    private static final String PD_DIAGNOSTIC = "pdDiagnostic";
    private static final String ALARM_STATE = "alarmState";
    private static final String ALARM_STATES = "alarmStates";
    private static final String ANALYTIC_ALARM = "analyticAlarm";

    @XmlElement(name = PD_DIAGNOSTIC)
    private PdDiagnostic diagnostic;

    /**
     * Integer rather than int, so a missing element stays null and becomes an empty Optional
     * instead of reading as 0.
     */
    @XmlElement(name = ALARM_STATE)
    private Integer alarmState;

    @XmlElement(name = ALARM_STATES)
    private AlarmStates alarmStates;

    @XmlElement(name = ANALYTIC_ALARM)
    private AnalyticAlarmWrapper analyticAlarmWrapper;

    public Optional<PdDiagnostic> getDiagnostic() {
        return Optional.ofNullable(diagnostic);
    }

    public Optional<Integer> getAlarmState() {
        return Optional.ofNullable(alarmState);
    }

    public Optional<AlarmStates> getAlarmStates() {
        return Optional.ofNullable(alarmStates);
    }

    public Optional<AnalyticAlarmWrapper> getAnalyticAlarmWrapper() {
        return Optional.ofNullable(analyticAlarmWrapper);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(PD_DIAGNOSTIC, diagnostic)
                .add(ALARM_STATE, alarmState)
                .add(ANALYTIC_ALARM, analyticAlarmWrapper)
                .toString();
    }

    /**
     * Compares diagnostic, alarmState and the analytic alarm wrapper null-safely.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Property)) {
            return false;
        }

        Property that = (Property) other;

        return Objects.equal(this.diagnostic, that.diagnostic)
                && Objects.equal(this.alarmState, that.alarmState)
                && Objects.equal(this.analyticAlarmWrapper,
                that.analyticAlarmWrapper);
    }

    @Override
    public int hashCode() {
        // Uses Guava's varargs form, which combines the three values like Arrays.hashCode, so
        // field order affects the result, unlike the summed hashes in the other holders.
        return Objects.hashCode(diagnostic, alarmState, analyticAlarmWrapper);
    }
}
