package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Builds the parser for a protocol, and can report why no parser could be
 * returned. The class registers the parsers this build knows and the
 * decryptors it knows; the registry copy decides which protocols are marked
 * supported.
 *
 * <p>The factory makes one parser per protocol and hands the same instance out
 * on later calls.
 *
 * <p>Unsupported means the registry copy does not mark the protocol supported
 * for this site, OR the protocol is recognised but no parser in this build reads
 * it. Both cases are reported distinctly so the operator knows whether to enable
 * it or wait for a parser.
 */
public final class ProtocolParserFactory {

    /**
     * Suppliers, not parser instances, are held here, so each factory builds its own parsers. Both
     * static maps are filled only by the static blocks below and are read-only after class
     * initialisation.
     */
    private static final Map<Protocol, Supplier<ProtocolParser>> PARSERS = new EnumMap<>(Protocol.class);
    private static final Map<Protocol, Decryptor> DECRYPTORS = new EnumMap<>(Protocol.class);

    private final RegistryCopy registry;

    static { // every wire protocol this build parses
        // Registering a protocol twice keeps the later supplier, because the map's put replaces
        // the earlier one.
        parser(Protocol.BACNET_IP, BacnetIpParser::new);
        parser(Protocol.MODBUS_TCP, ModbusParser::tcp);
        parser(Protocol.MODBUS_RTU, ModbusParser::rtu);
        parser(Protocol.KNXNET_IP, KnxnetIpParser::new);
        parser(Protocol.MQTT, MqttParser::new);
        parser(Protocol.SNMP, SnmpParser::new);
        parser(Protocol.NMEA_0183, Nmea0183Parser::new);
        parser(Protocol.BTHOME, BthomeParser::new);
        parser(Protocol.SERIAL_WEIGH, SerialWeighParser::new);
        parser(Protocol.OPCUA, OpcUaParser::new);
        parser(Protocol.MTCONNECT, MtconnectParser::new);
        parser(Protocol.J1939, J1939Parser::new);
        parser(Protocol.OTHER, OtherEquipmentParser::new);
        parser(Protocol.BACNET_MSTP, MstpParser::new);
        parser(Protocol.MBUS, MbusParser::new);
        parser(Protocol.SPARKPLUG_B, SparkplugParser::new);
        parser(Protocol.ENOCEAN, EnoceanParser::new);
        parser(Protocol.NMEA_2000, Nmea2000Parser::new);
        parser(Protocol.OBD2, Obd2Parser::new);
        parser(Protocol.DALI, BuildingParsers.Dali::new);
        parser(Protocol.JCI_N2, BuildingParsers.N2::new);
        parser(Protocol.LON, BuildingParsers.Lon::new);
        parser(Protocol.NIAGARA_FOX, BuildingParsers.Fox::new);
        parser(Protocol.ADSB, AirParsers.Adsb::new);
        parser(Protocol.MAVLINK, AirParsers.Mavlink::new);
        parser(Protocol.BLE_ADV, BleAdvParser::new);
        parser(Protocol.BLE_GATT, BleGattParser::new);
        parser(Protocol.MODBUS_ASCII, EnergyTextParsers.ModbusAscii::new);
        parser(Protocol.MODBUS_RTU_TCP, EnergyBinParsers.ModbusRtuTcp::new);
        parser(Protocol.SUNSPEC, EnergyBinParsers.SunSpec::new);
        parser(Protocol.WMBUS, EnergyBinParsers.WirelessMbus::new);
        parser(Protocol.DLMS, EnergyBinParsers.Dlms::new);
        parser(Protocol.IEC62056_21, EnergyTextParsers.Iec62056::new);
        parser(Protocol.SML, EnergyBinParsers.Sml::new);
        parser(Protocol.DNP3, EnergyBinParsers.Dnp3::new);
        parser(Protocol.IEC104, EnergyBinParsers.Iec104::new);
        parser(Protocol.IEC61850_GOOSE, EnergyBinParsers.Goose::new);
        parser(Protocol.IEC61850_MMS, EnergyBinParsers.Mms::new);
        parser(Protocol.OCPP, LightingOcppParsers.Ocpp::new);
        parser(Protocol.ARTNET, LightingOcppParsers.ArtNet::new);
        parser(Protocol.SACN, LightingOcppParsers.Sacn::new);
        parser(Protocol.OSDP, EnergyBinParsers.Osdp::new);
        parser(Protocol.UPS_TEXT, EnergyTextParsers.Ups::new);
        parser(Protocol.SYSLOG, EnergyTextParsers.Syslog::new);
        parser(Protocol.BACNET_ETHERNET, EnergyBinParsers.BacnetEthernet::new);
        parser(Protocol.S7COMM, FactoryParsers.S7::new);
        parser(Protocol.ETHERNET_IP, FactoryParsers.EtherNetIp::new);
        parser(Protocol.FINS, FactoryParsers.Fins::new);
        parser(Protocol.MELSEC, FactoryParsers.Melsec::new);
        parser(Protocol.DF1, FactoryParsers.Df1::new);
        parser(Protocol.HART_IP, FactoryParsers.HartIp::new);
        parser(Protocol.PROFINET, FactoryParsers.Profinet::new);
        // One class serves several fieldbus protocols. The constructor argument tells each
        // instance which protocol it stands for.
        parser(Protocol.ETHERCAT, () -> new FactoryParsers.FieldEthernet(Protocol.ETHERCAT));
        parser(Protocol.POWERLINK, () -> new FactoryParsers.FieldEthernet(Protocol.POWERLINK));
        parser(Protocol.CCLINK_IE, () -> new FactoryParsers.FieldEthernet(Protocol.CCLINK_IE));
        parser(Protocol.CANOPEN, FactoryParsers.CanOpen::new);
        parser(Protocol.DEVICENET, FactoryParsers.DeviceNet::new);
        parser(Protocol.PROFIBUS, FactoryParsers.Profibus::new);
        parser(Protocol.OPCUA_PUBSUB, FactoryParsers.Uadp::new);
        parser(Protocol.TELTONIKA, FleetParsers.Teltonika::new);
        parser(Protocol.GT06, FleetParsers.Gt06::new);
        parser(Protocol.QUECLINK, () -> new FleetParsers.TextTrackers(Protocol.QUECLINK)); // shared comma line host
        parser(Protocol.TK103, () -> new FleetParsers.TextTrackers(Protocol.TK103));
        parser(Protocol.WIALON, () -> new FleetParsers.TextTrackers(Protocol.WIALON));
        parser(Protocol.OSMAND, () -> new FleetParsers.TextTrackers(Protocol.OSMAND));
        parser(Protocol.J1708, FleetParsers.J1708::new);
        parser(Protocol.SEATALK, FleetParsers.SeaTalk::new);
        parser(Protocol.HL7, MoreParsers.Hl7::new);
        parser(Protocol.METTLER_TOLEDO, MoreParsers.Toledo::new);
        parser(Protocol.COAP, IotParsers.Coap::new);
        parser(Protocol.AMQP, IotParsers.Amqp::new);
        parser(Protocol.HTTP_JSON, IotParsers.HttpJson::new);
        parser(Protocol.ZWAVE_SERIAL, IotParsers.ZwaveSerial::new);
    }

