package com.rensavik.bhairava.bbta.listener;

import com.rensavik.bhairava.bbta.listener.protocol.Bytes;
import com.rensavik.bhairava.bbta.listener.protocol.Capture;
import com.rensavik.bhairava.bbta.listener.protocol.CommonRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Captured frames of each protocol family through the pipeline, to the records they give. */
class ProtocolPipelineTest {

    private static final String A = "192.168.1.5";
    private static final String B = "192.168.1.9";

    private static Capture udp(String hex, int sport, int dport) {
        return Capture.udp(Bytes.unhex(hex), A, sport, B, dport, 1000);
    }

    private static Capture udpText(String text, int sport, int dport) {
        return Capture.udp(text.getBytes(StandardCharsets.ISO_8859_1), A, sport, B, dport, 1000);
    }

    private static Capture tcp(String hex, int sport, int dport) {
        return Capture.tcp(Bytes.unhex(hex), A, sport, B, dport, 1000);
    }

    /** The answer, from the other end of the same connection. */
    private static Capture tcpBack(String hex, int sport, int dport) {
        return Capture.tcp(Bytes.unhex(hex), B, sport, A, dport, 1000);
    }

    private static Capture tcpText(String text, int sport, int dport) {
        return Capture.tcp(text.getBytes(StandardCharsets.ISO_8859_1), A, sport, B, dport, 1000);
    }

    private static Capture serial(String hex) {
        return Capture.serial(Bytes.unhex(hex), "/dev/ttyS0", 1000);
    }

    private static Capture serialText(String text) {
        return Capture.serial(text.getBytes(StandardCharsets.ISO_8859_1), "/dev/ttyS0", 1000);
    }

    /** Offer the captures in turn to one pipeline; the records of the last. */
    private static List<CommonRecord> offer(Capture... captures) {
        ProtocolPipeline pipeline = new ProtocolPipeline(null);
        List<CommonRecord> last = null;
        for (Capture c : captures) last = pipeline.offer(c, new boolean[1]);
        return last;
    }

    /** The record of {@code point} in {@code protocol}, failing when there is none. */
    private static CommonRecord point(List<CommonRecord> records, String protocol, String point) {
        for (CommonRecord r : records) {
            if (r.protocol.equals(protocol) && r.point.equals(point)) return r;
        }
        fail("no " + protocol + " record of " + point + " in " + records.size() + " record(s): "
                + (records.isEmpty() ? "" : records.get(0).protocol + " " + records.get(0).point + " " + records.get(0).message));
        return null;
    }

    /** The reading of {@code point} has this number. */
    private static void reads(List<CommonRecord> records, String protocol, String point, double value) {
        CommonRecord r = point(records, protocol, point);
        assertEquals(CommonRecord.Kind.READING, r.kind, protocol + " " + point);
        assertEquals(value, r.value.number, 1e-6, protocol + " " + point);
    }

    private static void kind(List<CommonRecord> records, String protocol, CommonRecord.Kind kind) {
        assertFalse(records.isEmpty(), protocol);
        assertEquals(protocol, records.get(0).protocol);
        assertEquals(kind, records.get(0).kind, protocol);
    }

