package com.rensavik.agent;

/**
 * The identity of a desktop agent - product, names and type - plus the
 * details set on it before it starts: version, hostname and heartbeat.
 *
 * <p>An agent is built {@link #forProduct(String) by name} or directly
 * with the constructor.
 */
public final class AgentProfile {

    /** The default keep-alive interval. */
    public static final long HEARTBEAT_MS = 60_000;

    /** The product name. */
    public final String product;
    /** What the agent reports itself as to the business. */
    public final String agentName;
    /** The type code registration carries. */
    public final String agentType;
    public final String mappedName;
    public final String displayName;

    public String version = "";
    public String hostname = "localhost";
    public boolean heartbeat = true;
    /**
     * Defaults to 60 000 ms, one minute between keep-alives.
     */
    public long heartbeatMs = HEARTBEAT_MS;

    public AgentProfile(String product, String agentName, String agentType,
                        String mappedName, String displayName) {
        this.product = product;
        this.agentName = agentName;
        this.agentType = agentType;
        this.mappedName = mappedName;
        this.displayName = displayName;
    }

    /**
     * The profile of a known desktop agent by product name, or null for
     * any other name.
     */
    public static AgentProfile forProduct(String product) {
        // The lookup ignores case and surrounding spaces, so " Billy " finds the billy profile. A
        // null name reads as "" and gives null.
        String p = product == null ? "" : product.trim().toLowerCase();
        return switch (p) {
            case "sense" -> new AgentProfile("sense", "Sense", "sense", "Sense", "Sense");
            case "billy" -> new AgentProfile("billy", "Billy Desktop Agent", "billy", "Billy", "Billy desktop");
            // This profile registers with type "tally", not with its product name.
            case "tallyplug" -> new AgentProfile("tallyplug", "TallyPlug Desktop Agent", "tally", "Master Company", "TallyPlug desktop");
            case "fusion" -> new AgentProfile("fusion", "Fusion Desktop Agent", "fusion", "Fusion", "Fusion desktop");
            case "controller" -> new AgentProfile("controller", "Bhairava Controller", "controller", "Bhairava Controller", "Bhairava Controller");
            default -> null; // not a known desktop agent
        };
    }
}