    static {
        // Decryptors wired to their protocols.
        decryptor(Protocol.BTHOME, Decryptors.BTHOME);
        decryptor(Protocol.KNXNET_IP, Decryptors.KNX_IP_SECURE);
        decryptor(Protocol.SNMP, Decryptors.SNMP_V3_USM);
        decryptor(Protocol.OPCUA, Decryptors.OPCUA_SECURE_CHANNEL);
        // TLS and DTLS get decryptors but have no parser above, so get returns empty for them
        // while decryptor returns a value.
        decryptor(Protocol.TLS, Decryptors.TLS_SESSION);
        decryptor(Protocol.DTLS, Decryptors.DTLS_SESSION);
        decryptor(Protocol.WMBUS, Decryptors.MBUS_WIRELESS);
    }

    private ProtocolParserFactory(RegistryCopy registry) {
        // After this line registry is never null, so get and whyNot call it without a check.
        this.registry = registry == null ? RegistryCopy.builtIn() : registry;
    }

    /** Build a factory bound to the protocol registry copy; null means the built in copy. */
    public static ProtocolParserFactory using(RegistryCopy registry) {
        return new ProtocolParserFactory(registry);
    }

    /**
     * This cache belongs to the factory instance, so two factories hand out different parser
     * instances. It is guarded by the synchronized get.
     */
    private final Map<Protocol, ProtocolParser> made = new EnumMap<>(Protocol.class);

    /** Parser for the protocol, empty when it is set aside, not marked supported, or no parser exists. */
    public synchronized Optional<ProtocolParser> get(Protocol protocol) {
        // The null test comes first so the later checks never see null. Every reason for refusal
        // gives the same empty result; whyNot tells the reasons apart.
        if (protocol == null || protocol.setAside() || !registry.supported(protocol) || !PARSERS.containsKey(protocol)) {
            return Optional.empty();
        }
        ProtocolParser p = made.get(protocol);
        if (p == null) {
            // The supplier runs at most once per protocol per factory, under the lock. If it
            // throws, nothing is cached and the next call tries again.
            p = PARSERS.get(protocol).get();
            made.put(protocol, p);
        }
        return Optional.of(p);
    }

    /** Decryptor for the protocol, empty when none is wired. */
    public Optional<Decryptor> decryptor(Protocol protocol) {
        // This ignores the registry and setAside, so a protocol can have a decryptor while get
        // refuses it.
        return Optional.ofNullable(protocol == null ? null : DECRYPTORS.get(protocol));
    }

    /**
     * Why the protocol has no parser here: the registry left it off, or this
     * build has no parser for it. Empty when neither applies.
     */
    public String whyNot(Protocol protocol) {
        // Either branch can apply to a protocol the registry supports, which is why the parser
        // check comes first.
        if (!PARSERS.containsKey(protocol)) {
            return registry.supported(protocol)
                    ? "the registry marks it supported but this build has no parser for it"
                    : "known only: recognised, no parser yet";
        }
        return registry.supported(protocol) ? "" : "the registry does not mark it supported on this site";
    }

    public RegistryCopy registry() {
        return registry;
    }

    /** Every protocol this build can read. */
    public static Set<Protocol> withParsers() {
        // This is a read-only view of the static map, fixed once the class is initialised.
        return Collections.unmodifiableSet(PARSERS.keySet());
    }

    /** Every protocol this build can decrypt. */
    public static Set<Protocol> withDecryptors() {
        return Collections.unmodifiableSet(DECRYPTORS.keySet());
    }

    private static void parser(Protocol protocol, Supplier<ProtocolParser> supplier) {
        PARSERS.put(protocol, supplier);
    }

    private static void decryptor(Protocol protocol, Decryptor decryptor) {
        DECRYPTORS.put(protocol, decryptor);
    }
}
