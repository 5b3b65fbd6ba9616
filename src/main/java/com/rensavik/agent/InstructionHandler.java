package com.rensavik.agent;

/**
 * One command's handler.
 *
 * <p>Contract:
 * <ul>
 *   <li>{@link #commandName()} is the queue's {@code command_name}, and
 *   must be lowercase snake case.
 *   <li>{@link #apply} returns the outcome's detail text for the
 *   business, or throws {@link RetryLater} - the command is then put
 *   back on its queue and tried again after a pause.
 *   <li>Throwing {@link IllegalArgumentException} (a parameter that does
 *   not make sense) rejects without retry.
 *   <li>Any other runtime exception fails the command permanently.
 * </ul>
 */
public interface InstructionHandler {

    /** Thrown when a command cannot be applied yet but may be later. */
    public static final class RetryLater extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * why becomes the retry detail that is logged. Once the consumer gives up, it is also part
         * of the failure reason.
         */
        public RetryLater(String why) {
            super(why);
        }
    }

    /** The {@code command_name} this handler owns, lowercase snake case. */
    String commandName();

    /**
     * Apply the instruction; throw to retry later or fail permanently.
     *
     * @return a short business-readable outcome, e.g. "installed 2.7.3"
     */
    String apply(Instruction instruction) throws RetryLater;

    /**
     * Whether the command's parameter values are written to the agent's
     * own log. A handler whose parameters carry secrets must return
     * {@code false}; then only the parameter names are logged. The
     * command id and name are logged either way.
     */
    default boolean logsParams() {
        // Override with false whenever a parameter carries a secret, or its value ends up in the
        // agent log.
        return true;
    }
}
