// STAND-IN for the maker's relay client library (not served by any registry); see the class comment below.
package com.rensavik.relay.client;

/**
 * Stand-in for the relay client library's listener (the maker's library is
 * not served by any registry): what the relay link tells the product about
 * itself. Called on the link's own thread.
 */
public interface Listener {

    /** The relay accepted the sign-in; the link is up. */
    void onWelcome(InterchangeClient.Welcome welcome);

    /** The link went down or could not be made; the client tries again after a pause. */
    void onDisconnected(boolean wasWelcomed, String reason);

    /** The relay refused the sign-in. A reason naming "replaced" means another link took over. */
    void onDenied(String reason);

    /** The relay revoked the licence; the link stays down until started again. */
    void onRevoked(String reason);

    /** The relay reported an error about a request of ours. */
    void onRelayError(String code, String detail, String req);

    /** A phone of this organisation came online or left. */
    void onClientPeer(String clientId, String name, boolean online);
}
