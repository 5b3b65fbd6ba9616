package com.rensavik.bhairava.bbta.listener.protocol;

/** Signatures for IoT transports: CoAP, AMQP, JSON inside HTTP, and Z-Wave controller-stick framing. */
final class IotSignatures {

  private IotSignatures() {}

  /**
   * CoAP by structure: version one, a known method or response class, known option numbers in increasing order that fill the
   * datagram exactly.
   */
  static final Signature COAP = new Signature() {
    @Override
    public Match test(final Capture c) {
      final byte[] d = c.data;
      // The top two bits must hold version 1 and message type 3 is refused. The low nibble is the
      // token length, and lengths over 8 are refused.
      if (d.length < 6 || (d[0] & 0xC0) != 0x40 || (d[0] & 0x30) == 0x30 || (d[0] & 0x0F) > 8)
        return Match.NONE;
      final int code = d[1] & 0xFF;
      final boolean request = code >= 1 && code <= 4;
      // The code byte is class times 32 plus detail, so 65 to 69 are 2.01 to 2.05, 95 is 2.31, 128
      // to 143 are 4.xx and 160 to 165 are 5.00 to 5.05.
      final boolean answer = (code >= 65 && code <= 69) || code == 95 || (code >= 128 && code <= 143)
          || (code >= 160 && code <= 165);
      if (!request && !answer)
        return Match.NONE;
      // Options begin after the four fixed header bytes and the token.
      int p = 4 + (d[0] & 0x0F);
      int number = 0;
      int paths = 0;
      boolean payload = false;
      while (p < d.length) {
        if ((d[p] & 0xFF) == 0xFF) {
          // A payload marker with nothing after it rejects the whole datagram.
          payload = p + 1 < d.length;
          if (!payload)
            return Match.NONE;
          break;
        }
        int delta = (d[p] & 0xF0) >> 4;
        int length = d[p] & 0x0F;
        p++;
        if (delta >= 14 || length >= 14)
          return Match.NONE; // 15 is reserved for the payload marker, 14 for long extensions that are not accepted
        if (delta == 13) {
          if (p >= d.length)
            return Match.NONE;
          // Nibble 13 takes one extension byte added to 13, so an extension byte of 0x20 gives a
          // delta of 45.
          delta = 13 + (d[p++] & 0xFF);
        }
        if (length == 13) {
          if (p >= d.length)
            return Match.NONE;
          length = 13 + (d[p++] & 0xFF);
        }
        // Option numbers are running sums of deltas, so they can only rise. Number 11 is the
        // Uri-Path option.
        number += delta;
        final boolean known = number == 1 || (number >= 3 && number <= 8) || number == 11 || number == 12 || number == 14
            || number == 15 || number == 17 || number == 20 || number == 23 || number == 27 || number == 28
            || number == 35 || number == 39 || number == 60;
        if (!known || p + length > d.length)
          return Match.NONE;
        if (number == 11) {
          if (length == 0 || !Bytes.text(d, p, length))
            return Match.NONE;
          paths++;
        }
        p += length;
      }
      if (request)
        // a request only counts when it carries a readable path
        return paths > 0
            ? Match.of(65, "CoAP request: known options in order that fill the datagram, with a text path")
            : Match.NONE;
      // An answer without a payload is not matched.
      return payload ? Match.of(Match.WEAK, "CoAP answer form") : Match.NONE;
    }
  };

  /**
   * The AMQP protocol header: the literal "AMQP", a protocol id, three version bytes. The datagram must be exactly these eight
   * bytes.
   */
  static final Signature AMQP = new Signature() {
    @Override
    public Match test(final Capture c) {
      final byte[] d = c.data;
      // The length must be exactly eight, so a header followed by any further bytes is not
      // matched.
      return d.length == 8 && d[0] == 'A' && d[1] == 'M' && d[2] == 'Q' && d[3] == 'P' && d[4] <= 3 && d[5] <= 1 && d[6] <= 9
          && d[7] <= 1 ? Match.of(Match.CERTAIN, "the eight-byte AMQP protocol header") : Match.NONE;
    }
  };

  /** A web POST or PUT whose head says JSON and whose checked JSON content follows it. */
  static final Signature HTTP_JSON = new Signature() {
    @Override
    public Match test(final Capture c) {
      return IotParsers.HttpJson.body(c.data, null) != null
          ? Match.of(70, "a web POST or PUT whose head says JSON and whose JSON content follows")
          : Match.NONE;
    }
  };

  /**
   * A controller-stick frame: the start byte, a length byte that fits, and a check byte that matches the bytes it covers.
   */
  static final Signature ZWAVE_SERIAL = new Signature() {
    @Override
    public Match test(final Capture c) {
      return IotParsers.ZwaveSerial.frame(c.data)
          ? Match.of(70, "Z-Wave controller stick frame: 01, a length that fits and a matching check byte")
          : Match.NONE;
    }
  };
}
