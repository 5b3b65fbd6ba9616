/*
 * Passes each publish to the wrapped publisher and logs only changes in the outcome: a warning on
 * the first failure after a success and an info line on the first success after a failure. The
 * failure is rethrown after it is recorded, so callers still see every exception.
 */
package com.rensavik.bhairava.bbta.app.command;

import com.rensavik.agent.AgentLog;
import com.rensavik.bhairava.bbta.app.AlarmPublisher;

/**
 * Decorator that logs changes of the send status: one warning when sending
 * starts failing, one info line when it works again.
 */
public final class SendProblemReporter implements AlarmPublisher {

    private final AlarmPublisher inner;
    private final AgentLog log;
    /**
     * Starts false, so a first successful publish logs nothing; only report reads or writes it,
     * and always under the object's lock.
     */
    private boolean failing;

    public SendProblemReporter(AlarmPublisher inner, AgentLog log) {
        this.inner = inner;
        this.log = log;
    }

    public void publish(String uid, String licenceKey, byte[] body, String contentEncoding)
            throws Exception {
        try {
            inner.publish(uid, licenceKey, body, contentEncoding);
        } catch (Exception e) {
            report(true, e);
            throw e;
        }
        report(false, null);
    }

    /**
     * Example: fail, fail, ok logs one warning, then one info line; repeated outcomes log nothing.
     */
    private synchronized void report(boolean nowFailing, Exception e) {
        if (nowFailing && !failing) {
            String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            log.warn("send_problem", "Sending alarm bundles is failing (" + why
                + "); they wait on this computer and are sent later");
        } else if (!nowFailing && failing) {
            log.info("send_restored", "Sending alarm bundles works again");
        }
        failing = nowFailing;
    }

    public void close() { inner.close(); }
}