    @Test
    void buildingBuses() {
        // BACnet/IP I-Am of device 1234, and the same I-Am in a BACnet MS/TP data frame.
        List<CommonRecord> iAm = offer(udp("810B00180120FFFF00FF1000C4020004D22205C49103210F", 47808, 47808));
        kind(iAm, "bacnet-ip", CommonRecord.Kind.PRESENCE);
        assertEquals("device 1234", iAm.get(0).device);
        kind(offer(serial("55FF06FF030010BE01001000C4020004D22205C49103210FAF98")), "bacnet-mstp",
                CommonRecord.Kind.PRESENCE);
        // KNX group write 1/1/1 = on.
        reads(offer(udp("0610053000112900BCD011010901010081", 3671, 3671)), "knxnet-ip", "group address 1/1/1", 1);
        // EnOcean rocker switch telegram.
        reads(offer(serial("55000707017AF650002989B33001FFFFFFFF3000EB")), "enocean", "Switch state", 80);
        // M-Bus long frame: a meter's volume of 1000 litres.
        reads(offer(serial("68151568080172785634122D2C0107010000000413E8030000F316")), "mbus", "Volume", 1);
        // DALI: weak alone, so three frames on the line; then a query and its one-byte answer.
        Capture level = serial("06FE");
        reads(offer(level, level, level), "dali", "arc power", 100);
        Capture query = serial("0790");
        reads(offer(query, query, query, serial("04")), "dali", "status", 4);
        // A query that gets no answer ("no"): the answer to the compare after it is not its answer.
        assertTrue(offer(query, query, query, serial("A900"), serial("FF")).isEmpty());
        // N2: read analog input 2 of device 1, and its answer 21.5.
        List<CommonRecord> n2 = offer(serialText(">0111020287\r"), serialText("A0041AC000009\r"));
        reads(n2, "jci-n2", "analog input 2 attribute 2", 21.5);
        assertEquals("N2 1", n2.get(0).device);
        // An internal byte keeps its whole value, 42, not just its low bit.
        reads(offer(serialText(">011703018D\r"), serialText("A002AD3\r")), "jci-n2", "internal byte 3 attribute 1", 42);
        // LonWorks over IP: network variable 18 of node 1/5 updated to 230.
        List<CommonRecord> lon = offer(udp("001F01010000000000000000000000000000000000390185028605801200E6", 1628, 1628));
        reads(lon, "lon", "network variable 18", 230);
        assertEquals("1/5", lon.get(0).device);
        // Niagara Fox hello: the station names itself.
        List<CommonRecord> fox = offer(tcpText("fox a 0 -1 fox hello\n{\nfox.version=s:1.0\n"
                + "station.name=s:Building1\napp.name=s:Station\n};;\n", 50000, 1911));
        kind(fox, "niagara-fox", CommonRecord.Kind.PRESENCE);
        assertEquals("Building1", fox.get(0).device);
    }

    @Test
    void industrialAndIot() {
        // Modbus TCP: the request names the registers its answer reads.
        reads(offer(tcp("000100000006010300000002", 50000, 502), tcpBack("00010000000701030400EA0014", 502, 50000)),
                "modbus-tcp", "holding register 1", 20);
        reads(offer(serial("010300000002C40B"), serial("01030400EA0014DBC8")), "modbus-rtu", "holding register 0", 234);
        reads(offer(udp("800002000100000A00050101820064000002", 9600, 9600),
                Capture.udp(Bytes.unhex("C00002000A000001000501010000002A002B"), B, 9600, A, 9600, 1000)),
                "fins", "DM101", 43);
        kind(offer(tcp("48454C463A00000000000000000001000000010000000000000000001A0000006F70632E7463703A2F2F"
                + "3139322E3136382E312E393A34383430", 50000, 4840)), "opcua", CommonRecord.Kind.REQUEST);
        reads(offer(tcpText("2024-01-01T12:00:00.000Z|Xpos|12.5\n", 7878, 50000)), "mtconnect", "Xpos", 12.5);
        reads(offer(tcp("6812000000000D01030001006400000000AC4100", 2404, 50000)), "iec104", "information object 100", 21.5);
        reads(offer(tcp("3012000C73656E736F72732F74656D7032312E35", 50001, 1883)), "mqtt", "sensors/temp", 21.5);
        reads(offer(tcp("303E001E73704276312E302F706C616E742F44444154412F65646765312F64657631080112180A0B"
                + "54656D7065726174757265200A6900000000008035401800", 50001, 1883)), "sparkplug-b", "Temperature", 21.5);
        reads(offer(udp("302802010004067075626C6963A21B0201010201000201003010300E06082B0601020101030043021234",
                161, 50000)), "snmp", "OID 1.3.6.1.2.1.1.3.0", 0x1234);
        String json = "{\"temperature\":21.5,\"humidity\":40}";
        reads(offer(tcpText("POST /data HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: "
                + json.length() + "\r\n\r\n" + json, 50000, 8080)), "http-json", "humidity", 40);
        reads(offer(udp("4172742D4E6574000050000E01000000000300FF80", 6454, 6454)), "artnet", "channel 2", 255);
    }

    @Test
    void meteringTextAndHealth() {
        reads(offer(serialText("1.8.0(001234.5*kWh)\r\n2.8.0(000012.3*kWh)\r\n")), "iec62056-21", "1.8.0", 1234.5);
        kind(offer(udpText("<34>Oct 11 22:14:15 mymachine su: 'su root' failed on /dev/pts/8", 514, 514)),
                "syslog", CommonRecord.Kind.EVENT);
        reads(offer(serialText("ST,GS,+  12.345 kg\r\n")), "serial-weigh", "gross weight", 12.345);
        reads(offer(tcpText("MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240101120000||ORU^R01|123|P|2.5\rPID|1||555||DOE^JOHN\r"
                + "OBX|1|NM|GLU^Glucose||5.4|mmol/L|||||F\r", 50000, 2575)), "hl7", "Glucose", 5.4);
    }

