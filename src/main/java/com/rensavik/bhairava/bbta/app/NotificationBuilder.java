package com.rensavik.bhairava.bbta.app;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the outgoing notification.
 *
 * <p>It refuses unless the building details have been filled in and, for an
 * alarm, the alarm's controller, sensor, master entity and time are known.
 */
public final class NotificationBuilder {

    /** Why a record cannot be built yet. */
    public static final class NotReady extends Exception {
        private static final long serialVersionUID = 1L;

        public NotReady(String what) {
            super(what);
        }
    }

    // Extra tenant metadata keys for a non-alarm message; none are added.
    public static final List<String> SYSTEM_TENANT_META = java.util.Collections.emptyList();

    private NotificationBuilder() {
    }

    /** The outgoing body for an alarm.
     *  @throws NotReady naming what is missing */
    public static String build(Building b, MasterStore master, Db db, Alarm a) throws NotReady {
        // Checks run in order and the first missing detail is the one named.
        if (b == null || !b.complete())
            throw new NotReady("building details are not filled in");
        if (a.controller == null || a.pointInstance == null || a.pointType.isEmpty())
            throw new NotReady("the controller or sensor of this alarm is not known");
        if (a.entity == null || a.entity.trim().isEmpty())
            throw new NotReady("not in master");
        // A time of zero or below counts as unknown.
        if (a.occurredAt <= 0)
            throw new NotReady("the alarm has no time");
        return Outgoing.alarm(b, master, db, a);
    }

    public static String buildForTenant(Building b, String kind, String severity, String message, String path,
            List<String> mappings, long occurredAt) throws NotReady {
        // No operator context or related entities.
        return buildForTenant(b, kind, severity, message, path, mappings, occurredAt, null, null);
    }

    /** With operator metadata as key→value context and related entities. */
    public static String buildForTenant(Building b, String kind, String severity, String message, String path,
            List<String> mappings, long occurredAt, Map<String, String> context,
            List<Outgoing.ContextEntity> entities) throws NotReady {
        // No coordinates.
        return buildForTenant(b, kind, severity, message, path, mappings, occurredAt, context, entities, null, null);
    }

    /** With an optional {@code latitude}/{@code longitude}. An SOS is always
     *  severe; an unknown severity becomes info. */
    public static String buildForTenant(Building b, String kind, String severity, String message, String path,
            List<String> mappings, long occurredAt, Map<String, String> context,
            List<Outgoing.ContextEntity> entities, Double latitude, Double longitude) throws NotReady {
        // The building is checked before the kind or severity is looked at.
        if (b == null || !b.complete())
            throw new NotReady("building details are not filled in");
        boolean sos = "SOS".equals(kind);
        // An SOS incident drops the "SOS - " prefix, so "SOS - Fire in lobby" gives "Fire in
        // lobby"; other kinds send no incident.
        String incident = sos
                ? (message.startsWith("SOS - ") ? message.substring(6) : message)
                : "";
        // "Floor 1 › Room 2" becomes "Floor 1 / Room 2".
        String p = path == null ? "" : path.trim().replace(" \u203a ", " / ");
        // Matching ignores case and spaces, so " Danger" is danger; null or anything unlisted,
        // "critical" included, falls to info.
        String s = severity == null ? "" : severity.trim().toLowerCase(Locale.ROOT);
        if (!s.equals("warning") && !s.equals("danger") && !s.equals("severe"))
            s = "info";
        // An SOS overrides whatever severity was passed.
        return Outgoing.message(b, message, sos ? "severe" : s, incident, p, mappings, occurredAt, context,
                entities, latitude, longitude);
    }
}
