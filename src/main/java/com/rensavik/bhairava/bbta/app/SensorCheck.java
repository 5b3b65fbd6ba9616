package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the operator gets told at the sensor.
 *
 * <p>Nothing here is computed. The reading, the flags the controller sets on it
 * and the value labels configured for it pass through as they arrived; this
 * class only turns those into plain words and decides where to send the
 * operator next.
 *
 * <p>A sensor is only accused once its controller has been seen to answer,
 * because a dead controller makes every sensor hanging off it read "no answer".
 * That is why {@link #next} looks at the controller before it mentions the
 * sensor.
 */
public final class SensorCheck {

    private SensorCheck() {}

    /** The controller answered and the reading is usable. */
    public static final String WORKING = "working";

    /** The controller answered, but it or the loop reports a fault on the point. */
    public static final String FAULT = "fault";

    /** The point is switched out of service. */
    public static final String OUT_OF_SERVICE = "out_of_service";

    /** The controller answered but gave no value for the point. */
    public static final String UNREADABLE = "unreadable";

    /** The controller did not answer, so the point could not be read at all. */
    public static final String NO_ANSWER = "no_answer";

    /** The controller answered a trivial query. */
    public static final String ANSWERING = "answering";

    /** The controller did not answer the query at all. */
    public static final String NOT_ANSWERING = "not_answering";

    /**
     * How old a saved controller result may be and still count for this
     * sensor: fifteen minutes.
     */
    static final long FRESH_MILLIS = 15 * 60 * 1000L;

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The reading in plain words.
     *
     * <p>A code with a matching value label is shown as that label. Otherwise
     * "active" and "inactive" become "On" and "Off", anything else is shown as
     * it arrived, and a number gets the unit behind it.
     */
    public static String valueText(String value, String pointType, String unit, String stateTexts) {
        String v = value == null ? "" : value;
        try {
            JsonNode texts = stateTexts == null || stateTexts.isEmpty() ? null : JSON.readTree(stateTexts);
            if (texts != null && texts.isArray() && texts.size() > 0) {
                // Binary points index the labels directly ("inactive" is 0, "active" is 1). Other
                // points count their codes from 1, so a multistate "3" picks label index 2. A
                // value that is not a whole number throws here and ends up as plain text below.
                int code = (pointType != null && pointType.startsWith("binary-"))
                        ? ("active".equals(v) ? 1 : ("inactive".equals(v) ? 0 : Integer.parseInt(v.trim())))
                        : Integer.parseInt(v.trim()) - 1;
                // The label is used only if the code has a non-empty label. A multistate 0, a code
                // past the list or a blank label falls through to the plain text.
                if (code >= 0 && code < texts.size() && !texts.get(code).asText("").isEmpty()) {
                    return texts.get(code).asText();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Labels that are not JSON, and a code that is not a whole number, land here. The
            // reading is then shown as it came back.
            v = value == null ? "" : value; // codes were never readable: show what came back
        }
        // Value labels take priority over this. A binary point with labels never gets here as "On"
        // or "Off".
        String shown = "active".equals(v) ? "On" : ("inactive".equals(v) ? "Off" : v);
        // The unit follows only a plain decimal: "21.5" with unit "°C" gives "21.5 °C". "On" or
        // "+5" get no unit.
        boolean numeric = !v.isEmpty() && v.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
        return shown + ((unit == null || unit.isEmpty() || !numeric) ? "" : " " + unit);
    }

    /**
     * Where the controller is, written out the way the field agent needs it.
     *
     * <p>Both pieces are the operator's own words.
     */
    public static String directions(String place, String controllerName) {
        String name = controllerName == null ? "" : controllerName.trim();
        if (place == null || place.isEmpty()) {
            return "You have not told us where this controller is yet.";
        }
        return "Go to: " + place + (name.isEmpty() ? "" : " — " + name);
    }

    /**
     * What to do for the sensor now on screen, given what is known so far.
     *
     * <p>{@code controllerAt} is when {@code controllerStatus} was drawn. A
     * controller result older than {@link #FRESH_MILLIS} does not count.
     *
     * @param controllerAt the millisecond epoch of {@code controllerStatus}, or 0
     *
     * <p>An empty result means there is nothing to do: the sensor is working or
     * has not been tested.
     */
    public static String next(String sensorStatus, String controllerStatus,
                              long controllerAt, long now, String directions) {
        // A null or empty status means the sensor was never tested, so there is nothing to advise.
        if (WORKING.equals(sensorStatus) || sensorStatus == null || sensorStatus.isEmpty()) {
            return "";
        }

        // A controllerAt of 0 means the controller was never tested. A result exactly fifteen
        // minutes old still counts.
        boolean recent = controllerAt > 0 && (now - controllerAt) <= FRESH_MILLIS;
        // Trailing dots are trimmed so the full stop added below is not doubled. "Go to: Plant
        // room." becomes " Go to: Plant room."
        String turn = directions == null ? "" : directions.trim().replaceAll("[.]+$", "");
        String where = turn.isEmpty() ? "" : (" " + turn + ".");

        // The controller was recently seen not answering, or the sensor got no
        // answer while its controller is not known to answer: send the operator
        // to the controller.
        if ((NOT_ANSWERING.equals(controllerStatus) && recent)
                || (NO_ANSWER.equals(sensorStatus)
                && (!ANSWERING.equals(controllerStatus) || !recent))) {
            // The controller is checked first. A sensor with no answer is never blamed while its
            // controller is not known to answer.
            return "The controller is not answering." + where + " Check it has power and is"
                    + " connected to the network.";
        }

        // The controller recently answered, so the sensor itself is at fault.
        if (ANSWERING.equals(controllerStatus) && recent) {
            return "The controller is fine. Go and look at the sensor itself." + where;
        }

        // Nothing recent is known about the controller.
        return "Test its controller first.";
    }

    /**
     * What an answer to the trivial query means: a controller either answers
     * or it does not.
     */
    public static String controllerStatus(JsonNode answer) {
        // A missing or non-boolean "answered" counts as not answering.
        return answer.path("answered").asBoolean(false) ? ANSWERING : NOT_ANSWERING;
    }

    /**
     * The verdict for a field test, read from the answer and from nothing else.
     * A controller that did not reply settles it first; then out of service,
     * then a fault, then a missing reading, and only then is the sensor working.
     *
     * <p>An in-alarm sensor still reports the value it found; the alarm is noted
     * beside the reading.
     */
    public static Map<String, Object> verdict(JsonNode r, String pointType, String unit, String stateTexts) {
        Map<String, Object> out = new LinkedHashMap<>();
        // No reply outranks every other flag, so nothing else in the answer is read.
        if (!r.path("answered").asBoolean(false)) {
            out.put("status", NO_ANSWER);
            out.put("text", "No answer — the controller did not reply");
            return out;
        }
        JsonNode value = r.path("value");
        // There is no reading when the value is absent or null, when its inner value is null, or
        // when its text is "nan" in any case.
        boolean noReading = value.isMissingNode() || value.isNull() || value.path("value").isNull()
                || value.path("text").asText("").toLowerCase().equals("nan");
        JsonNode flags = r.path("status_flags");
        String reliability = r.path("reliability").asText("");
        // Out of service may be set on the point itself or in its status flags; either one is
        // enough.
        boolean deliberate = r.path("out_of_service").asBoolean(false) || flags.path("out_of_service").asBoolean(false);
        // An empty reliability is not a fault. Any reliability except "no-fault-detected" is a
        // fault, even without the fault flag.
        boolean fault = flags.path("fault").asBoolean(false)
                || (!reliability.isEmpty() && !"no-fault-detected".equals(reliability));
        // The reading is worked out before the verdict, so the out-of-service and fault texts can
        // show it too.
        String reading = noReading ? "" : valueText(value.path("text").asText(""), pointType, unit, stateTexts);
        if (deliberate) {
            out.put("status", OUT_OF_SERVICE);
            out.put("text", "Switched out of service — the controller is not using this sensor"
                    + (reading.isEmpty() ? "" : " (it last showed " + reading + ")"));
        } else if (fault) {
            out.put("status", FAULT);
            out.put("text", "Answered, but reports a fault — " + reliabilityWords(reliability)
                    + (reading.isEmpty() ? "" : " (reads " + reading + ")"));
        } else if (noReading) {
            String why = r.path("refusal").asText("");
            out.put("status", UNREADABLE);
            out.put("text", "Answered, but gave no reading" + (why.isEmpty() ? "" : " — " + why));
        } else {
            out.put("status", WORKING);
            out.put("text", "Working — reads " + reading
                    + (flags.path("in_alarm").asBoolean(false) ? " (it is in alarm)" : ""));
        }
        return out;
    }

    private static String reliabilityWords(String reliability) {
        return switch (reliability) {
            case "over-range" -> "the reading is above what it can measure";
            case "under-range" -> "the reading is below what it can measure";
            case "open-loop" -> "its wiring looks broken";
            case "shorted-loop" -> "its wiring looks shorted";
            case "no-sensor" -> "no sensor is connected";
            case "no-output" -> "it gives no output";
            case "unreliable-other" -> "its reading cannot be trusted";
            case "communication-failure" -> "the controller lost contact with it";
            case "process-error" -> "the controller found a problem with it";
            case "configuration-error" -> "it is set up wrongly in the controller";
            // A reliability not listed here still reads as a fault, in general words.
            default -> "the controller reports a fault";
        };
    }
}
