/*
 * Builds a Modbus TCP Read Device Identification request, checks the answer and unpacks its
 * objects through ModbusParser, then wraps them in a Modbus TCP record for the answering host and
 * unit.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.Map;

public final class ModbusIdentification {
    private ModbusIdentification() {}

    public static byte[] request(int transaction, int unit, int code) {
        // The header holds the transaction big-endian, protocol 0 and length 5, which counts the
        // unit plus four PDU bytes.
        return new byte[] {
                (byte) (transaction >> 8), (byte) transaction, 0, 0, 0, 5,
                (byte) unit, 0x2B, 0x0E, (byte) code, 0x00
        };
    }

    public static Map<Integer, String> objects(byte[] frame) {
        // Function and MEI type sit right after the seven-byte header; any other answer yields
        // null.
        if (frame == null || frame.length < 14
                || (frame[7] & 0xFF) != 0x2B || (frame[8] & 0xFF) != 0x0E) return null;
        return ModbusParser.deviceIdObjects(frame, 8, frame.length - 8);
    }

    public static CommonRecord record(String host, int port, int unit,
            Map<Integer, String> objects, long heardAt) {
        CommonRecord r = ModbusParser.identification(objects);
        r.protocol = Protocol.MODBUS_TCP.code;
        r.protocolName = Protocol.MODBUS_TCP.displayName;
        r.identifiedBy = "Sense asked the device (Read Device Identification)";
        r.device = host + " unit " + unit;
        r.address = host + ":" + port;
        r.heardAt = heardAt;
        r.detail("function", ModbusParser.functionName(0x2B));
        return r;
    }
}