    @Test
    void vehiclesMarineAndAir() {
        reads(offer(Capture.can(Bytes.unhex("FFFFFF6813FFFFFF"), "can0", 0x0CF00400, true, 1000)),
                "j1939", "Engine speed", 621);
        reads(offer(Capture.can(Bytes.unhex("0083727774F503FF"), "can0", 0x0DFD0623, true, 1000)),
                "nmea2000", "Air pressure", 101300);
        reads(offer(Capture.can(Bytes.unhex("04410C1AF8000000"), "can0", 0x7E8, false, 1000)),
                "obd2", "Engine speed", 1726);
        String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
        reads(offer(serialText(gga)), "nmea0183", "GGA altitude", 545.4);
        // A garbled line without a comma does not cost the sentence beside it.
        reads(offer(serialText(gga), serialText(gga + "NO COMMA HERE\r\n")), "nmea0183", "GGA altitude", 545.4);
        List<CommonRecord> adsb = offer(tcpText("*8D4840D6202CC371C32CE0576098;\n", 30002, 30002));
        assertEquals("KLM1023", point(adsb, "adsb", "Call sign").value.text);
        kind(offer(udp("FE09000101000000000002035104037DDD", 14550, 14550)), "mavlink", CommonRecord.Kind.PRESENCE);
        kind(offer(tcp("78780D01012345678901234500018CDD0D0A", 40000, 5023)), "gt06", CommonRecord.Kind.PRESENCE);
        kind(offer(tcpText("#L#123456789012345;NA\r\n", 40000, 20332)), "wialon", CommonRecord.Kind.PRESENCE);
        // A J1939 frame carried as an SLCAN line in a datagram is read as its own protocol.
        List<CommonRecord> carried = offer(udpText("T0CF004008FFFFFF6813FFFFFF\r", 7000, 7000));
        reads(carried, "j1939", "Engine speed", 621);
        assertTrue(carried.get(0).details.get("carried by").contains(A));
    }

    @Test
    void bluetooth() {
        reads(offer(Capture.ble(Bytes.unhex("0201060716D2FC4002CA09"), "AA:BB:CC:DD:EE:01", 1000)),
                "bthome", "temperature", 25.06);
        reads(offer(Capture.ble(Bytes.unhex("02010604160F185A"), "AA:BB:CC:DD:EE:02", 1000)), "ble-adv", "Battery", 90);
        reads(offer(Capture.gatt(new byte[] {0x5A}, "AA:BB:CC:DD:EE:03", "0000180f-0000-1000-8000-00805f9b34fb",
                "00002a19-0000-1000-8000-00805f9b34fb", 1000)), "ble-gatt", "Battery", 90);
    }

    @Test
    void unnamedTrafficIsWorkedOutOrKeptUnknown() {
        ProtocolPipeline pipeline = new ProtocolPipeline(null);
        boolean[] identified = new boolean[1];
        // Text from the site's network is read directly.
        List<CommonRecord> text = pipeline.offer(udpText("temp=21.5C hum=40%", 5000, 5000), identified);
        reads(text, "other", "hum", 40);
        assertEquals("name and value text", text.get(0).details.get("read as"));
        assertTrue(identified[0]);
        // Binary: unknown until the frame has repeated, then its changing byte is a value.
        List<CommonRecord> first = pipeline.offer(udp("AA550110", 6000, 6000), identified);
        assertEquals(CommonRecord.Kind.UNKNOWN, first.get(0).kind);
        assertFalse(identified[0]);
        pipeline.offer(udp("AA550111", 6000, 6000), identified);
        reads(pipeline.offer(udp("AA550112", 6000, 6000), identified), "other", "byte 3", 0x12);
        // Text from outside the site is not equipment.
        List<CommonRecord> outside = pipeline.offer(Capture.udp("temp=3".getBytes(StandardCharsets.US_ASCII),
                "8.8.8.8", 5000, B, 5000, 1000), identified);
        assertEquals(CommonRecord.Kind.UNKNOWN, outside.get(0).kind);
        // TLS is identified but set aside: no records, still identified.
        assertTrue(pipeline.offer(tcp("160301002F0100002B0303" + "00".repeat(32) + "000002002F0100", 50000, 443),
                identified).isEmpty());
        assertTrue(identified[0]);
        Map<?, ?> unknown = (Map<?, ?>) pipeline.stats().get("unknown");
        assertEquals(3L, unknown.get("total"));
    }

