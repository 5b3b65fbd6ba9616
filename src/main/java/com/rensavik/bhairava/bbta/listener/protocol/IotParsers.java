package com.rensavik.bhairava.bbta.listener.protocol;

import com.rensavik.bhairava.bbta.listener.Json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsers for IoT message bodies: JSON telemetry over MQTT, HTTP, CoAP and AMQP,
 * Cayenne LPP sensor data, and Z-Wave serial frames.
 */
final class IotParsers {
	private IotParsers() {
	}

	/** Common measurement names and their units, looked up by the last key of a path. */
	private static final Map<String, String> UNITS = new HashMap<>();
	static {
		String[][] u = {{"temperature", "°C"}, {"humidity", "%"}, {"battery", "%"}, {"pressure", "hPa"},
				{"illuminance", "lx"}, {"illuminance_lux", "lx"}, {"power", "W"}, {"voltage", "V"},
				{"current", "A"}, {"energy", "kWh"}, {"total", "kWh"}, {"today", "kWh"}, {"yesterday", "kWh"},
				{"co2", "ppm"}, {"apparentpower", "VA"}, {"reactivepower", "var"}};
		// All keys are lowercase; lookups lowercase the key first.
		for (String[] x : u) UNITS.put(x[0], x[1]);
	}

	private static CommonRecord reading(String point, String name, double number, String unit) {
		return EnergyTextParsers.reading(point, name, number, unit);
	}

	private static CommonRecord record(CommonRecord.Kind kind, String summary) {
		return EnergyTextParsers.record(kind, summary);
	}

