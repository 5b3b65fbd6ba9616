package com.rensavik.bhairava.bbta.listener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Sends UDP datagrams for the listener.
 */
public interface DatagramPort {
  /**
   * Sends one datagram with the payload to the destination. An I/O failure surfaces as
   * IOException.
   */
  int send(Integer port, InetSocketAddress destination, byte[] payload) throws IOException;

  /** Whether datagrams stay on the loopback interface only. */
  boolean loopbackOnly();

  /** The broadcast addresses a datagram can be sent to. */
  List<String> broadcastAddresses();
}