    @Test
    void tcpSegmentsAreJoinedIntoMessages() {
        ProtocolPipeline pipeline = new ProtocolPipeline(null);
        boolean[] identified = new boolean[1];
        // A Modbus request split over two segments gives nothing until it is whole.
        assertTrue(pipeline.offer(tcp("0001000000060103", 50000, 502), identified).isEmpty());
        assertFalse(identified[0]);
        List<CommonRecord> whole = pipeline.offer(tcp("00000002", 50000, 502), identified);
        kind(whole, "modbus-tcp", CommonRecord.Kind.REQUEST);
        assertTrue(identified[0]);
    }

    @Test
    void registryUnknownCodesAndAnUnreadableSavedCopy(@TempDir File dir) throws Exception {
        // A saved copy naming a code this listener does not know: the code is listed.
        Files.write(new File(dir, "protocol-registry.json").toPath(),
                "{\"protocols\":[{\"code\":\"bacnet-ip\",\"status\":\"supported\"},{\"code\":\"new-bus\"}]}"
                        .getBytes(StandardCharsets.UTF_8));
        assertEquals(Collections.singletonList("new-bus"), new ProtocolPipeline(dir).stats().get("registry_unknown_codes"));
        // An unreadable saved copy falls back to the built-in registry and says why.
        Files.write(new File(dir, "protocol-registry.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        assertTrue(((String) new ProtocolPipeline(dir).stats().get("registry_problem")).startsWith("saved copy unreadable"));
    }

    @Test
    void keysReplacedWithoutKeyMaterialAndRefusalReportedOnce() {
        ProtocolPipeline pipeline = new ProtocolPipeline(null);
        String secret = "00112233445566778899AABBCCDDEEFF";
        Map<String, ?> taken = pipeline.replaceKeys(Arrays.asList(
                Map.of("protocol", "bthome", "encrypted", true, "scope", "", "key", secret),
                Map.of("protocol", "some-future-bus", "encrypted", false)));
        assertFalse(taken.toString().contains(secret));
        assertEquals(List.of("bthome"), taken.get("encrypted"));
        assertEquals(List.of("some-future-bus"), taken.get("unknown_protocols"));
        // Encrypted BTHome data (info byte 0x41) that the key does not open: one notice per key set.
        Capture sealed = Capture.ble(Bytes.unhex("020106" + "0F16D2FC41" + "A1B2C3" + "01000000" + "DEADBEEF"),
                "AA:BB:CC:DD:EE:01", 1000);
        List<CommonRecord> refused = pipeline.offer(sealed, new boolean[1]);
        assertEquals(1, refused.size());
        assertEquals("decryption key not accepted", refused.get(0).state);
        boolean[] identified = new boolean[1];
        assertTrue(pipeline.offer(sealed, identified).isEmpty());
        assertTrue(identified[0]);
        assertEquals(List.of("BTHome (Bluetooth LE sensors)"), pipeline.stats().get("keys_not_accepted"));
        // Bad entries are refused and the keys in use stay.
        assertThrows(IllegalArgumentException.class,
                () -> pipeline.replaceKeys(List.of(Map.of("protocol", "bthome", "encrypted", true))));
        assertThrows(IllegalArgumentException.class, () -> pipeline.replaceKeys(List.of("bthome")));
        assertNotNull(((Map<?, ?>) pipeline.stats().get("keys")).get("encrypted"));
    }

    @Test
    void wiredMbusIsNotTakenForTheWirelessOne() {
        // Declaring the wired bus encrypted finds no decryptor: only wireless M-Bus has one.
        ProtocolPipeline pipeline = new ProtocolPipeline(null);
        pipeline.replaceKeys(List.of(Map.of("protocol", "mbus", "encrypted", true, "key", "00")));
        List<CommonRecord> records = pipeline.offer(serial("68151568080172785634122D2C0107010000000413E8030000F316"),
                new boolean[1]);
        assertEquals(CommonRecord.Kind.UNREADABLE, records.get(0).kind);
        assertTrue(records.get(0).message.contains("no decryption hook for M-Bus"), records.get(0).message);
    }
}