	/**
	 * Every number and boolean in a JSON document becomes a reading named by its
	 * path; at most 100 records, 5 levels deep and 20 items per list.
	 */
	@SuppressWarnings("unchecked")
	static void numbers(String prefix, String path, Object node, List<CommonRecord> out, int depth) {
		// The limit is checked before every node and each leaf adds at most one record, so out
		// never passes 100 here; records already in out count against it. Values under the root
		// are at depth 1, so nesting deeper than five levels is dropped.
		if (out.size() >= 100 || depth > 5) return;
		if (node instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
				numbers(prefix, path.isEmpty() ? e.getKey() : path + "." + e.getKey(), e.getValue(), out, depth + 1);
			}
		} else if (node instanceof List) {
			List<Object> list = (List<Object>) node;
			for (int i = 0; i < list.size() && i < 20; i++) {
				// A list at the root gives paths such as "[0]"; only the first 20 items are read.
				numbers(prefix, path + "[" + i + "]", list.get(i), out, depth + 1);
			}
		} else {
			// Numeric strings such as "21.5" are read as numbers too; exponent forms and other
			// strings are skipped.
			if (node instanceof Number || node instanceof String && ((String) node).matches("[+-]?\\d+(\\.\\d+)?")) {
				// The unit comes from the last dotted segment: "env.temperature" gives °C, while a
				// list item "temperature[0]" keeps its index and gets no unit.
				String key = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1) : path;
				String unit = UNITS.get(key.toLowerCase(Locale.ROOT));
				out.add(reading(prefix + path, path, Double.parseDouble(String.valueOf(node)), unit == null ? "" : unit));
			} else if (node instanceof Boolean) {
				CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
				r.point = prefix + path;
				r.pointName = path;
				r.value = CommonValue.onOff((Boolean) node, null);
				out.add(r);
			}
		}
	}

	/**
	 * Returns null for null input or text that does not parse, so callers test only the result.
	 */
	private static Object json(String text) {
		try {
			return text == null ? null : Json.parse(text.trim());
		} catch (RuntimeException e) {
			return null; // not JSON after all
		}
	}

	/** Cayenne LPP sensor data. Returns false instead of decoding garbage. */
	static boolean cayenne(byte[] d, List<CommonRecord> out) {
		List<CommonRecord> found = new ArrayList<>();
		int p = 0;
		while (p + 2 <= d.length) {
			int channel = d[p] & 0xFF;
			int type = d[p + 1] & 0xFF;
			// Data bytes per LPP type: one for digital, presence and humidity; two for analog,
			// illuminance, temperature and pressure; nine for GPS. Any other type stops decoding,
			// since its size is not known.
			int size = type == 0 || type == 1 || type == 0x66 || type == 0x68 ? 1
					: type == 2 || type == 3 || type == 0x65 || type == 0x67 || type == 0x73 ? 2
					: type == 0x88 ? 9 : -1;
			if (size < 0 || p + 2 + size > d.length) return false;
			int v = size == 1 ? d[p + 2] & 0xFF : size == 2 ? Bytes.u16(d, p + 2) : 0;
			String c = " " + channel;
			// Channel 1, type 0x67, bytes 0x00 0xEB gives 235 / 10 = 23.5 °C, and the short cast
			// reads 0xFF9C as -100, so -10.0 °C. Humidity counts half percents, so 0x50 gives 40.0
			// %.
			if (type == 0x67) found.add(reading("Temperature" + c, "Temperature", (short) v / 10.0, "°C"));
			else if (type == 0x68) found.add(reading("Humidity" + c, "Humidity", v / 2.0, "%"));
			else if (type == 0x73) found.add(reading("Pressure" + c, "Pressure", v / 10.0, "hPa"));
			else if (type == 0x65) found.add(reading("Illuminance" + c, "Illuminance", v, "lx"));
			else if (type == 2 || type == 3) found.add(reading("Analog value" + c, "Analog value", (short) v / 100.0, ""));
			else if (type == 0 || type == 1 || type == 0x66) {
				found.add(reading(type == 0x66 ? "Presence" + c : "Digital value" + c,
						type == 0x66 ? "Presence" : "Digital value", v, ""));
			}
			// GPS records (0x88) are stepped over without a reading.
			p += 2 + size;
		}
		// A trailing byte that completes no record, an empty array, or data with only GPS records
		// all count as not LPP. Nothing reaches out unless the whole array decoded.
		if (p != d.length || found.isEmpty()) return false;
		out.addAll(found);
		return true;
	}

	/**
	 * Vendor conventions above MQTT: announcements, availability, and names per
	 * service, so a later reading on an announced topic wears the announced name
	 * and unit. The memory of announcements is bounded.
	 */
	static final class MqttConventions {
		/** Home Assistant announcements: homeassistant/<type>/[node/]<object>/config */
		private static final Pattern DISCOVERY = Pattern.compile("^homeassistant/[^/]+/(?:[^/]+/)?[^/]+/config$");
		/** Tasmota announcements: tasmota/discovery/<12 hex MAC>/config or sensors */
		private static final Pattern TASMOTA_DISCOVERY = Pattern.compile("^tasmota/discovery/([0-9A-Fa-f]{12})/(config|sensors)$");
		/** ESPHome state topics: <node>/<domain>/<object>/state */
		private static final Pattern ESPHOME_STATE = Pattern.compile(
				"^([^/]+)/(sensor|binary_sensor|text_sensor|switch|number|select|button|cover|fan|light|climate|lock|valve|event)/([^/]+)/state$");
		/** A Home Assistant value_template merely selecting a key: {{ value_json.name }} */
		private static final Pattern TEMPLATE = Pattern.compile("value_json\\.([\\w.]+)");
		/** Availability payloads. */
		private static final Pattern AVAILABILITY = Pattern.compile("(?i)^(online|offline|true|false)$");

		/** Zigbee2MQTT measurement units by the last JSON key. */
		private static final Map<String, String> Z2M_UNITS = map(
				"temperature", "°C", "local_temperature", "°C", "humidity", "%", "battery", "%",
				"pressure", "hPa", "illuminance", "lx", "illuminance_lux", "lx", "co2", "ppm",
				"pm25", "µg/m³", "pm10", "µg/m³", "linkquality", "lqi", "power", "W",
				"current", "A", "energy", "kWh", "soil_moisture", "%", "formaldehyd", "mg/m³");

		/** Tasmota measurement units by JSON key. */
		private static final Map<String, String> TASMOTA_UNITS = map(
				"temperature", "°C", "humidity", "%", "dewpoint", "°C", "pressure", "hPa",
				"seapressure", "hPa", "illuminance", "lx", "carbondioxide", "ppm", "eco2", "ppm",
				"tvoc", "ppb", "voltage", "V", "current", "A", "power", "W", "apparentpower", "VA",
				"reactivepower", "var", "total", "kWh", "today", "kWh", "yesterday", "kWh",
				"period", "Wh", "frequency", "Hz", "pm2.5", "µg/m³", "pm10", "µg/m³",
				"distance", "mm");

		/** Shelly measurement units by the last topic level. */
		private static final Map<String, String> SHELLY_UNITS = map(
				"temperature", "°C", "temperature_f", "°F", "humidity", "%", "battery", "%",
				"power", "W", "energy", "Wmin", "voltage", "V", "current", "A",
				"total", "Wh", "total_returned", "Wh", "reactive_power", "var", "lux", "lx");

		/** Fixed display names for keys that plain capitalisation renders badly. */
		private static final Map<String, String> WORDS = map(
				"linkquality", "Link quality", "pm25", "PM2.5", "pm10", "PM10", "co2", "CO2", "voc", "VOC");

		private static Map<String, String> map(String... kv) {
			Map<String, String> m = new HashMap<>();
			// A trailing key without a value is ignored.
			for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
			return m;
		}

		/** The value of the first of the keys that holds a scalar in the map, as
		 *  text; empty when there is none. */
		private static String text(Object map, String... keys) {
			if (map instanceof Map) {
				for (String k : keys) {
					Object v = ((Map<?, ?>) map).get(k);
					// The first key holding a scalar wins, and numbers become their text: 21.5
					// gives "21.5".
					if (v != null && !(v instanceof Map) && !(v instanceof List)) return String.valueOf(v);
				}
			}
			return "";
		}

		/** A key made readable: dots, slashes and underscores become spaces and an
		 *  all-lowercase result takes a capital; well-known keys use fixed names. */
		static String words(String key) {
			String k = key == null ? "" : key.trim();
			// "soil_moisture" becomes "Soil moisture", while mixed-case keys such as "Switch1"
			// keep their case.
			if (WORDS.containsKey(k.toLowerCase(Locale.ROOT))) return WORDS.get(k.toLowerCase(Locale.ROOT));
			String s = k.replace('.', ' ').replace('/', ' ').replace('_', ' ').replaceAll("\\s+", " ").trim();
			if (s.isEmpty()) return s;
			return s.equals(s.toLowerCase(Locale.ROOT)) ? Character.toUpperCase(s.charAt(0)) + s.substring(1) : s;
		}

		/** The device a topic names by its convention, with the system that named
		 *  it: {@code "bath-relay (Tasmota)"}; empty when the topic names none.
		 *  Zigbee2MQTT's {@code bridge} is a service, not a device. */
		static String deviceOf(String topic) {
			String[] t = topic.split("/");
			if (t.length >= 2 && "zigbee2mqtt".equals(t[0]) && !"bridge".equals(t[1])) return t[1] + " (Zigbee2MQTT)";
			if (t.length >= 3 && ("tele".equals(t[0]) || "stat".equals(t[0]) || "cmnd".equals(t[0]))) return t[1] + " (Tasmota)";
			if (t.length >= 3 && "shellies".equals(t[0])) return t[1] + " (Shelly)";
			// Homie attribute topics contain a "$" level and name no device.
			if (t.length >= 4 && "homie".equals(t[0]) && !topic.contains("/$")) return t[1] + " (Homie)";
			Matcher e = ESPHOME_STATE.matcher(topic);
			if (e.matches()) return e.group(1) + " (ESPHome)";
			return "";
		}

		/** Replaces whatever was found with one record of the given kind. */
		private static void only(List<CommonRecord> found, CommonRecord.Kind kind, String device,
				String reported, String message) {
			found.clear();
			CommonRecord r = record(kind, message);
			r.device = device;
			r.deviceReported = reported;
			found.add(r);
		}

		/** Gives a number value the unit, when a unit is known. */
		private static void unit(CommonRecord r, String unit) {
			if (unit == null || unit.isEmpty() || r.value == null || r.value.type != CommonValue.Type.NUMBER) return;
			r.value = CommonValue.number(r.value.number, unit);
		}

		private static String last(String path) {
			return (path.contains(".") ? path.substring(path.lastIndexOf('.') + 1) : path)
					.toLowerCase(Locale.ROOT);
		}

		void apply(final String topic, final String text, final List<CommonRecord> found) {
			final String payload = text == null ? "" : text.trim();
			Object root = payload.startsWith("{") ? json(payload) : null;

			// Announcements are handled first, so their configuration JSON is never read as
			// readings. The stored key pairs the state topic with the key value_template picks,
			// e.g. "home/env|temperature".
			if (root instanceof Map && DISCOVERY.matcher(topic).matches()) {
				Map<?, ?> m = (Map<?, ?>) root;
				Object device = m.get("device") != null ? m.get("device") : m.get("dev");
				String state = text(m, "state_topic", "stat_t");
				Matcher key = TEMPLATE.matcher(text(m, "value_template", "val_tpl"));
				String name = text(m, "name");
				String deviceName = text(device, "name");
				// With no template the key ends in "|", the form ESPHome state topics look up; a
				// missing state topic gives a key starting with "|".
				discovered.put(state + "|" + (key.find() ? key.group(1) : ""),
						new String[]{name, text(m, "unit_of_measurement", "unit_of_meas"), deviceName});
				String byTopic = deviceOf(state);
				// The device prefers the convention of the state topic, then the announced device
				// name, then the topic itself.
				only(found, CommonRecord.Kind.PRESENCE, byTopic.isEmpty() ? deviceName.isEmpty() ? "topic " + state : deviceName : byTopic,
						deviceName, "a device announces " + (name.isEmpty() ? "an entity" : name));
				CommonRecord r = found.get(0);
				r.detail("manufacturer", text(device, "manufacturer", "mf"));
				r.detail("model", text(device, "model", "mdl"));
				r.detail("software", text(device, "sw_version", "sw"));
				return;
			}

			Matcher td = TASMOTA_DISCOVERY.matcher(topic);
			if (td.matches()) {
				if ("config".equals(td.group(2)) && root instanceof Map) {
					String t = text(root, "t");
					only(found, CommonRecord.Kind.PRESENCE, t.isEmpty() ? "topic " + topic : t + " (Tasmota)",
							text(root, "dn"), "Tasmota device announces itself");
					CommonRecord r = found.get(0);
					r.detail("model", text(root, "md"));
					r.detail("firmware", text(root, "sw"));
					r.detail("MAC", text(root, "mac"));
					r.detail("host name", text(root, "hn"));
				} else {
					only(found, CommonRecord.Kind.OTHER, "", "", "Tasmota discovery: list of the device's sensors");
				}
				return;
			}

			// ChirpStack and The Things Network wrap the radio message in MQTT.
			if (root instanceof Map && (((Map<?, ?>) root).get("uplink_message") instanceof Map
					|| ((Map<?, ?>) root).get("deviceInfo") instanceof Map)) {
				lorawan((Map<?, ?>) root, found);
				return;
			}

			String[] t = topic.split("/");
			String lastLevel = t[t.length - 1];
			String device = deviceOf(topic);

			if (t.length >= 2 && "zigbee2mqtt".equals(t[0])) {
				if ("bridge".equals(t[1])) {
					only(found, CommonRecord.Kind.OTHER, "", "",
							"Zigbee2MQTT bridge " + topic.substring(t[0].length() + t[1].length() + 2) + ": "
									+ (payload.length() > 80 ? payload.substring(0, 80) + "..." : payload));
					return;
				}
				if (t.length >= 3 && ("availability".equals(lastLevel) || "set".equals(lastLevel) || "get".equals(lastLevel))) {
					only(found, "availability".equals(lastLevel) ? CommonRecord.Kind.OTHER : CommonRecord.Kind.REQUEST,
							device, t[1], "Zigbee2MQTT " + lastLevel + ": " + payload);
					return;
				}
				// Levels after the device prefix each point: on zigbee2mqtt/kitchen/l1 a reading
				// "state" becomes point "l1 > state", named "l1 State".
				String sub = String.join("/", java.util.Arrays.copyOfRange(t, 2, t.length));
				for (CommonRecord r : found) {
					String path = r.pointName;
					r.device = device;
					r.deviceReported = t[1];
					r.point = (sub.isEmpty() ? "" : sub + " > ") + path;
					r.pointName = (sub.isEmpty() ? "" : sub + " ") + words(path);
					unit(r, Z2M_UNITS.get(last(path)));
				}
				return;
			}

			if (t.length >= 3 && ("tele".equals(t[0]) || "stat".equals(t[0]) || "cmnd".equals(t[0]))) {
				tasmota(t, payload, root, device, found);
				return;
			}

			if (t.length >= 2 && "shellies".equals(t[0])) {
				shelly(t, payload, root, found);
				return;
			}

			Matcher e = ESPHOME_STATE.matcher(topic);
			if (e.matches()) {
				// ESPHome state topics carry a bare value, so the announcement is looked up with
				// an empty template key.
				String[] known = discovered.get(topic + "|");
				for (CommonRecord r : found) {
					r.device = device;
					r.point = e.group(2) + "/" + e.group(3);
					r.pointName = known != null && !known[0].isEmpty() ? known[0] : words(e.group(3));
					if (known != null) {
						r.deviceReported = known[2];
						unit(r, known[1]);
					}
				}
				// ESPHome reports a sensor without a value as "nan"; that is not a
				// reading.
				if ("nan".equalsIgnoreCase(payload)) {
					only(found, CommonRecord.Kind.OTHER, device, "", "sensor " + e.group(3) + " has no value (nan)");
				}
				return;
			}

			if (t.length == 2 && ("status".equals(lastLevel) || "availability".equals(lastLevel))
					&& AVAILABILITY.matcher(payload).matches()) {
				only(found, CommonRecord.Kind.OTHER, "", "", t[0] + " availability: " + payload);
				return;
			}

			// An announced name or unit for this topic and point completes the
			// reading; Homie readings take the device from the topic.
			for (CommonRecord r : found) {
				String path = r.pointName.isEmpty() ? "" : r.pointName;
				// pointName still holds the raw JSON path here, which is what an announced
				// template key matches.
				String[] known = discovered.get(topic + "|" + path);
				if (known != null) {
					unit(r, known[1]);
					r.pointName = known[0].isEmpty() ? r.pointName : known[0];
					r.deviceReported = known[2];
				} else if (t.length >= 4 && "homie".equals(t[0])) {
					r.device = device;
				}
			}
		}

		/** The convention: tele/SENSOR and tele/STATE carry readings, tele/LWT is
		 *  availability, stat/ answers commands, cmnd/ carries the command itself. */
		private static void tasmota(String[] t, String payload, Object root, String device, List<CommonRecord> found) {
			String kind = t[t.length - 1];
			if ("cmnd".equals(t[0])) {
				only(found, CommonRecord.Kind.REQUEST, device, "", "command " + kind + (payload.isEmpty() ? "" : " " + payload));
				return;
			}
			if ("LWT".equals(kind)) {
				only(found, "online".equalsIgnoreCase(payload) ? CommonRecord.Kind.PRESENCE : CommonRecord.Kind.OTHER,
						device, "", "Tasmota device is " + payload.toLowerCase(Locale.ROOT));
				return;
			}
			boolean state = "tele".equals(t[0]) && "STATE".equals(kind);
			boolean sensor = "tele".equals(t[0]) && "SENSOR".equals(kind);
			boolean result = "stat".equals(t[0]) && "RESULT".equals(kind);
			// A POWER topic counts only when its payload is not JSON; its reading is then named
			// after the topic level, as a bare payload has no key.
			boolean power = "stat".equals(t[0]) && kind.matches("POWER\\d*") && root == null;
			if (!state && !sensor && !result && !power) {
				only(found, CommonRecord.Kind.OTHER, device, "", "Tasmota " + t[0] + " " + kind);
				return;
			}
			// Only on/off and number values are kept, on STATE only the POWER
			// switches, and never the time, id or uptime keys.
			boolean fahrenheit = "F".equals(text(root, "TempUnit"));
			List<CommonRecord> keep = new ArrayList<>();
			for (CommonRecord r : found) {
				String path = power ? kind : r.pointName;
				// Switch1.Action in a RESULT is reported under the switch, Switch1.
				if (result && path.matches("Switch\\d+\\.Action")) path = path.substring(0, path.indexOf('.'));
				String leaf = last(path);
				boolean onOff = r.value != null && r.value.type == CommonValue.Type.ON_OFF;
				boolean number = r.value != null && r.value.type == CommonValue.Type.NUMBER;
				if (state && !path.matches("POWER\\d*") || (!onOff && !number) || "time".equals(leaf)
						|| "id".equals(leaf) || "uptimesec".equals(leaf)) continue;
				r.device = device;
				r.point = path;
				r.pointName = words(path);
				unit(r, fahrenheit && ("temperature".equals(leaf) || "dewpoint".equals(leaf)) ? "°F"
						: TASMOTA_UNITS.get(leaf));
				keep.add(r);
			}
			found.clear();
			found.addAll(keep);
			// A STATE with nothing kept still shows the device is alive.
			if (found.isEmpty()) {
				only(found, state ? CommonRecord.Kind.PRESENCE : CommonRecord.Kind.OTHER, device, "",
						state ? "Tasmota device reports its state (alive)" : "Tasmota " + kind + " without readings");
			}
		}

		/** Shelly posts one value per topic under shellies/<device>/..., such as
		 *  the relays (relay/0, relay/1) and their power metering. */
		private static void shelly(String[] t, String payload, Object root, List<CommonRecord> found) {
			if (t.length == 2) {
				only(found, CommonRecord.Kind.OTHER, "", "", "Shelly " + t[1]);
				return;
			}
			String device = t[1] + " (Shelly)";
			String rest = String.join("/", java.util.Arrays.copyOfRange(t, 2, t.length));
			if ("online".equals(rest)) {
				only(found, "true".equalsIgnoreCase(payload) ? CommonRecord.Kind.PRESENCE : CommonRecord.Kind.OTHER,
						device, "", "Shelly device is " + ("true".equalsIgnoreCase(payload) ? "online" : "offline"));
				return;
			}
			if ("announce".equals(rest) || "info".equals(rest)) {
				only(found, CommonRecord.Kind.PRESENCE, device, "", "Shelly device announces itself");
				CommonRecord r = found.get(0);
				r.detail("model", text(root, "model"));
				r.detail("firmware", text(root, "fw_ver"));
				r.detail("MAC", text(root, "mac"));
				return;
			}
			// JSON payloads on other Shelly topics are summarised, not read; only single-value
			// topics become readings.
			if (rest.endsWith("command") || rest.endsWith("act_reasons") || root != null) {
				only(found, rest.endsWith("command") ? CommonRecord.Kind.REQUEST : CommonRecord.Kind.OTHER, device, "", "Shelly " + rest);
				return;
			}
			String leaf = t[t.length - 1];
			// "sensor/temperature" is named "Temperature" but keeps its full point; the unit comes
			// from the last topic level.
			String named = rest.startsWith("sensor/") ? rest.substring(7) : rest;
			for (CommonRecord r : found) {
				r.device = device;
				r.point = rest;
				r.pointName = words(named);
				unit(r, SHELLY_UNITS.get(leaf.toLowerCase(Locale.ROOT)));
			}
		}

		/** The Things Network ({@code uplink_message}) and ChirpStack
		 *  ({@code deviceInfo}) put the radio message inside MQTT: readings a
		 *  decoder already made, or else the raw bytes tried as Cayenne LPP, and the
		 *  first gateway's signal strength and signal to noise ratio. */
		@SuppressWarnings("unchecked")
		private static void lorawan(Map<?, ?> m, List<CommonRecord> found) {
			found.clear();
			// The Things Network nests the message under uplink_message and names the device in
			// end_device_ids; ChirpStack keeps both at the top level, the device under deviceInfo.
			boolean things = m.get("uplink_message") instanceof Map;
			Map<?, ?> up = things ? (Map<?, ?>) m.get("uplink_message") : m;
			Object ids = things ? m.get("end_device_ids") : m.get("deviceInfo");
			String device = things ? text(ids, "device_id", "dev_eui") : text(ids, "deviceName", "devEui");
			Object decoded = things ? up.get("decoded_payload") : up.get("object");
			if (decoded instanceof Map) {
				numbers("", "", decoded, found, 0);
			} else {
				String raw = text(up, things ? "frm_payload" : "data");
				try {
					// Without decoded readings the raw payload is tried as Base64 Cayenne LPP;
					// anything that does not decode fully is kept as text in the content detail.
					if (raw.isEmpty() || !cayenne(Base64.getDecoder().decode(raw), found)) {
						CommonRecord r = record(CommonRecord.Kind.OTHER,
								"radio message whose content is not decoded by the network server");
						r.detail("content", raw);
						found.add(r);
					}
				} catch (IllegalArgumentException e) {
					found.add(record(CommonRecord.Kind.OTHER, "radio message without readable content"));
				}
			}
			Object radios = things ? up.get("rx_metadata") : up.get("rxInfo");
			// Only the first gateway in the list gives signal readings.
			if (radios instanceof List && !((List<?>) radios).isEmpty() && ((List<?>) radios).get(0) instanceof Map) {
				Map<?, ?> radio = (Map<?, ?>) ((List<?>) radios).get(0);
				if (radio.get("rssi") instanceof Number) found.add(reading("Signal strength", "Signal strength",
						((Number) radio.get("rssi")).doubleValue(), "dBm"));
				if (radio.get("snr") instanceof Number) found.add(reading("Signal to noise", "Signal to noise",
						((Number) radio.get("snr")).doubleValue(), "dB"));
			}
			for (CommonRecord r : found) {
				r.device = (device.isEmpty() ? "radio device" : device) + " (LoRaWAN)";
				r.deviceReported = "LoRaWAN device " + text(ids, things ? "dev_eui" : "devEui");
			}
		}

		/** Announced {name, unit, device name} by state topic and template key,
		 *  least recently used entries dropped beyond 20000. */
		private final java.util.Map<String, String[]> discovered =
				new java.util.LinkedHashMap<String, String[]>(256, 0.75f, true) {
					private static final long serialVersionUID = 1L;
					@Override
					protected boolean removeEldestEntry(java.util.Map.Entry<String, String[]> eldest) {
						// Access order (the true argument) makes every get count as a use, so the
						// least recently used announcement is dropped once more than 20000 are
						// held.
						return size() > 20000;
					}
				};
	}

	/**
	 * CoAP: the Uri-Path options of a request name the resource, the answer is
	 * matched to it by token within the flow, and a JSON or bare number payload
	 * becomes readings.
	 */
	static final class Coap implements ProtocolParser {
		@Override public Protocol protocol() { return Protocol.COAP; }
		@Override public String version() { return "1"; }

		/** Reads the options, appending the Uri-Path segments to path; returns
		 *  where the payload starts, or null for a malformed message. */
		static int[] options(byte[] d, StringBuilder path) {
			// The top two bits must be 01 (version 1) and the low four bits hold the token length,
			// where 9 to 15 are rejected.
			if (d.length < 4 || (d[0] & 0xC0) != 0x40 || (d[0] & 0x0F) > 8) return null;
			int tkl = d[0] & 0x0F;
			int p = 4 + tkl;
			int number = 0;
			while (p < d.length) {
				// 0xFF marks the payload, and a marker with nothing after it is malformed. A
				// message with no marker returns d.length, meaning no payload.
				if ((d[p] & 0xFF) == 0xFF) return p + 1 < d.length ? new int[]{p + 1, 1} : null;
				int delta = (d[p] & 0xF0) >> 4;
				int length = d[p] & 0x0F;
				p++;
				if (delta == 15 || length == 15) return null;
				// Nibble 13 adds one extension byte (13 plus its value) and 14 adds two (269 plus
				// their value); 15 was rejected above.
				if (delta == 13 && p < d.length) delta = 13 + (d[p++] & 0xFF);
				else if (delta == 14 && p + 1 < d.length) { delta = 269 + Bytes.u16(d, p); p += 2; }
				if (length == 13 && p < d.length) length = 13 + (d[p++] & 0xFF);
				else if (length == 14 && p + 1 < d.length) { length = 269 + Bytes.u16(d, p); p += 2; }
				// Option numbers are deltas from the previous option. 11 is Uri-Path, so a first
				// option byte 0xB4 followed by "temp" appends "/temp".
				number += delta;
				if (p + length > d.length) return null;
				if (number == 11 && path != null) path.append('/').append(new String(d, p, length, StandardCharsets.UTF_8));
				p += length;
			}
			return new int[]{d.length, 1};
		}

		/** LwM2M object id to a vocabulary word, where the number names one. */
		private static String object(String path) {
			// A route "/3303/0/5700" splits into "", "3303", "0", "5700": index 1 is the object
			// and index 3 the resource.
			String[] p = path.split("/");
			String name = p.length > 1 && "3303".equals(p[1]) ? "Temperature"
					: p.length > 1 && "3304".equals(p[1]) ? "Humidity"
					: p.length > 1 && "3301".equals(p[1]) ? "Illuminance"
					: p.length > 1 && "3323".equals(p[1]) ? "Pressure"
					: p.length > 3 && "3".equals(p[1]) && "9".equals(p[3]) ? "Battery" : "";
			// Only the sensed-value resources (5700, and 9 for the battery) name a
			// reading.
			return p.length > 3 && ("5700".equals(p[3]) || "9".equals(p[3])) ? name : "";
		}

		@Override
		public List<CommonRecord> parse(Capture c, ParseContext context) {
			List<CommonRecord> out = new ArrayList<>();
			byte[] d = c.data;
			Map<String, Object> memory = context.conversation(Protocol.COAP, c.flowKey());
			StringBuilder path = new StringBuilder();
			int[] at = options(d, path);
			int code = d.length > 1 ? d[1] & 0xFF : 0;
			// The token never runs past what follows the 4-byte header, so a cut message still
			// gives a key.
			String token = Bytes.hex(d, 4, d.length >= 4 ? Math.min(d[0] & 0x0F, d.length - 4) : 0);
			// Codes 0x01 to 0x04 are the request methods; 0x45 is 2.05 Content.
			boolean request = code >= 0x01 && code <= 0x04;
			String where = request ? path.toString() : (String) memory.get("asked " + token);
			// Storing the path under the token lets the answer, which carries no Uri-Path, be
			// named after the resource asked for in the same flow.
			if (request && path.length() > 0) memory.put("asked " + token, path.toString());
			String payload = at != null && at[0] < d.length ? Bytes.utf8OrNull(d, at[0], d.length - at[0]) : null;
			String server = request ? c.destinationHost : c.sourceHost;
			if (payload != null && (code == 0x02 || code == 0x03 || code == 0x45)) {
				String prefix = where != null && !where.isEmpty() ? where + " > " : "";
				Object root = payload.trim().startsWith("{") || payload.trim().startsWith("[") ? json(payload) : null;
				if (root != null) numbers(prefix, "", root, out, 0);
				else if (payload.trim().matches("[+-]?\\d+(\\.\\d+)?")) {
					// A bare number takes its name and unit from the LwM2M route that
					// was asked, else the raw route.
					String named = where == null ? "" : object(where);
					out.add(reading(where != null && !where.isEmpty() ? where : "value",
							named.isEmpty() ? where == null ? "value" : where : named,
							Double.parseDouble(payload.trim()),
							"Temperature".equals(named) ? "°C" : "Humidity".equals(named) || "Battery".equals(named) ? "%" : ""));
				}
			}
			if (out.isEmpty()) out.add(record(request ? CommonRecord.Kind.REQUEST : CommonRecord.Kind.OTHER,
					request ? "request for " + path : "answer or message without a readable value"));
			// POST and PUT carry the device's own data, so their sender is the device. For other
			// requests it is the addressed server, and for answers their source.
			for (CommonRecord r : out) r.device = "device at " + (request && (code == 0x02 || code == 0x03) ? c.sourceHost : server);
			return out;
		}
	}

	/**
	 * AMQP 0-9-1: the protocol header opens a connection; a Basic.Publish method
	 * frame gives the routing key of its channel, and a JSON body frame on that
	 * channel becomes readings named under that key.
	 */
	static final class Amqp implements ProtocolParser {
		@Override public Protocol protocol() { return Protocol.AMQP; }
		@Override public String version() { return "1"; }

		/** Number of whole frames (type 1 to 8, ending in 0xCE) the data consists
		 *  of, or 0 when it is not frames throughout. */
		static int frames(byte[] d) {
			int p = 0;
			int n = 0;
			while (p < d.length) {
				// A frame is a type byte, a 2-byte channel, a 4-byte size, the payload and the
				// 0xCE end byte, so 8 bytes besides the payload.
				if (d.length - p < 8 || d[p] < 1 || d[p] > 8) return 0;
				long size = Bytes.u32(d, p + 3);
				// size is checked against the remaining bytes first, so the end-byte index stays
				// inside the array.
				if (size > d.length - p - 8 || (d[(int) (p + 7 + size)] & 0xFF) != 0xCE) return 0;
				p += 8 + (int) size;
				n++;
			}
			return n;
		}

		@Override
		public List<CommonRecord> parse(Capture c, ParseContext context) {
			List<CommonRecord> out = new ArrayList<>();
			byte[] d = c.data;
			Map<String, Object> memory = context.conversation(Protocol.AMQP, c.flowKey());
			// The 0-9-1 header is "AMQP" then 0 0 9 1; a nonzero byte 4 or 5 is reported as 1.0.
			if (d.length >= 8 && d[0] == 'A' && d[1] == 'M' && d[2] == 'Q' && d[3] == 'P') {
				out.add(record(CommonRecord.Kind.PRESENCE, d[4] == 0 && d[5] == 0
						? "a client opens a message queue connection (version 0-" + d[6] + "-" + d[7] + ")"
						: "a client opens a message queue connection (version 1.0, whose messages this build does not read)"));
			} else {
				int p = 0;
				while (p + 8 <= d.length) {
					int type = d[p];
					int channel = Bytes.u16(d, p + 1);
					long frameSize = Bytes.u32(d, p + 3);
					// A frame cut off by the capture ends the scan, and its bytes are not read.
					if (frameSize > d.length - p - 8) break;
					int size = (int) frameSize;
					// Class 60 (0x3C) method 40 (0x28) is Basic.Publish. Size 8 or more covers
					// class, method, reserved short and exchange length byte.
					if (type == 1 && size >= 8 && Bytes.u16(d, p + 7) == 0x003C && Bytes.u16(d, p + 9) == 0x0028) {
						// Basic.Publish: reserved short, exchange name, then the routing key.
						int exchange = d[p + 13] & 0xFF;
						// key points at the routing key's length byte; the key is read only while
						// that byte lies inside the frame, else an empty key is stored.
						int key = p + 14 + exchange;
						memory.put("key " + channel, key < p + 7 + size ? Bytes.ascii(d, key + 1, d[key] & 0xFF) : "");
					} else if (type == 3) {
						String text = Bytes.utf8OrNull(d, p + 7, size);
						Object root = text != null && (text.trim().startsWith("{") || text.trim().startsWith("[")) ? IotParsers.json(text) : null;
						Object key = memory.get("key " + channel);
						if (root != null) IotParsers.numbers(key != null && !String.valueOf(key).isEmpty()
								? key + " > " : "", "", root, out, 0);
					}
					p += 8 + size;
				}
				if (out.isEmpty()) out.add(record(CommonRecord.Kind.OTHER, "message queue frames without a readable message"));
			}
			for (CommonRecord r : out) r.device = "sender at " + c.sourceHost;
			return out;
		}
	}

	/**
	 * HTTP JSON: a POST or PUT with a JSON body, as weather stations and loggers
	 * send their readings. The numbers become readings named by their JSON path,
	 * the device by the sender and the request path.
	 */
	static final class HttpJson implements ProtocolParser {
		@Override public Protocol protocol() { return Protocol.HTTP_JSON; }
		@Override public String version() { return "1"; }

		static String body(byte[] d, String[] path) {
			// Only buffers of at least 30 bytes starting with 'P' are decoded, which leaves out
			// everything but POST and PUT before any text work.
			String text = d.length >= 30 && d[0] == 'P' ? Bytes.utf8OrNull(d, 0, d.length) : null;
			Matcher m = text == null ? null : POST.matcher(text);
			int end = text == null ? -1 : text.indexOf("\r\n\r\n");
			if (m == null || !m.find() || end < 0
					|| !text.substring(0, end).toLowerCase(Locale.ROOT).contains("content-type: application/json")) return null;
			String body = text.substring(end + 4).trim();
			// The path is set only after the headers pass, so it stays null for anything that is
			// not a JSON POST or PUT.
			if (path != null) path[0] = m.group(2);
			return body.startsWith("{") || body.startsWith("[") ? body : null;
		}

		static final Pattern POST = Pattern.compile("^(POST|PUT) (\\S+) HTTP/1\\.[01]\r\n");

		@Override
		public List<CommonRecord> parse(Capture c, ParseContext context) {
			List<CommonRecord> out = new ArrayList<>();
			String[] path = new String[1];
			Object root = json(body(c.data, path));
			if (root != null) numbers("", "", root, out, 0);
			if (out.isEmpty()) out.add(record(CommonRecord.Kind.OTHER, "posted JSON without numbers, or cut by the network"));
			for (CommonRecord r : out) {
				// The device names the path without its query; the detail keeps the full path.
				r.device = "sender " + c.sourceHost + " to " + (path[0] == null ? "" : path[0].split("\\?")[0]);
				r.detail("posted to", c.destination() + (path[0] == null ? "" : path[0]));
			}
			return out;
		}
	}

	/**
	 * Z-Wave Serial API frames from a controller stick: Multilevel Sensor, Binary
	 * Switch, Binary Sensor and Battery reports become readings, and Security
	 * (0x98) or Security 2 (0x9F) encapsulated reports are recorded as encrypted.
	 */
	static final class ZwaveSerial implements ProtocolParser {
		@Override public Protocol protocol() { return Protocol.ZWAVE_SERIAL; }
		@Override public String version() { return "1"; }

		static boolean frame(byte[] d) {
			// The frame starts with 0x01, and its length byte counts everything after itself
			// including the checksum, so it equals the array length minus 2.
			return d.length >= 5 && d[0] == 0x01 && (d[1] & 0xFF) == d.length - 2 && zwaveChecksum(d);
		}

		private static boolean zwaveChecksum(byte[] d) {
			int x = 0xFF;
			// The checksum is 0xFF XORed with every byte from the length byte through the last
			// data byte; for 01 03 00 04 it is 0xF8.
			for (int i = 1; i < d.length - 1; i++) x ^= d[i] & 0xFF;
			return x == (d[d.length - 1] & 0xFF);
		}

		@Override
		public List<CommonRecord> parse(Capture c, ParseContext context) {
			List<CommonRecord> out = new ArrayList<>();
			byte[] d = c.data;
			int node = d.length > 5 ? d[5] & 0xFF : 0;
			// Request (type 0) of function 4, application command handler: status,
			// node, length, then the command.
			if (d.length >= 10 && d[2] == 0x00 && d[3] == 0x04) {
				// In this layout d[4] is the status, d[5] the node, d[6] the command length and
				// d[7] the command class, with the report code after it.
				int command = 7;
				int kind = d[command] & 0xFF;
				int report = d[command + 1] & 0xFF;
				if (kind == 0x31 && report == 5 && d.length >= command + 5) {
					int type = d[command + 2] & 0xFF;
					int precision = (d[command + 3] & 0xE0) >> 5;
					int scale = (d[command + 3] & 0x18) >> 3;
					int size = d[command + 3] & 0x07;
					// The first value byte stays signed and the rest are shifted in unsigned, so
					// the value is a signed number of size bytes. With precision byte 0x22
					// (precision 1, scale 0, size 2), bytes 0x00 0xEB give 235, so 23.5 °C, and
					// bytes 0xFF 0x9C give -100, so -10.0 °C.
					long v = d[command + 4];
					// Value bytes stop before the checksum byte, so a short frame yields fewer
					// bytes than size claims rather than reading the checksum.
					for (int i = 1; i < size && command + 4 + i < d.length - 1; i++) v = v << 8 | d[command + 4 + i] & 0xFF;
					String name = type == 1 ? "Temperature" : type == 5 ? "Humidity" : type == 3 ? "Illuminance" : type == 4 ? "Power" : "Sensor type " + type;
					String unit = type == 1 ? scale == 0 ? "°C" : "°F" : type == 5 ? "%" : type == 3 ? scale == 0 ? "%" : "lx" : type == 4 && scale == 0 ? "W" : "";
					out.add(reading(name, name, v / Math.pow(10, precision), unit));
				} else if ((kind == 0x25 || kind == 0x30) && report == 3) {
					CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
					r.point = kind == 0x25 ? "Switch" : "Sensor";
					r.pointName = r.point;
					// Any nonzero value counts as on.
					r.value = CommonValue.onOff(d[command + 2] != 0, null);
					out.add(r);
				} else if (kind == 0x80 && report == 3) {
					// 0xFF is the battery-low warning and is recorded as 0 %.
					out.add(reading("Battery", "Battery", (d[command + 2] & 0xFF) == 0xFF ? 0 : d[command + 2] & 0xFF, "%"));
				} else if (kind == 0x9F || kind == 0x98) {
					out.add(record(CommonRecord.Kind.PRESENCE, "the node reports in encrypted form; its values need the network key"));
				}
			}
			if (out.isEmpty()) out.add(record(CommonRecord.Kind.OTHER, "controller stick message without a report this build reads"));
			for (CommonRecord r : out) {
				r.device = "node " + node + " on " + c.sourceHost;
				r.deviceReported = "Z-Wave node " + node;
			}
			return out;
		}
	}
}
