package com.rensavik.agent;

import java.util.Collections;
import java.util.Map;

/**
 * What a handler is given: the parsed instruction, with read-only
 * params. The receiver has already checked that this agent is the one
 * addressed.
 */
public final class Instruction {

    public final long oid;
    public final long aid;
    public final String name;
    public final Map<String, String> params;

    Instruction(Command c) {
        this.oid = c.oid;
        this.aid = c.aid;
        this.name = c.name;
        // A read-only view of the command's map, so handlers cannot change the params.
        this.params = Collections.unmodifiableMap(c.params);
    }
}
