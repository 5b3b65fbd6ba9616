/*
 * Catalogues every protocol the listener knows as one enum constant, each holding a lower-case
 * code, a display name, a category, a built-in status, an encrypted flag, the links it may arrive
 * on, its recognition rule in words and a byte-test signature. Callers find a constant with
 * byCode, run test on a capture, and use message, setAside and reads to decide whether its traffic
 * is decoded, only recognised, or needs a key, file or client input first. MESSAGES and SET_ASIDE
 * are keyed by the code strings, so they must track the constants' codes exactly. test only runs a
 * signature on a capture whose link the protocol lists, and turns any runtime failure into
 * Match.NONE.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The protocol catalogue: each protocol with its category, status, links and recognition rule.
 */
public enum Protocol {

    /**
     * Each constant's arguments are, in order: code, display name, category, built-in status,
     * encrypted flag, links, rule text and signature. The code string is what byCode, MESSAGES and
     * SET_ASIDE match against, so renaming it means updating both of those too.
     */
    BACNET_IP("bacnet-ip", "BACnet/IP", Category.BUILDING, Status.SUPPORTED, false,
            links(Link.UDP),
            "BVLC type 0x81 (0x82 for IPv6), a known BVLC function, BVLC length equal to the datagram, NPDU version 1 with reserved control bits zero, and the APDU decodes to the end",
            Signatures.BACNET_IP),
    BACNET_MSTP("bacnet-mstp", "BACnet MS/TP", Category.BUILDING, Status.SUPPORTED, false,
            links(Link.SERIAL),
            "Preamble 0x55 0xFF, frame type 0-7, valid header CRC-8 (ASHRAE 135 Annex G) and, when data follows, a valid data CRC-16",
            Signatures.BACNET_MSTP),
    /**
     * Encrypted and with Signature.NONE, so test always returns Match.NONE for it. Its code is in
     * SET_ASIDE, so reads is false, and MESSAGES gives it NEEDS_KEY.
     */
    BACNET_SC("bacnet-sc", "BACnet/SC", Category.BUILDING, Status.PARTIAL, true,
            links(Link.TCP),
            "Secure WebSocket over TLS: recognised as TLS, contents are encrypted",
            Signature.NONE),
    /**
     * SUPPORTED, so message returns NO_INPUT and reads is true whatever MESSAGES or SET_ASIDE hold
     * for its code.
     */
    MODBUS_TCP("modbus-tcp", "Modbus TCP", Category.INDUSTRIAL, Status.SUPPORTED, false,
            links(Link.TCP),
            "MBAP headers with protocol id 0 and length fields that tile the data exactly, known function codes, and request/response shapes that agree with the function (byte count, quantity, exception code)",
            Signatures.MODBUS_TCP),
    MODBUS_RTU("modbus-rtu", "Modbus RTU", Category.INDUSTRIAL, Status.SUPPORTED, false,
            links(Link.SERIAL),
            "Slave address 0-247, a known function code, a frame shape that agrees with the function and a valid CRC-16/MODBUS over the frame",
            Signatures.MODBUS_RTU),
    /**
     * Listed for both UDP and TCP, so test runs the signature for a capture on either link. As a
     * PARTIAL protocol not in SET_ASIDE it reads, while message still returns NEEDS_FILE from
     * MESSAGES.
     */
    KNXNET_IP("knxnet-ip", "KNX (KNXnet/IP)", Category.BUILDING, Status.PARTIAL, false,
            links(Link.UDP, Link.TCP),
            "Header length 0x06, protocol version 0x10, a known KNXnet/IP service type and total length equal to the data",
            Signatures.KNXNET_IP),
    LON("lon", "LonWorks / LON/IP", Category.BUILDING, Status.PARTIAL, false,
            links(Link.UDP),
            "LonWorks over IP channel packet: its length field equal to the datagram, version 1, packet type 1 (data) and an extended header length that fits",
            Signatures.LON),
    DALI("dali", "DALI / DALI-2", Category.BUILDING, Status.PARTIAL, false,
            links(Link.SERIAL),
            "Two-byte forward frames from a serial DALI interface; no check value, so weak alone and accepted only when the line keeps sending them",
            Signatures.DALI),
    ENOCEAN("enocean", "EnOcean (ESP3)", Category.BUILDING, Status.PARTIAL, false,
            links(Link.SERIAL),
            "Sync 0x55, valid CRC-8 over the 4 header bytes, packet length that fits and a valid data CRC-8",
            Signatures.ENOCEAN),
    NIAGARA_FOX("niagara-fox", "Niagara Fox", Category.BUILDING, Status.PARTIAL, false,
            links(Link.TCP),
            "Plain-text Fox messages starting \"fox a \" or \"fox s \" (proprietary: recognised only, read the station through BACnet, oBIX, Haystack or MQTT instead)",
            Signatures.NIAGARA_FOX),
    JCI_N2("jci-n2", "Johnson Controls N2", Category.BUILDING, Status.PARTIAL, false,
            links(Link.SERIAL),
            "N2 Open text lines ended by a carriage return: \">\" or \"A\" then hex digits whose last two are the sum of the characters before them",
            Signatures.JCI_N2),
    /**
     * Signature.NONE, so identifiable is false. It is in SET_ASIDE, so reads is false. It has no
     * MESSAGES entry, so message falls back to NEEDS_INPUT.
     */
    SIEMENS_P2("siemens-p2", "Siemens P1/FLN and P2", Category.BUILDING, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP),
            "Proprietary, no public structure: usually read through BACnet",
            Signature.NONE),
    HONEYWELL_CBUS("honeywell-cbus", "Honeywell C-Bus", Category.BUILDING, Status.PARTIAL, false,
            links(Link.SERIAL),
            "Proprietary, no public structure",
            Signature.NONE),
    CARRIER_CCN("carrier-ccn", "Carrier CCN and other OEM buses", Category.BUILDING, Status.PARTIAL, false,
            links(Link.SERIAL),
            "Proprietary, usually offered with BACnet or Modbus gateways",
            Signature.NONE),

    /**
     * PARTIAL and not set aside, so reads is true, yet message returns NEEDS_KEY; reading and the
     * message are worked out independently.
     */
    OPCUA("opcua", "OPC UA", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.TCP),
            "Chunks starting HEL/ACK/ERR/RHE/OPN/MSG/CLO, chunk type F/C/A and little-endian sizes that tile the data; HEL carries an opc.tcp:// endpoint",
            Signatures.OPCUA),
    MTCONNECT("mtconnect", "MTConnect", Category.INDUSTRIAL, Status.SUPPORTED, false,
            links(Link.TCP),
            "XML with an MTConnectStreams/MTConnectDevices root in the urn:mtconnect.org namespace, or SHDR lines \"timestamp|item|value\"",
            Signatures.MTCONNECT),

    MQTT("mqtt", "MQTT", Category.IOT, Status.SUPPORTED, false,
            links(Link.TCP),
            "CONNECT with protocol name MQTT (level 4 or 5) or MQIsdp (level 3); otherwise packets whose fixed headers, flags and remaining lengths tile the data exactly",
            Signatures.MQTT),
    /**
     * Shares the TCP link with MQTT, so the links check inside test does not separate the two;
     * only their signatures do.
     */
    SPARKPLUG_B("sparkplug-b", "Sparkplug B", Category.IOT, Status.SUPPORTED, false,
            links(Link.TCP),
            "MQTT PUBLISH packets on topics starting spBv1.0/",
            Signatures.SPARKPLUG_B),
    MATTER("matter", "Thread / Matter", Category.IOT, Status.PARTIAL, true,
            links(Link.UDP),
            "Messages are encrypted per session; nodes are visible only through mDNS _matter._tcp",
            Signature.NONE),
    ZIGBEE("zigbee", "Zigbee", Category.IOT, Status.PARTIAL, true,
            links(Link.TCP),
            "Radio is encrypted; read through the site hub (usually MQTT)",
            Signature.NONE),
    ZWAVE("zwave", "Z-Wave", Category.IOT, Status.PARTIAL, true,
            links(Link.TCP),
            "Radio is encrypted (S2); read through the site controller",
            Signature.NONE),

    BTHOME("bthome", "BTHome (Bluetooth LE sensors)", Category.WIRELESS_SENSORS, Status.SUPPORTED, false,
            links(Link.BLE),
            "Advertisement AD structures that tile exactly, with service data for UUID 0xFCD2",
            Signatures.BTHOME),
    BLE_ADV("ble-adv", "Bluetooth LE advertisements (other formats)", Category.WIRELESS_SENSORS, Status.PARTIAL, false,
            links(Link.BLE),
            "Advertisement AD structures that tile exactly with known AD types",
            Signatures.BLE_ADV),
    /**
     * The rule text says this is no byte test, but the signature is not Signature.NONE, so
     * identifiable returns true and test still runs it on BLE captures.
     */
    BLE_GATT("ble-gatt", "Bluetooth LE device values", Category.WIRELESS_SENSORS, Status.PARTIAL, false,
            links(Link.BLE),
            "Not a byte test: a value handed over by a Bluetooth LE connection, named by its service and characteristic identifiers",
            Signatures.BLE_GATT),

    /**
     * Reads, because it is PARTIAL and absent from SET_ASIDE, while message returns NEEDS_KEY.
     */
    SNMP("snmp", "SNMP", Category.IT_POWER, Status.PARTIAL, false,
            links(Link.UDP),
            "BER SEQUENCE spanning the whole datagram, version 0, 1 or 3, then a community string and a PDU tag 0xA0-0xA8 (v1/v2c) or the v3 header, with consistent nested lengths",
            Signatures.SNMP),

    MBUS("mbus", "M-Bus", Category.METERING, Status.SUPPORTED, false,
            links(Link.SERIAL, Link.TCP, Link.UDP),
            "Long frame 0x68 L L 0x68 ... checksum 0x16 with matching lengths and checksum, or short frame 0x10 C A checksum 0x16",
            Signatures.MBUS),
    SERIAL_WEIGH("serial-weigh", "Serial weighing indicators", Category.INDUSTRIAL, Status.SUPPORTED, false,
            links(Link.SERIAL, Link.TCP),
            "Text lines \"ST|US|OL,GS|NT,weight unit\" (A&D-style continuous output); formats of other makers are added per indicator",
            Signatures.SERIAL_WEIGH),

    NMEA_0183("nmea0183", "NMEA 0183 / AIS", Category.MARINE, Status.SUPPORTED, false,
            links(Link.SERIAL, Link.UDP, Link.TCP),
            "Text lines starting $ or ! with an address field and a valid XOR checksum after *",
            Signatures.NMEA_0183),
    NMEA_2000("nmea2000", "NMEA 2000", Category.MARINE, Status.SUPPORTED, false,
            links(Link.CAN),
            "29-bit CAN identifiers whose PGN is a marine PGN (position, heading, depth, product information...)",
            Signatures.NMEA_2000),

    J1939("j1939", "SAE J1939", Category.VEHICLE, Status.SUPPORTED, false,
            links(Link.CAN),
            "29-bit CAN identifiers of at most 8 data bytes whose PGN is a known J1939 PGN (engine, vehicle, faults)",
            Signatures.J1939),
    OBD2("obd2", "OBD-II", Category.VEHICLE, Status.SUPPORTED, false,
            links(Link.CAN, Link.SERIAL),
            "11-bit CAN ids 0x7DF/0x7E0-0x7EF with an ISO-TP single frame and a diagnostic service byte (reply = request + 0x40), or an ELM327 adapter banner / reply lines",
            Signatures.OBD2),

    ADSB("adsb", "ADS-B", Category.AVIATION, Status.SUPPORTED, false,
            links(Link.SERIAL, Link.TCP),
            "AVR text lines *<28 hex digits>; with a valid CRC-24 (DF17/18)",
            Signatures.ADSB),
    MAVLINK("mavlink", "MAVLink", Category.AVIATION, Status.SUPPORTED, false,
            links(Link.SERIAL, Link.UDP),
            "Start byte 0xFD (v2) or 0xFE (v1) with lengths that tile the data; certain when a frame's check value is right for a message this build knows, otherwise weak and accepted only when a conversation keeps matching",
            Signatures.MAVLINK),

    /**
     * Given an empty link set, which takes the noneOf branch in the constructor. With no links,
     * the membership check in test rejects every capture, and the signature is NONE in any case.
     */
    VENDOR_API("vendor-api", "Vendor cloud / system export APIs", Category.CONNECTED_SYSTEMS, Status.PARTIAL, false,
            Collections.emptySet(),
            "Not captured: configured per vendor",
            Signature.NONE),

    /** Encrypted transport: part of the catalogue so they are recognised and then set aside. */
    TLS("tls", "TLS (encrypted stream)", Category.ENCRYPTED_TRANSPORT, Status.PARTIAL, true,
            links(Link.TCP),
            "TLS records: content type 20-24, version 0x0300-0x0304 and record lengths that tile the data",
            Signatures.TLS),
    /**
     * Like TLS, it is encrypted and in SET_ASIDE. Its signature lets test recognise the datagrams,
     * but reads is false.
     */
    DTLS("dtls", "DTLS (encrypted datagrams)", Category.ENCRYPTED_TRANSPORT, Status.PARTIAL, true,
            links(Link.UDP),
            "DTLS records: content type 20-25, version 0xFEFF/0xFEFD, epoch, sequence and lengths that tile the datagram",
            Signatures.DTLS),

    MODBUS_ASCII("modbus-ascii", "Modbus ASCII", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP),
            "Lines starting with a colon, then hex digits whose bytes sum to zero",
            EnergySignatures.MODBUS_ASCII),

    MODBUS_RTU_TCP("modbus-rtu-tcp", "Modbus RTU over TCP", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.TCP),
            "A whole TCP payload that is one Modbus RTU frame: known function code and a valid CRC-16/MODBUS",
            EnergySignatures.MODBUS_RTU_TCP),

	/**
	 * Has no signature of its own, so identifiable is false. It is PARTIAL and not in SET_ASIDE,
	 * so reads is still true, and message gives NEEDS_INPUT.
	 */
	SUNSPEC("sunspec", "SunSpec (inverters and meters on Modbus)", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.TCP, Link.SERIAL),
            "Not a message of its own: Modbus register blocks that start with the SunS mark, or with model 101-103 and length 50",
            Signature.NONE),

    WMBUS("wmbus", "Wireless M-Bus", Category.METERING, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP, Link.UDP),
            "A frame as a receiver stick hands it over: length byte equal to the rest, control 0x44, a maker code of three letters and a known message form",
            EnergySignatures.WMBUS),
    DLMS("dlms", "DLMS/COSEM", Category.METERING, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP, Link.UDP),
            "An HDLC frame 7E A0.. 7E with the LLC bytes E6 E6/E7 00, or the 8-byte TCP wrapper whose length fits, then a known message tag",
            EnergySignatures.DLMS),
    IEC62056_21("iec62056-21", "IEC 62056-21 / P1 meter readout", Category.METERING, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP),
            "Text lines code(value*unit), or the identification line /XXXn",
            EnergySignatures.IEC62056_21),
    SML("sml", "SML (Smart Message Language)", Category.METERING, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP, Link.UDP),
            "Start sequence 1B 1B 1B 1B 01 01 01 01",
            EnergySignatures.SML),

    DNP3("dnp3", "DNP3", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.TCP, Link.UDP, Link.SERIAL),
            "Link header 05 64 with a valid CRC over its first eight bytes",
            EnergySignatures.DNP3),
    IEC104("iec104", "IEC 60870-5-104", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.TCP),
            "Frames 68 + length that tile the data: information frames with a type, count and cause that fit, or 4-byte control frames",
            EnergySignatures.IEC104),
    IEC61850_GOOSE("iec61850-goose", "IEC 61850 GOOSE", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.ETHERNET),
            "Ethernet type 88B8 with the GOOSE message tag 61",
            EnergySignatures.GOOSE),
    IEC61850_MMS("iec61850-mms", "IEC 61850 MMS", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.TCP),
            "ISO transport (03 00 length, 02 F0 80), session (01 00 01 00) and presentation (61) headers in a row",
            EnergySignatures.MMS),

    OCPP("ocpp", "OCPP (EV chargers)", Category.CONNECTED_SYSTEMS, Status.PARTIAL, false,
            links(Link.TCP),
            "A WebSocket opening that asks for the ocpp protocol, or a WebSocket text frame [2|3|4, id, ...] with a known OCPP action",
            EnergySignatures.OCPP),

    ARTNET("artnet", "Art-Net (lighting)", Category.BUILDING, Status.PARTIAL, false,
            links(Link.UDP),
            "Starts with the text Art-Net and a zero byte",
            EnergySignatures.ARTNET),
    SACN("sacn", "sACN / E1.31 (lighting)", Category.BUILDING, Status.PARTIAL, false,
            links(Link.UDP),
            "Packet identifier ASC-E1.17 at byte 4",
            EnergySignatures.SACN),
    /**
     * No signature and listed in SET_ASIDE, so the constant only names the bus: identifiable and
     * reads are both false.
     */
    DMX512("dmx512", "DMX512", Category.BUILDING, Status.PARTIAL, false,
            links(Link.SERIAL),
            "No test: a DMX frame is a break and up to 513 level bytes without address or check; read through Art-Net or sACN",
            Signature.NONE),

    OSDP("osdp", "OSDP (access control)", Category.BUILDING, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP),
            "Start byte 0x53, a length equal to the message and a valid CRC-16 or checksum",
            EnergySignatures.OSDP),

    UPS_TEXT("ups-text", "UPS status lines (Megatec / Voltronic)", Category.IT_POWER, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP),
            "A status line in round brackets with the fixed run of numbers and eight status bits",
            EnergySignatures.UPS_TEXT),

    SYSLOG("syslog", "Syslog lines with readings", Category.IT_POWER, Status.PARTIAL, false,
            links(Link.UDP, Link.TCP),
            "A line starting <priority> then a version and time stamp or a month-day-time stamp",
            EnergySignatures.SYSLOG),

	/** BACnet on Ethernet, named as its own transport. */
    BACNET_ETHERNET("bacnet-ethernet", "BACnet on Ethernet", Category.BUILDING, Status.PARTIAL, false,
            links(Link.ETHERNET),
            "An Ethernet frame with a length field, the link header 82 82 03 and BACnet network layer version 1",
            EnergySignatures.BACNET_ETHERNET),

    S7COMM("s7comm", "Siemens S7", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.TCP),
            "ISO transport header (03 00 length, 02 F0 80), then 0x32 and a known message kind",
            FactorySignatures.S7COMM),

    ETHERNET_IP("ethernet-ip", "EtherNet/IP (CIP)", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.TCP, Link.UDP),
            "The 24-byte header with a known command and a length that fits, or cyclic data: a sequenced address item and a connected data item that fit",
            FactorySignatures.ETHERNET_IP),
    FINS("fins", "Omron FINS", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.UDP, Link.TCP),
            "The FINS header (or the text FINS and a frame command in the TCP form) and a memory area command",
            FactorySignatures.FINS),
    MELSEC("melsec", "Mitsubishi MC protocol", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.TCP, Link.UDP),
            "A 3E binary frame, 50 00 or D0 00, whose length field fits",
            FactorySignatures.MELSEC),
    DF1("df1", "Allen-Bradley DF1", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP),
            "A frame between 10 02 and 10 03 with a known command byte",
            FactorySignatures.DF1),
    HART_IP("hart-ip", "HART-IP", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.UDP, Link.TCP),
            "Header with version 1, a known message kind and a length equal to the message",
            FactorySignatures.HART_IP),
    PROFINET("profinet", "PROFINET", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.ETHERNET),
            "Ethernet type 8892",
            FactorySignatures.PROFINET),
    ETHERCAT("ethercat", "EtherCAT", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.ETHERNET),
            "Ethernet type 88A4",
            FactorySignatures.ETHERCAT),
    POWERLINK("powerlink", "Ethernet POWERLINK", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.ETHERNET),
            "Ethernet type 88AB",
            FactorySignatures.POWERLINK),
    CCLINK_IE("cclink-ie", "CC-Link IE", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.ETHERNET),
            "Ethernet type 890F",
            FactorySignatures.CCLINK_IE),

    /**
     * In MESSAGES as NEEDS_FILE but not in SET_ASIDE, so it reads and message asks for a device
     * description file.
     */
    CANOPEN("canopen", "CANopen", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.CAN),
            "11-bit identifiers: a heartbeat (700h + node, one byte with a known state) names the bus; the other ranges are weak alone",
            FactorySignatures.CANOPEN),
    DEVICENET("devicenet", "DeviceNet", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.CAN),
            "The duplicate address check message (group 2, message 7, seven data bytes)",
            FactorySignatures.DEVICENET),
    /**
     * Has a signature, so identifiable is true, but its code is in SET_ASIDE, so reads is false.
     * Recognition and reading are decided separately.
     */
    PROFIBUS("profibus", "PROFIBUS", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.SERIAL),
            "Token frames DC + two station addresses",
            FactorySignatures.PROFIBUS),
    OPCUA_PUBSUB("opcua-pubsub", "OPC UA PubSub", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.UDP),
            "Weak: a datagram to a multicast group whose first byte carries network message version 1; accepted only when it keeps coming",
            FactorySignatures.OPCUA_PUBSUB),

    TELTONIKA("teltonika", "Teltonika trackers (Codec 8)", Category.VEHICLE, Status.PARTIAL, false,
            links(Link.TCP),
            "A login of length 15 and fifteen digits, or a data packet: zero preamble, a length that fits, codec 8 or 8E and the record count at both ends",
            FleetSignatures.TELTONIKA),
    GT06("gt06", "GT06 / Concox trackers", Category.VEHICLE, Status.PARTIAL, false,
            links(Link.TCP),
            "Packets 78 78 + length ending 0D 0A that tile the data",
            FleetSignatures.GT06),
    QUECLINK("queclink", "Queclink trackers", Category.VEHICLE, Status.PARTIAL, false,
            links(Link.TCP, Link.UDP),
            "Text +RESP:GTxxx or +BUFF:GTxxx, a six-character version and a fifteen-digit number",
            FleetSignatures.QUECLINK),
    TK103("tk103", "TK103 trackers", Category.VEHICLE, Status.PARTIAL, false,
            links(Link.TCP, Link.UDP),
            "Text in round brackets: twelve digits, a command, a date, A or V and a position in degrees and minutes",
            FleetSignatures.TK103),
    WIALON("wialon", "Wialon IPS trackers", Category.VEHICLE, Status.PARTIAL, false,
            links(Link.TCP, Link.UDP),
            "Text lines #L#, #D#, #SD#, #P#, #B# or #M#",
            FleetSignatures.WIALON),
    OSMAND("osmand", "OsmAnd / Traccar web trackers", Category.VEHICLE, Status.PARTIAL, false,
            links(Link.TCP),
            "A web request to /? that carries id=, lat= and lon=",
            FleetSignatures.OSMAND),
    J1708("j1708", "SAE J1708 / J1587", Category.VEHICLE, Status.PARTIAL, false,
            links(Link.SERIAL),
            "A message of a unit number 128 or above whose parameters end exactly at a check byte that makes the sum zero",
            FleetSignatures.J1708),
    SEATALK("seatalk", "SeaTalk", Category.MARINE, Status.PARTIAL, false,
            links(Link.SERIAL),
            "Instrument messages of known kinds whose length nibbles fill the data; weak alone, accepted when it keeps coming",
            FleetSignatures.SEATALK),

    HL7("hl7", "HL7 v2 observations", Category.CONNECTED_SYSTEMS, Status.PARTIAL, false,
            links(Link.TCP),
            "A message header segment MSH with the standard separators",
            FleetSignatures.HL7),

    METTLER_TOLEDO("mettler-toledo", "Mettler Toledo scales", Category.INDUSTRIAL, Status.PARTIAL, false,
            links(Link.SERIAL, Link.TCP),
            "Continuous output (02, three status bytes with bit 5 set, twelve digits), MT-SICS lines, or shared data server lines",
            FleetSignatures.METTLER_TOLEDO),

    COAP("coap", "CoAP / LwM2M", Category.IOT, Status.PARTIAL, false,
            links(Link.UDP),
            "Header with version 1 and a known code, and options that fit the datagram",
            IotSignatures.COAP),
    /**
     * Set aside like PROFIBUS: test can still match it, but reads is false and message gives
     * NEEDS_INPUT.
     */
    AMQP("amqp", "AMQP", Category.IOT, Status.PARTIAL, false,
            links(Link.TCP),
            "The text AMQP and a version, or frames ending 0xCE that fill the data",
            IotSignatures.AMQP),
    HTTP_JSON("http-json", "JSON posted over the web", Category.IOT, Status.PARTIAL, false,
            links(Link.TCP),
            "A POST or PUT whose head says application/json, with the JSON content in the same piece",
            IotSignatures.HTTP_JSON),
    ZWAVE_SERIAL("zwave-serial", "Z-Wave controller stick", Category.IOT, Status.PARTIAL, false,
            links(Link.SERIAL),
            "Frame 01 + length + content whose check byte fits",
            IotSignatures.ZWAVE_SERIAL),

    /**
     * SUPPORTED with Signature.NONE: test always returns Match.NONE and identifiable is false.
     * Even so, message returns NO_INPUT and reads is true.
     */
    OTHER("other", "Other equipment", Category.CONNECTED_SYSTEMS, Status.SUPPORTED, false,
            links(Link.UDP, Link.TCP, Link.SERIAL, Link.BLE),
            "No signature: local traffic that no protocol above claims is worked out by trial and error (text read directly, binary learned from repetition) and marked as worked out by Sense",
            Signature.NONE);

    /**
     * Built-in support levels. Every constant in the catalogue uses SUPPORTED or PARTIAL, so
     * KNOWN_ONLY appears only as a value returned by fromCode.
     */
    public enum Status {
        SUPPORTED("supported"),
        KNOWN_ONLY("known_only"),
        PARTIAL("partial");

        /**
         * Lower-case text form of the status.
         */
        public final String code;

        Status(String code) {
            this.code = code;
        }

        /**
         * Trims the input and compares it case-insensitively with the literal supported, so "
         * Supported " yields SUPPORTED. Any other text, including null and blank, yields
         * KNOWN_ONLY.
         */
        public static Status fromCode(String raw) {
            return "supported".equalsIgnoreCase(raw == null ? "" : raw.trim())
                    ? SUPPORTED : KNOWN_ONLY;
        }
    }

    /**
     * Groups the protocols. Each category carries a snake_case code for machine use and a label
     * for display.
     */
    public enum Category {
        BUILDING("building_automation", "Building automation"),
        INDUSTRIAL("industrial", "Industrial"),
        METERING("metering", "Metering"),
        IOT("iot", "IoT"),
        WIRELESS_SENSORS("wireless_sensors", "Wireless sensors"),
        IT_POWER("it_power", "IT and power"),
        MARINE("marine", "Marine"),
        VEHICLE("vehicle", "Vehicle"),
        AVIATION("aviation", "Aviation"),
        CONNECTED_SYSTEMS("connected_systems", "Connected systems"),
        ENCRYPTED_TRANSPORT("encrypted_transport", "Encrypted transport");

        /**
         * Machine key, e.g. building_automation for BUILDING.
         */
        public final String code;
        public final String label;

        Category(String code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    /**
     * Lower-case key. byCode matches it ignoring case, while MESSAGES and SET_ASIDE look it up
     * exactly.
     */
    public final String code;
    public final String displayName;
    public final Category category;
    /**
     * Drives message, setAside and reads: SUPPORTED short-circuits all three, and PARTIAL defers
     * to MESSAGES and SET_ASIDE.
     */
    public final Status builtInStatus;
    /**
     * True for six constants (BACNET_SC, MATTER, ZIGBEE, ZWAVE, TLS and DTLS), and all six codes
     * are in SET_ASIDE, so none of them reads.
     */
    public final boolean encrypted;
    /**
     * Links this protocol can arrive on. test returns Match.NONE for a capture whose link is not
     * in this set, without running the signature.
     */
    public final Set<Link> links;
    /** The recognition rule in words. */
    public final String signatureRule;

    /**
     * Reached only through test and identifiable. Signature.NONE marks a protocol with no byte
     * test.
     */
    private final Signature signature;

    Protocol(String code, String displayName, Category category, Status builtInStatus, boolean encrypted,
             Set<Link> links, String signatureRule, Signature signature) {
        this.code = code;
        this.displayName = displayName;
        this.category = category;
        this.builtInStatus = builtInStatus;
        this.encrypted = encrypted;
        // EnumSet.copyOf on a plain empty collection throws IllegalArgumentException, and
        // VENDOR_API passes Collections.emptySet(), so the empty case uses noneOf instead. The
        // copy keeps later changes to the argument out, and the unmodifiable wrapper stops callers
        // changing the field.
        this.links = Collections.unmodifiableSet(links.isEmpty()
                ? EnumSet.noneOf(Link.class) : EnumSet.copyOf(links));
        this.signatureRule = signatureRule;
        this.signature = signature;
    }

    /**
     * The four texts message can return: NO_INPUT for SUPPORTED, a MESSAGES entry when present,
     * and NEEDS_INPUT otherwise.
     */
    public static final String NO_INPUT = "No input needed";
    public static final String NEEDS_INPUT = "Needs client input";
    public static final String NEEDS_KEY = "Needs secure key";
    public static final String NEEDS_FILE = "Needs device description file";

    /** code -> message for non-supported protocols; absent means "Needs client input". */
    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        // The static initialiser runs after every constant is built. Keys are matched with an
        // exact, case-sensitive get, so a typo silently makes message fall back to NEEDS_INPUT.
        MESSAGES.put("bacnet-sc", NEEDS_KEY);
        MESSAGES.put("matter", NEEDS_KEY);
        MESSAGES.put("zigbee", NEEDS_KEY);
        MESSAGES.put("zwave", NEEDS_KEY);
        MESSAGES.put("tls", NEEDS_KEY);
        MESSAGES.put("dtls", NEEDS_KEY);
        MESSAGES.put("ethercat", NEEDS_FILE);
        MESSAGES.put("opcua", NEEDS_KEY);
        MESSAGES.put("snmp", NEEDS_KEY);
        MESSAGES.put("wmbus", NEEDS_KEY);
        MESSAGES.put("dlms", NEEDS_KEY);
        MESSAGES.put("zwave-serial", NEEDS_KEY);
        MESSAGES.put("knxnet-ip", NEEDS_FILE);
        MESSAGES.put("lon", NEEDS_FILE);
        MESSAGES.put("enocean", NEEDS_FILE);
        MESSAGES.put("ethernet-ip", NEEDS_FILE);
        MESSAGES.put("profinet", NEEDS_FILE);
        MESSAGES.put("canopen", NEEDS_FILE);
    }

    /**
     * Codes of protocols recognised but not read. Lookup is exact and case-sensitive, and setAside
     * consults this set only for protocols that are not SUPPORTED.
     */
    private static final Set<String> SET_ASIDE = new HashSet<>(Arrays.asList(new String[] {
            "bacnet-sc", "matter", "zigbee", "zwave", "tls", "dtls", "dmx512",
            "siemens-p2", "honeywell-cbus", "carrier-ccn", "vendor-api",
            "iec61850-mms", "opcua-pubsub", "cclink-ie", "profibus", "devicenet",
            "powerlink", "ethercat", "amqp"
    }));

    /**
     * Worked examples: MODBUS_TCP is SUPPORTED and returns NO_INPUT; ENOCEAN is PARTIAL and found
     * in MESSAGES, giving NEEDS_FILE; MODBUS_ASCII is PARTIAL with no entry, giving NEEDS_INPUT.
     */
    public String message() {
        if (builtInStatus == Status.SUPPORTED) return NO_INPUT;
        String m = MESSAGES.get(code);
        return m != null ? m : NEEDS_INPUT;
    }

    /**
     * The status check comes first, so a SUPPORTED protocol is never set aside even if its code
     * were added to SET_ASIDE.
     */
    public boolean setAside() {
        return builtInStatus != Status.SUPPORTED && SET_ASIDE.contains(code);
    }

    /**
     * SUPPORTED always reads, PARTIAL reads unless set aside, and KNOWN_ONLY never reads.
     * Examples: TLS is PARTIAL and set aside, so false; DNP3 is PARTIAL and not listed, so true.
     */
    public boolean reads() {
        return builtInStatus == Status.SUPPORTED
                || (builtInStatus == Status.PARTIAL && !setAside());
    }

    /** Whether this protocol has a byte test at all. */
    public boolean identifiable() {
        // Compares by reference with the shared Signature.NONE instance.
        return signature != Signature.NONE;
    }

    /** Tests a capture against this protocol's signature; NONE when it does not apply or the test fails. */
    public Match test(Capture capture) {
        // The NONE and null checks come before anything touches capture.link, so a null capture
        // returns Match.NONE instead of throwing.
        if (signature == Signature.NONE || capture == null) return Match.NONE;
        // Example: testing MODBUS_TCP, which lists only TCP, on a SERIAL capture returns
        // Match.NONE here without running the Modbus signature.
        if (!links.contains(capture.link)) return Match.NONE;
        // A signature that throws a RuntimeException on odd or short input counts as no match, so
        // one bad capture cannot break the caller. Errors are not caught.
        try {
            return signature.test(capture);
        } catch (RuntimeException e) {
            return Match.NONE;
        }
    }

    /**
     * Scans values() in declaration order and compares the trimmed input ignoring case. For
     * example, " MQTT " finds MQTT. Null or an unknown code returns null, so callers must check
     * the result.
     */
    public static Protocol byCode(String code) {
        if (code == null) return null;
        for (Protocol p : values()) {
            if (p.code.equalsIgnoreCase(code.trim())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Used by the constant initialisers. It needs at least one link, since EnumSet.copyOf on an
     * empty list throws; an empty set is passed as Collections.emptySet(), as VENDOR_API does.
     */
    private static Set<Link> links(Link... links) {
        return EnumSet.copyOf(Arrays.asList(links));
    }
}
