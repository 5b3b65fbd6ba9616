package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides what protocol a capture carries.
 *
 * <p>This class does not guess. It uses the signatures the protocols carry,
 * and where none decides it answers "unknown" rather than assign a label: a
 * wrong label is wrong data, while "unknown" is an acceptable answer.
 *
 * <p>A weak match is only taken once it has repeated on the same
 * conversation, and a conversation once identified carries its messages
 * that match nothing on their own.
 */
public final class ProtocolIdentifier {

    /** Repeats before a weak match is taken for the conversation as a whole. */
    static final int REPEATS = 3;

    private static final class Flow {
        Protocol protocol;
        long messages;
        /** What the conversation has not yet been confirmed to be. */
        Protocol pending;
        int pendingCount;
    }

    /** What each conversation has been identified as so far. */
    private final Map<String, Flow> flows = new LinkedHashMap<String, Flow>(256, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        @Override protected boolean removeEldestEntry(Map.Entry<String, Flow> e) {
            // Beyond FLOWS conversations, the least recently used one is forgotten along with its
            // identity and any partial repeat count.
            return size() > FLOWS;
        }
    };
    static final int FLOWS = 4096;

    /** Protocols whose weak matches are never confirmed by repetition. */
    static final Set<Protocol> NEEDS_ACCEPT =
            Collections.unmodifiableSet(
                    EnumSet.of(Protocol.COAP));

    /** The protocols whose signature matches this capture, best first. */
    public static List<Map.Entry<Protocol, Match>> candidates(Capture capture) {
        List<Map.Entry<Protocol, Match>> out = new ArrayList<>();
        for (Protocol p : Protocol.values()) {
            Match m = p.test(capture);
            if (m.matched()) out.add(new AbstractMap.SimpleImmutableEntry<>(p, m));
        }
        // Highest confidence first. List.sort is stable, so equal confidences keep the order of
        // Protocol.values().
        out.sort((a, b) -> Integer.compare(b.getValue().confidence, a.getValue().confidence));
        return out;
    }

    public Identification identify(Capture capture) {
        // A null or empty capture is unknown and leaves the conversation table untouched.
        if (capture == null || capture.data.length == 0) return Identification.unknown("no bytes");

        List<Map.Entry<Protocol, Match>> found = candidates(capture);
        String key = capture.flowKey();
        Flow flow = flows.get(key);

        Map.Entry<Protocol, Match> top = found.isEmpty() ? null : found.get(0);
        Map.Entry<Protocol, Match> second = found.size() > 1 ? found.get(1) : null;
        // Only the top two are compared; a tie further down does not matter.
        boolean tie = second != null && second.getValue().confidence == top.getValue().confidence;

        // A clear and accepted match on its own.
        if (top != null && top.getValue().accepted() && !tie) {
            // An accepted match overrides what the conversation was before. remember then restarts
            // its message count.
            remember(key, flow, top.getKey());
            return Identification.of(top.getKey(), top.getValue().confidence, top.getValue().reason);
        }

        // One of the matches is what this conversation already was. Identification
        // is for the conversation, not for one frame of it.
        if (flow != null && flow.protocol != null) {
            for (Map.Entry<Protocol, Match> e : found) {
                if (e.getKey() == flow.protocol) {
                    remember(key, flow, flow.protocol);
                    return Identification.of(flow.protocol,
                            Math.max(e.getValue().confidence, 60),
                            e.getValue().reason + "; same conversation as "
                                    + flow.messages + " earlier " + flow.protocol.displayName
                                    + " message(s)");
                }
            }
            // The conversation is known and this piece of it carries nothing that
            // identifies anything. Take what was known over silence.
            if (found.isEmpty()) {
                remember(key, flow, flow.protocol);
                return Identification.of(flow.protocol, 40,
                        "no signature matches this piece on its own; it continues a"
                                + " conversation identified as " + flow.protocol.displayName);
            }
        }

        // Something matched and nothing has identified the conversation. An
        // accepted match tied with another is not taken, and a weak match is
        // not taken until it has repeated on the same conversation.
        if (top != null && tie && top.getValue().accepted()) {
            return Identification.unknown("matches " + top.getKey().displayName + " and "
                    + second.getKey().displayName + " equally ("
                    + top.getValue().reason + " / " + second.getValue().reason + ")");
        }
        // Weak matches of 40 or more count toward confirmation. Below 40, or for NEEDS_ACCEPT
        // protocols, they are reported but never taken.
        if (top != null && top.getValue().confidence >= Match.WEAK && !tie
                && !NEEDS_ACCEPT.contains(top.getKey())) {
            if (flow == null) {
                flow = new Flow();
                flows.put(key, flow);
            }
            // A different candidate restarts the count at 1. Only REPEATS consecutive matches of
            // the same protocol confirm, e.g. the third in a row returns confidence 60.
            if (flow.pending == top.getKey()) flow.pendingCount++;
            else {
                flow.pending = top.getKey();
                flow.pendingCount = 1;
            }
            if (flow.pendingCount >= REPEATS) {
                remember(key, flow, top.getKey());
                return Identification.of(top.getKey(), 60,
                        top.getValue().reason + "; repeated on " + REPEATS
                                + " messages of the same conversation");
            }
            return Identification.unknown("only a weak match so far: "
                    + top.getKey().displayName + " (" + top.getValue().reason + ")");
        }

        if (top != null) {
            return Identification.unknown("only a weak match: "
                    + top.getKey().displayName + " (" + top.getValue().reason + ")");
        }

        // Nothing carried an identifying signature. What the frame holds is a
        // matter for the caller; the identifier never guesses.
        return Identification.unknown("no registered signature matches");
    }

    private void remember(String key, Flow flow, Protocol protocol) {
        Flow f = flow;
        if (f == null) {
            f = new Flow();
            flows.put(key, f);
        }
        if (f.protocol != protocol) {
            f.protocol = protocol;
            f.messages = 0;
        }
        f.messages++;
        // Once identified, any weak match waiting on repeats is discarded.
        f.pending = null;
        f.pendingCount = 0;
    }
}
