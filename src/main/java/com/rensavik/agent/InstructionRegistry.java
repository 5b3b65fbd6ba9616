/*
 * Keeps one handler per command_name in a concurrent map, filled by register() and read by the
 * receiver through handler(), which gives null for a name nobody registered.
 */
package com.rensavik.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's table of command handlers, by {@code command_name}. The
 * {@link InstructionReceiver} looks each command's handler up here.
 */
public final class InstructionRegistry {

    private final Map<String, InstructionHandler> handlers = new ConcurrentHashMap<>();

    public InstructionRegistry register(InstructionHandler h) {
        // Command.parse only yields names matching NAME, so a handler under any other name could
        // never be reached.
        if (!Command.NAME.matcher(h.commandName()).matches()) {
            throw new IllegalArgumentException("not a usable command name: " + h.commandName());
        }
        // Registering a name again replaces the earlier handler.
        handlers.put(h.commandName(), h);
        return this;
    }

    public InstructionHandler handler(String commandName) {
        return handlers.get(commandName);
    }

    public List<String> names() {
        // A sorted copy, so callers never see the live key set.
        List<String> l = new ArrayList<>(handlers.keySet());
        Collections.sort(l);
        return l;
    }
}
