package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** One alarm as BBTA sees it. A pure data holder with no framework dependency,
 * so the transmission worker and the store can share it. */
public final class Alarm {

    /** Type of the point the alarm is about. */
    public String pointType = "";
    /** Device address "ip:port"; emptied once the alarm is assigned to a controller. */
    public String source = "";
    /** Controller number. */
    public Integer controller;
    /** Point instance. */
    public Integer pointInstance;
    /** Point name. */
    public String entity = "";
    /** System group. */
    public String system = "";
    /** Floor group. */
    public String floor = "";
    /** The new state as the controller tagged it. */
    public String toState = "";
    /** The previous state. */
    public String fromState = "";
    /** Severity. */
    public String priority = "";
    /** The controller's message, verbatim. */
    public String message = "";
    /** Transition time, epoch ms. */
    public long occurredAt;
    /** Listener run and sequence within it: together they identify the alarm. */
    public long listenerRun;
    public long seq;
    /** Listener defaults rendered into the body. */
    public ObjectNode contents;
    /** Process and event properties prepared at ingestion. */
    public ObjectNode properties;

    /** True when the point returned to normal (the new state, trimmed,
     * compared with "normal" ignoring case). */
    public boolean cleared() {
        // The field starts as an empty string, which counts as not cleared. Surrounding spaces
        // still match, so " Normal " is cleared.
        return "normal".equalsIgnoreCase(toState.trim());
    }

    /** The variant this alarm publishes as: AlarmClear when cleared,
     * Alarm otherwise. */
    public String variant() {
        // Only these two values come out: a blank or unrecognised state publishes as Alarm.
        return cleared() ? "AlarmClear" : "Alarm";
    }
}
