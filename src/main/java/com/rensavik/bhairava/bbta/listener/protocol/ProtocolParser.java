package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.List;

/**
 * Reads one protocol out of one capture.
 *
 * <p>A parser may return several records from one message, or none.
 */
public interface ProtocolParser {

    /**
     * The protocol this parser reads. The handler still relabels each record with the protocol
     * that was identified.
     */
    Protocol protocol();

    /** The parser's version. */
    String version();

    /**
     * @throws RuntimeException for a message the parser cannot read. The handler
     *         turns that into one {@code UNREADABLE} record: a parser that
     *         cannot read one message must not stop the next being read.
     */
    List<CommonRecord> parse(Capture capture, ParseContext context);
}
