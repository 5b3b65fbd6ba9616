package com.rensavik.bhairava.bbta.app.command;

import com.rensavik.agent.InstructionHandler;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The input of the protocol registry; the registry handler works against
 * this contract.
 */
public interface RegistrySink {

        /** Replaces the registry with the given version and content. */
        void replaceRegistry(String version, JsonNode registry) throws InstructionHandler.RetryLater;
}
