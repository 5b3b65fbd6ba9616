/*
 * A mutable record for one master-list point: public fields default to empty strings so
 * comparisons need no null checks, and the point is identified by a composite key string.
 */
package com.rensavik.bhairava.bbta.app;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One point of the master list, identified by controller + type of sensor +
 * sensor number.
 */
public final class MasterEntry {

    public long id;
    public int controller;
    public String pointType = "";
    public int pointInstance;
    public String name = "";
    public String system = "";
    public String floor = "";
    public String path = "";
    public String address = "";
    public String namedBy = "";
    public String unit = "";
    public String stateTexts = "";
    public boolean heard;

    public String key() {
        return MasterEntry.key(controller, pointType, pointInstance);
    }

    /**
     * Joins the three identifying parts with "|", so controller 12, type "x", instance 3 gives
     * "12|x|3".
     */
    public static String key(int controller, String pointType, int pointInstance) {
        return controller + "|" + pointType + "|" + pointInstance;
    }

    /**
     * Insertion-ordered, with pointInstance under "point_number"; namedBy, unit, stateTexts and
     * heard are left out.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("controller", controller);
        m.put("point_type", pointType);
        m.put("point_number", pointInstance);
        m.put("name", name);
        m.put("system", system);
        m.put("floor", floor);
        m.put("path", path);
        m.put("address", address);
        return m;
    }
}
