/*
 * Decodes captured OPC UA binary TCP traffic into common records, one capture at a time. parse
 * walks the capture chunk by chunk using each 8-byte chunk header, chunk dispatches on the
 * three-letter type, message handles MSG and CLO chunks and joins multi-chunk sequences, and body
 * decodes the service by its type id. A Session kept in the context's conversation memory for the
 * flow carries the endpoint, server side, security policy and pending request and handle maps
 * across captures, so read answers and publish notifications can be named by nodes seen in earlier
 * requests and browse answers. Every decoding helper advances one In cursor, which throws when a
 * field runs past its bounds; parse turns such a failure into an unreadable record and goes on
 * with the next chunk.
 */
package com.rensavik.bhairava.bbta.listener.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** OPC UA, reading TCP opc.tcp, by peeling its layers: transport, message security, service. Plain chunks are
 * read, chunked messages joined first; encrypted channels report that their content is unreadable without keys. */
final class OpcUaParser implements ProtocolParser {

	@Override
	public Protocol protocol() {
		return Protocol.OPCUA;
	}

	@Override
	public String version() {
		return "1";
	}

	private static final String NONE = "http://opcfoundation.org/UA/SecurityPolicy#None";
	/**
	 * Cap on a joined multi-chunk message: 4 * 1024 * 1024 = 4,194,304 bytes.
	 */
	static final int MAX_MESSAGE = 4 * 1024 * 1024;
	/**
	 * REMEMBERED bounds the long-lived item and name maps, PENDING the per-request maps; past
	 * either limit the oldest inserted entry is dropped.
	 */
	static final int REMEMBERED = 20_000, PENDING = 512;

	/** what a capture said, carried across the captures of one connection - filled in as the talk grows */
	private static final class Session {
		String endpoint = "", server = "", policy = ""; // the asked URL, the answering side, the security policy uri
		boolean plain;                                  // the channel sends its messages plainly
		boolean encryptedTold;                          // the reader was already told about the encrypted channel
		/**
		 * Keyed by "source requestId": the bodies joined so far of a chunked message, with
		 * partCount counting its chunks.
		 */
		final Map<String, ByteArrayOutputStream> parts = bounded(PENDING);
		final Map<String, Integer> partCount = bounded(PENDING);
		/**
		 * The entry is taken out when a later chunk with the same key arrives with no joined parts
		 * pending; that chunk is then reported as the unread last part.
		 */
		final Map<String, Boolean> notRead = bounded(PENDING);    // chunked message that is not read -> more parts follow
		final Map<Long, List<Asked>> reads = bounded(PENDING);    // request number -> what it asked
		final Map<Long, List<String>> creates = bounded(PENDING); // request number -> monitored items set up
		/**
		 * Key is "subscription:clientHandle", the same form name() builds when a publish answer
		 * arrives.
		 */
		final Map<String, Asked> items = bounded(REMEMBERED);     // handle key -> node and attribute
		final Map<String, String> names = bounded(REMEMBERED);    // node -> display name, from browse and read answers
	}

	/** a node and attribute a client asked for */
	private static final class Asked { String node; long attribute; }

	/**
	 * Insertion-ordered LinkedHashMap whose removeEldestEntry drops the first-inserted entry once
	 * a put pushes the size past the limit, e.g. the 513th distinct key in a PENDING map evicts
	 * the first; putting an existing key again does not move it.
	 */
	private static <K, V> Map<K, V> bounded(int size) {
		return new LinkedHashMap<K, V>() {
			private static final long serialVersionUID = 1L;
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > size;
			}
		};
	}

	/**
	 * Splits the capture into chunks by their stated sizes and decodes each against the flow's
	 * session, then stamps every resulting record with device, reported device and source address.
	 */
	@Override
	public List<CommonRecord> parse(Capture c, ParseContext context) {
		List<CommonRecord> out = new ArrayList<>();
		Map<String, Object> memory = context.conversation(protocol(), c.flowKey());
		Session s = (Session) memory.get("session");
		// The session is created lazily on the first capture of a flow and lives in the
		// conversation memory until a CLO capture removes it.
		if (s == null) memory.put("session", s = new Session());
		byte[] d = c.data;
		int pos = 0;
		while (pos < d.length) {
			// A chunk header is 8 bytes: three type letters, one kind byte and a 32-bit
			// little-endian size that counts the header too.
			if (d.length - pos < 8) {
				out.add(unreadable("data does not start with a chunk header at offset " + pos));
				break;
			}
			long size = Bytes.u32le(d, pos + 4);
			// A size below 8 could not advance pos past its own header (0 would loop forever); a
			// size beyond the data, e.g. 100 at offset 0 in an 80-byte capture, stops the walk.
			if (size < 8 || pos + size > d.length) {
				out.add(unreadable("chunk of " + size + " bytes runs past the data heard"));
				break;
			}
			// Marks where this chunk's records start, so the loop below touches only them.
			int from = out.size();
			// A cursor overrun or bad number inside one chunk becomes an unreadable record; since
			// the chunk size is already known, the walk still moves on to the next chunk.
			try {
				chunk(c, s, d, pos, (int) size, out);
			} catch (RuntimeException e) {
				out.add(unreadable("chunk could not be read: " + e.getMessage()));
			}
			// attribute what the chunk gave: the answering side is known once any part of the talk showed it
			for (CommonRecord r : out.subList(from, out.size())) {
				// Device is only filled when the chunk left it empty, and only after some chunk of
				// the talk has revealed the server.
				if (r.device.isEmpty() && !s.server.isEmpty()) r.device = "server " + s.server;
				if (!s.endpoint.isEmpty()) r.deviceReported = "OPC UA server " + s.endpoint;
				r.address = c.source();
			}
			pos += (int) size;
		}
		// The session is forgotten once a capture opens with a CLO chunk, so a new connection
		// reusing the flow key starts from an empty session.
		if ("CLO".equals(Bytes.ascii(d, 0, 3)))
			memory.remove("session");
		return out;
	}

	/**
	 * Decodes one chunk by its type; the kind byte at offset 3 tells final, continued ('C') or
	 * aborted ('A') chunks apart, and the cursor starts after the 8-byte header.
	 */
	private void chunk(Capture c, Session s, byte[] d, int at, int size, List<CommonRecord> out) {
		String type = Bytes.ascii(d, at, 3);
		int kind = d[at + 3];
		In in = new In(d, at + 8, at + size);
		CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
		if ("HEL".equals(type)) {
			// Hello carries five 32-bit buffer and size settings before the endpoint URL.
			in.skip(20);
			s.endpoint = in.string();
			// The client sends the hello, so the server is the destination; for ACK it is the
			// source.
			s.server = c.destination();
			r.kind = CommonRecord.Kind.REQUEST;
			r.message = "a client connects to " + s.endpoint;
			out.add(r);
		} else if ("ACK".equals(type)) {
			s.server = c.source();
			r.kind = CommonRecord.Kind.PRESENCE;
			r.message = "OPC UA server accepts a connection";
			out.add(r);
		} else if ("ERR".equals(type)) {
			long code = in.u32();
			r.message = "connection refused or ended with an error: " + status(code) + " " + in.string();
			out.add(r);
		} else if ("OPN".equals(type)) {
			// Skips the secure channel id; the asymmetric security header begins with the policy
			// URI.
			in.skip(4);
			s.policy = in.string();
			// The channel counts as plain only under the None policy; message() can still set
			// plain from the body shape.
			s.plain = NONE.equals(s.policy);
			r.message = "secure channel being opened, security policy " + policyName(s.policy);
			out.add(r);
		} else if ("MSG".equals(type) || "CLO".equals(type)) {
			message(c, s, d, at, size, kind, "CLO".equals(type), out);
		} else {
			// Every chunk type not matched above, whatever its letters, gets this record.
			r.message = "reverse hello";
			out.add(r);
		}
	}

	private static String policyName(String uri) {
		return uri.contains("#") ? uri.substring(uri.indexOf('#') + 1) : uri;
	}

	/** the signature length the security policy adds to each chunk, -1 when it is not known */
	private static int signature(String policy) {
		String name = policyName(policy);
		if (policy.isEmpty()) return -1;
		if ("None".equals(name)) return 0;
		if ("Basic128Rsa15".equals(name) || "Basic256".equals(name)) return 20;
		if ("Basic256Sha256".equals(name) || "Aes128_Sha256_RsaOaep".equals(name) || "Aes256_Sha256_RsaPss".equals(name)) return 32;
		return -1;
	}

	/** one MSG or CLO chunk: plain chunks are read, their chunked sequences are joined first */
	private void message(Capture c, Session s, byte[] d, int at, int size, int kind, boolean close, List<CommonRecord> out) {
		// 24 bytes is the chunk header plus channel id, token id, sequence number and request id,
		// which sits at offset 20.
		if (size < 24) {
			out.add(unreadable("message chunk shorter than its headers"));
			return;
		}
		long requestId = Bytes.u32le(d, at + 20);
		// Including the source keeps the same request number from the two ends apart.
		String key = c.source() + " " + requestId;
		boolean first = !s.parts.containsKey(key);
		// a cleartext message body: binary encoding id and a service id this reader knows
		boolean looksPlain = size >= 28 && d[at + 24] == 1 && d[at + 25] == 0 && SERVICES.containsKey(Bytes.u16le(d, at + 26));
		// the body shape is the evidence: a live capture may open mid-talk, and this reader may miss the open chunk
		if (first && looksPlain)
			s.plain = true;
		// On a channel not known to be plain, only the first record after the policy is known is
		// PRESENCE; later chunks give OTHER records.
		if (!s.plain) {
			CommonRecord r = new CommonRecord(!s.encryptedTold && !s.policy.isEmpty() ? CommonRecord.Kind.PRESENCE : CommonRecord.Kind.OTHER);
			r.message = s.policy.isEmpty()
					? "content not readable: joined inside a message, or the channel is encrypted"
					: "OPC UA server heard; its channel is encrypted (" + policyName(s.policy) + "), values are not readable without the decryption key";
			s.encryptedTold |= !s.policy.isEmpty();
			if (s.server.isEmpty() && !s.policy.isEmpty()) r.detail("note", "which end is the server is not known yet");
			out.add(r);
			return;
		}
		int signature = signature(s.policy);
		// Drops the trailing signature from the readable end; with an unknown length (-1) nothing
		// is dropped.
		int end = at + size - Math.max(0, signature);
		// An abort discards whatever was joined for this key.
		if (kind == 'A') { // aborted: the sender gave up on the message
			s.parts.remove(key);
			s.partCount.remove(key);
			CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
			r.message = "message given up by its sender";
			out.add(r);
			return;
		}
		// A final chunk with no parts pending is a whole message, unless an earlier continued
		// chunk of it was left unread.
		if (kind != 'C' && first) {
			// a whole message in one chunk
			if (s.notRead.remove(key) != null) {
				CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
				r.message = "last part of a message in several chunks that is not read";
				out.add(r);
				return;
			}
			if (close) {
				CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
				r.message = "secure channel closed";
				out.add(r);
				return;
			}
			// With no known signature length the body runs to the chunk end.
			body(c, s, new In(d, at + 24, signature < 0 ? at + size : end), requestId, out);
			return;
		}
		// Only continued chunks reach here with an unknown signature, as parts are never started
		// without one; the key is noted so the final chunk is reported, not decoded.
		if (signature < 0) {
			// a signature length not stated in the channel is not guessed: the sequence is understood no further
			s.parts.remove(key);
			s.notRead.put(key, kind == 'C');
			out.add(unreadable("a message in several chunks on a channel whose opening was not heard is not read (the signature length is not known)"));
			return;
		}
		ByteArrayOutputStream whole = s.parts.get(key);
		if (whole == null) {
			whole = new ByteArrayOutputStream();
			s.parts.put(key, whole);
			s.partCount.put(key, 0);
		}
		// The check counts the whole incoming chunk, headers included, e.g. 4,190,000 bytes joined
		// plus an 8,192-byte chunk drops the message.
		if (whole.size() + size > MAX_MESSAGE) {
			s.parts.remove(key);
			out.add(unreadable("message larger than 4 MB is not read"));
			return;
		}
		// Only the service bytes between the 24 header bytes and the signature are appended, so
		// the joined body starts with the service type id.
		whole.write(d, at + 24, Math.max(0, end - (at + 24)));
		s.partCount.put(key, s.partCount.get(key) + 1);
		if (kind == 'C') {
			CommonRecord r = new CommonRecord(CommonRecord.Kind.OTHER);
			r.message = "part " + s.partCount.get(key) + " of a message in several chunks";
			out.add(r);
			return;
		}
		// The final chunk completes the message: it is decoded from the joined bytes and each
		// record notes the chunk count and up to the first 2048 bytes as hex.
		byte[] body = whole.toByteArray();
		int parts = s.partCount.get(key);
		s.parts.remove(key);
		s.partCount.remove(key);
		int from = out.size();
		body(c, s, new In(body, 0, body.length), requestId, out);
		for (CommonRecord r : out.subList(from, out.size())) {
			r.detail("carried in", parts + " chunks (" + body.length + " bytes)");
			r.rawHex = Bytes.hex(body, 0, Math.min(body.length, 2048));
		}
	}

	private static void other(List<CommonRecord> out, CommonRecord.Kind kind, String message) {
		CommonRecord r = new CommonRecord(kind);
		r.message = message;
		out.add(r);
	}

	/**
	 * Decodes one service body: the type id picks the decoder, known services set which end is the
	 * server, and every record gets the request id and policy.
	 */
	private void body(Capture c, Session s, In in, long requestId, List<CommonRecord> out) {
		String typeId = nodeId(in);
		// Only numeric ids map to services; a string or other form gives -1 and a "service s=..."
		// name, while a number too large for int throws, which parse reports as unreadable.
		int id = typeId.startsWith("i=") ? Integer.parseInt(typeId.substring(2)) : -1;
		String name = SERVICES.containsKey(id) ? SERVICES.get(id) : "service " + typeId;
		// The service fault (397) is an answer though its name lacks the suffix.
		boolean answer = name.endsWith(" answer") || id == 397;
		if (SERVICES.containsKey(id))
			s.server = answer ? c.source() : c.destination();
		int from = out.size();
		if (id == 631) { // read: what is asked is parsed so the answer can name its nodes and attributes
			requestHeader(in);
			// Max age is an 8-byte double, timestamps to return a 4-byte enum.
			in.skip(12); // max age, timestamps
			List<Asked> asked = new ArrayList<>();
			int n = in.count();
			for (int i = 0; i < n; i++)
				asked.add(readValueId(in));
			// Stored by request number alone, which the read answer uses to match its values by
			// position.
			s.reads.put(requestId, asked);
			other(out, CommonRecord.Kind.REQUEST, "a client reads " + asked.size() + " value(s)");
		} else if (id == 634) { // read answer
			long result = responseHeader(in);
			List<Asked> asked = s.reads.remove(requestId);
			int n = in.count();
			// Values are matched to requests by position, so only an exact count match is trusted.
			if (asked == null || asked.size() != n) {
				other(out, CommonRecord.Kind.OTHER, "read answer with " + n + " value(s); the request that names the nodes was not heard");
			} else {
				for (int i = 0; i < n; i++)
					read(s, asked.get(i), in, out);
				if (n == 0)
					other(out, CommonRecord.Kind.OTHER, "read answer without values (" + status(result) + ")");
			}
		} else if (id == 751) { // create monitored items: a client asks for unsolicited changes
			requestHeader(in);
			long subscription = in.u32();
			// Skips the timestamps-to-return field after the subscription id.
			in.skip(4);
			List<String> keys = new ArrayList<>();
			int n = in.count();
			for (int i = 0; i < n; i++) {
				Asked a = readValueId(in);
				in.skip(4); // monitoring mode
				long handle = in.u32(); // the client handle - published changes are told back with it
				in.skip(8); // sampling interval
				extension(in); // filter
				in.skip(5); // queue size, discard oldest
				String key = subscription + ":" + handle;
				s.items.put(key, a);
				keys.add(key);
			}
			s.creates.put(requestId, keys);
			other(out, CommonRecord.Kind.REQUEST, "a client asks to be told about changes of " + keys.size() + " item(s) in subscription " + subscription);
		} else if (id == 754) { // create monitored items: the server accepts or refuses each
			responseHeader(in);
			List<String> keys = s.creates.remove(requestId);
			int n = in.count();
			int refused = 0;
			for (int i = 0; i < n; i++) {
				long code = in.u32();
				// Monitored item id (4), revised sampling interval (8) and revised queue size (4).
				in.skip(16); // ids and the revised settings
				extension(in);
				// Top two bits 10 mean bad, e.g. 0x80340000 >>> 30 = 2; a refused item's handle
				// key is forgotten by its position in the request.
				if (code >>> 30 == 2) {
					refused++;
					if (keys != null && i < keys.size())
						s.items.remove(keys.get(i));
				}
			}
			other(out, CommonRecord.Kind.OTHER, "monitored items set up: " + (n - refused) + " accepted, " + refused + " refused");
		} else if (id == 829) {
			responseHeader(in);
			publish(s, in, out);
		} else if (id == 530) { // browse answer: node names and references, noted for later publishes and reads
			responseHeader(in);
			int learned = 0;
			int n = in.count();
			// Each browse result holds a status, a continuation point and its references; only
			// references with a display name are noted.
			for (int i = 0; i < n; i++) {
				in.skip(4); // status
				in.bytes(); // continuation point
				int m = in.count();
				for (int k = 0; k < m; k++) {
					nodeId(in); // reference type
					in.skip(1); // forward
					String node = nodeId(in);
					in.skip(2); // browse name namespace
					in.string(); // browse name
					String display = localizedText(in);
					in.skip(4); // node class
					nodeId(in); // type definition
					if (!display.isEmpty()) {
						s.names.put(node, display);
						learned++;
					}
				}
			}
			other(out, CommonRecord.Kind.OTHER, "browse answer: " + learned + " node name(s) noted");
		} else if (answer) {
			long result = responseHeader(in);
			other(out, CommonRecord.Kind.OTHER, name + ": " + status(result));
		} else {
			// Known request ids become REQUEST records; unknown service types stay OTHER.
			other(out, !answer && SERVICES.containsKey(id) ? CommonRecord.Kind.REQUEST : CommonRecord.Kind.OTHER, name);
		}
		for (CommonRecord r : out.subList(from, out.size())) {
			r.detail("request id", requestId);
			if (!s.policy.isEmpty())
				r.detail("security policy", policyName(s.policy));
		}
	}

	/** one value id of a read request: node, attribute, with the index range and the data encoding skimmed over */
	private static Asked readValueId(In in) {
		Asked a = new Asked();
		a.node = nodeId(in);
		a.attribute = in.u32();
		in.string(); // index range
		in.skip(2);
		in.string(); // data encoding name
		return a;
	}

	/** one data value of an answer, told against what was asked and the names noted so far */
	private void read(Session s, Asked asked, In in, List<CommonRecord> out) {
		CommonRecord r = dataValue(in);
		if (asked.attribute == 4) {
			// A name is kept only when the value has text and a real type, so a bad status leaves
			// an earlier name in place.
			if (r.value != null && !r.value.text.isEmpty() && r.value.type != CommonValue.Type.NONE)
				s.names.put(asked.node, r.value.text);
			other(out, CommonRecord.Kind.OTHER, "display name of " + asked.node + " read");
		} else if (asked.attribute != 13) {
			other(out, CommonRecord.Kind.OTHER, "attribute " + asked.attribute + " of " + asked.node + " read");
		} else {
			r.point = asked.node;
			r.pointName = s.names.containsKey(asked.node) ? s.names.get(asked.node) : "";
			r.detail("heard as", "read answer");
			out.add(r);
		}
	}

	/**
	 * Reads the publish answer fields up to the notification list, then decodes data change, event
	 * and status change notifications; other notification types are skipped.
	 */
	private void publish(Session s, In in, List<CommonRecord> out) {
		int from = out.size();
		long subscription = in.u32();
		in.skip(4L * in.count()); // available sequence numbers
		in.skip(1); // more notifications
		in.skip(4); // sequence number
		long publishTime = in.i64();
		int n = in.count();
		for (int i = 0; i < n; i++) {
			String type = nodeId(in);
			int encoding = in.u8();
			// Encoding 0 means the extension object has no body to skip.
			if (encoding == 0)
				continue;
			int length = in.i32();
			// Each notification gets its own cursor bounded by its stated length, so a field that
			// overruns throws inside it, and the outer cursor skips the full length whatever was
			// read.
			in.need(length);
			In body = new In(in.b, in.p, in.p + length);
			in.skip(length);
			if (encoding != 1)
				continue; // an encoded object that is not binary is not read
			// Each monitored item entry is a client handle followed by a DataValue.
			if ("i=811".equals(type)) { // data change notification
				int m = body.count();
				for (int k = 0; k < m; k++) {
					long handle = body.u32();
					CommonRecord r = dataValue(body);
					name(s, r, subscription, handle);
					r.detail("heard as", "data change");
					out.add(r);
				}
			} else if ("i=916".equals(type)) { // event notification
				int m = body.count();
				for (int k = 0; k < m; k++) {
					long handle = body.u32();
					CommonRecord r = new CommonRecord(CommonRecord.Kind.EVENT);
					StringBuilder fields = new StringBuilder();
					// Event fields are variants; readable texts are joined with "; " in field
					// order.
					int fn = body.count();
					for (int f = 0; f < fn; f++) {
						CommonValue v = variant(body);
						if (v.type != CommonValue.Type.NONE && !v.text.isEmpty())
							fields.append(fields.length() == 0 ? "" : "; ").append(v.text);
					}
					name(s, r, subscription, handle);
					r.state = "event";
					r.message = fields.length() == 0 ? "event without readable fields" : fields.toString();
					r.sourceTime = time(publishTime);
					out.add(r);
				}
			} else if ("i=820".equals(type)) { // status change notification
				long code = body.u32();
				CommonRecord r = new CommonRecord(CommonRecord.Kind.EVENT);
				r.point = "subscription " + subscription;
				r.state = quality(code);
				r.message = "subscription " + subscription + " changed status: " + status(code);
				r.sourceTime = time(publishTime);
				out.add(r);
			}
		}
		// Nothing decoded means the answer carried no changes.
		if (out.size() == from)
			other(out, CommonRecord.Kind.OTHER, "publish answer without changes (keep-alive) for subscription " + subscription);
		for (CommonRecord r : out.subList(from, out.size()))
			r.detail("subscription", subscription);
	}

	/**
	 * Names the record by the node remembered under "subscription:handle", falling back to a
	 * placeholder point when the setup was not heard.
	 */
	private static void name(Session s, CommonRecord r, long subscription, long handle) {
		Asked a = s.items.get(subscription + ":" + handle);
		r.detail("client handle", handle);
		if (a == null) {
			r.point = "subscription " + subscription + " item handle " + handle;
			r.detail("node", "not known yet: the setup of this monitored item was not heard on this connection");
		} else {
			r.point = a.node;
			r.pointName = s.names.containsKey(a.node) ? s.names.get(a.node) : "";
			if (a.attribute != 13)
				r.detail("attribute", a.attribute);
		}
	}

	/**
	 * Mask bits say which fields follow: 0x01 value, 0x02 status, 0x04 source time, 0x10 its
	 * picoseconds, 0x08 server time, 0x20 its picoseconds; they are read in that wire order.
	 */
	private static CommonRecord dataValue(In in) {
		CommonRecord r = new CommonRecord(CommonRecord.Kind.READING);
		int mask = in.u8();
		CommonValue value = (mask & 0x01) != 0 ? variant(in) : null;
		// A missing status means 0, which quality() reports as good.
		long code = (mask & 0x02) != 0 ? in.u32() : 0;
		Long sourceTime = (mask & 0x04) != 0 ? time(in.i64()) : null;
		if ((mask & 0x10) != 0) in.skip(2);
		Long serverTime = (mask & 0x08) != 0 ? time(in.i64()) : null;
		if ((mask & 0x20) != 0) in.skip(2);
		String quality = quality(code);
		r.value = value != null ? value : CommonValue.none("good".equals(quality) ? "no value" : status(code));
		// good quality goes unsaid: anything else deserves the detail
		if (!"good".equals(quality)) {
			r.quality.add(quality);
			r.state = quality;
		}
		// Source time wins; server time is used only when the source gave none.
		r.sourceTime = sourceTime != null ? sourceTime : serverTime;
		r.detail("status", status(code));
		return r;
	}

	/** top two bits of a status code say the quality */
	static String quality(long code) {
		// E.g. 0x40000000 gives 1, uncertain; 0x80340000 gives 2, bad; 3 is also bad.
		long top = (code >>> 30) & 3;
		return top == 0 ? "good" : top == 1 ? "uncertain" : "bad";
	}

	/** names of some bad status codes, by their upper 16 bits */
	private static final Map<Long, String> STATUS = new HashMap<>();
	static {
		STATUS.put(0x80050000L, "BadCommunicationError");
		STATUS.put(0x800A0000L, "BadTimeout");
		STATUS.put(0x801F0000L, "BadUserAccessDenied");
		STATUS.put(0x80310000L, "BadNoCommunication");
		STATUS.put(0x80320000L, "BadWaitingForInitialData");
		STATUS.put(0x80340000L, "BadNodeIdUnknown");
		STATUS.put(0x80350000L, "BadAttributeIdInvalid");
		STATUS.put(0x803A0000L, "BadNotReadable");
		STATUS.put(0x808A0000L, "BadNotConnected");
		STATUS.put(0x808B0000L, "BadDeviceFailure");
		STATUS.put(0x808C0000L, "BadSensorFailure");
		STATUS.put(0x808D0000L, "BadOutOfService");
	}

	/** the quality, then the code in hex with its name when known */
	static String status(long code) {
		// The lookup masks off the low 16 bits, e.g. 0x80340001 still names BadNodeIdUnknown; a
		// zero code gives just "good".
		String name = STATUS.get(code & 0xFFFF0000L);
		return quality(code) + (code == 0 ? "" : String.format(" (0x%08X%s)", code, name == null ? "" : " " + name));
	}

	/** OPC UA time is 100 ns ticks since 1601; zero or less means no time */
	static Long time(long ticks) {
		// Dividing by 10,000 gives milliseconds since 1601, and the subtraction moves the epoch to
		// 1970, e.g. 116,444,736,000,000,000 ticks gives 0, the Unix epoch.
		return ticks <= 0 ? null : ticks / 10_000L - 11_644_473_600_000L;
	}

	/** built-in type names by their id */
	private static final String[] TYPES = { "null", "Boolean", "SByte", "Byte", "Int16", "UInt16", "Int32", "UInt32", "Int64",
			"UInt64", "Float", "Double", "String", "DateTime", "Guid", "ByteString", "XmlElement", "NodeId", "ExpandedNodeId",
			"StatusCode", "QualifiedName", "LocalizedText", "ExtensionObject", "DataValue", "Variant", "DiagnosticInfo" };

	/**
	 * The low 6 bits of the encoding byte give the built-in type, 0x80 marks an array and 0x40
	 * array dimensions after it.
	 */
	static CommonValue variant(In in) {
		int encoding = in.u8();
		int type = encoding & 0x3f;
		if (type == 0)
			return CommonValue.none("null");
		// A type past the table has no known size, so the cursor could not continue and the chunk
		// is given up.
		if (type >= TYPES.length)
			throw new IndexOutOfBoundsException("value of an unknown built-in type " + type);
		if ((encoding & 0x80) == 0)
			return scalar(in, type);
		int n = in.count();
		StringBuilder text = new StringBuilder("array of " + n + " " + TYPES[type]);
		// Every element is decoded to keep the cursor right, but only the first eight are shown,
		// e.g. ten Int32 values give "array of 10 Int32: 1, 2, ..., 8, ...".
		for (int i = 0; i < n; i++) {
			CommonValue v = scalar(in, type);
			if (i < 8)
				text.append(i == 0 ? ": " : ", ").append(v.text);
			else if (i == 8)
				text.append(", ...");
		}
		if ((encoding & 0x40) != 0)
			in.skip(4L * in.count()); // array dimensions, if any
		return CommonValue.text(text.toString());
	}

	private static CommonValue scalar(In in, int type) {
		switch (type) {
			case 1: return CommonValue.onOff(in.u8() != 0, null);
			case 2: return CommonValue.number((byte) in.u8(), "");
			case 3: return CommonValue.number(in.u8(), "");
			// The cast sign-extends, so bytes FF FF read as -1.
			case 4: return CommonValue.number((short) in.u16(), "");
			case 5: return CommonValue.number(in.u16(), "");
			case 6: return CommonValue.number(in.i32(), "");
			case 7: return CommonValue.number(in.u32(), "");
			case 8: return CommonValue.number(in.i64(), "");
			case 9: {
				long v = in.i64();
				// Negative longs are UInt64 values at or above 2^63, rebuilt as double, e.g. -1
				// gives about 1.8446744073709552E19.
				return CommonValue.number(v >= 0 ? v : (double) (v >>> 1) * 2 + (v & 1), "");
			}
			// Going through Float.toString keeps the float's short decimal, e.g. 0.1f stays 0.1
			// instead of 0.10000000149011612.
			case 10: return CommonValue.number(Double.parseDouble(Float.toString(Float.intBitsToFloat(in.i32()))), "");
			case 11: return CommonValue.number(Double.longBitsToDouble(in.i64()), "");
			case 12: // String
			case 16: // XmlElement
				return CommonValue.text(in.string());
			case 13: { // DateTime
				Long at = time(in.i64());
				return at == null ? CommonValue.none("no time") : CommonValue.text(Instant.ofEpochMilli(at).toString());
			}
			case 14: return CommonValue.text(guid(in));
			case 15: { // ByteString, the content is kept out of the readable record
				byte[] bytes = in.bytes();
				return CommonValue.text(bytes.length + " bytes");
			}
			case 17: // NodeId
			case 18: // ExpandedNodeId
				return CommonValue.text(nodeId(in));
			case 19: return CommonValue.text(status(in.u32()));
			case 20: { // QualifiedName
				in.skip(2);
				return CommonValue.text(in.string());
			}
			case 21: return CommonValue.text(localizedText(in));
			case 22: // ExtensionObject
				return CommonValue.text("structure " + extension(in));
			case 23: return dataValue(in).value; // DataValue nested in a variant keeps only its value
			case 24: return variant(in); // nested variant
			// The only type left in the table at 25 is DiagnosticInfo.
			default: { // DiagnosticInfo
				diagnostic(in);
				return CommonValue.text("diagnostic information");
			}
		}
	}

	/** a node id in any of its encodings, as the i= s= g= b= form or ns=;... when the namespace is not zero */
	static String nodeId(In in) {
		// The low 6 bits give the form; e.g. bytes 01 02 0A 00 are the four-byte form with
		// namespace 2 and id 10, giving "ns=2;i=10".
		int encoding = in.u8();
		int form = encoding & 0x3f;
		String id;
		long namespace;
		if (form == 0) { // two-byte node id - the most shorthand
			namespace = 0;
			id = "i=" + in.u8();
		} else if (form == 1) { // four-byte node id
			namespace = in.u8();
			id = "i=" + in.u16();
		} else {
			namespace = in.u16();
			if (form == 2)
				id = "i=" + in.u32();
			else if (form == 3)
				id = "s=" + in.string();
			else if (form == 4)
				id = "g=" + guid(in);
			else if (form == 5)
				id = "b=" + Base64.getEncoder().encodeToString(in.bytes());
			else
				throw new IndexOutOfBoundsException("node id in an unknown form " + form);
		}
		if ((encoding & 0x80) != 0) in.string(); // namespace uri - inside an expanded node id
		if ((encoding & 0x40) != 0) in.skip(4);  // server index - inside an expanded node id
		return namespace == 0 ? id : "ns=" + namespace + ";" + id;
	}

	/**
	 * The first three fields are little-endian numbers, the last eight bytes are printed in their
	 * byte order.
	 */
	private static String guid(In in) {
		long a = in.u32();
		int b = in.u16();
		int c = in.u16();
		in.need(8);
		String rest = Bytes.hex(in.b, in.p, 8);
		in.skip(8);
		return String.format("%08X-%04X-%04X-%s-%s", a, b, c, rest.substring(0, 4), rest.substring(4));
	}

	private static String localizedText(In in) {
		// Bit 1 marks a locale, bit 2 the text; with no text the result is empty.
		int mask = in.u8();
		if ((mask & 1) != 0) in.string(); // locale
		return (mask & 2) != 0 ? in.string() : "";
	}

	/**
	 * Encoding 0 means no body; any other encoding has a length-prefixed body that is skipped, and
	 * only the type id is returned.
	 */
	private static String extension(In in) {
		String type = nodeId(in);
		int encoding = in.u8();
		if (encoding != 0) in.bytes(); // the encoded body is skipped
		return type;
	}

	private static void diagnostic(In in) {
		// Bits 0x01 to 0x08 are 32-bit fields, 0x10 a string, 0x20 an inner status code, 0x40 a
		// nested diagnostic read the same way.
		int mask = in.u8();
		for (int bit = 1; bit <= 0x08; bit <<= 1)
			if ((mask & bit) != 0) in.skip(4);
		if ((mask & 0x10) != 0) in.string(); // additional info
		if ((mask & 0x20) != 0) in.skip(4);
		if ((mask & 0x40) != 0) diagnostic(in); // the nested one, told with the same rule
	}

	/** request header: authentication token, time, handle, diagnostics, audit entry id, timeout hint, additional header */
	private static void requestHeader(In in) {
		nodeId(in);
		// Timestamp (8), request handle (4) and return diagnostics (4).
		in.skip(16); // time, handle, diagnostics asked
		in.string(); // audit entry id
		in.skip(4);  // timeout hint
		extension(in);
	}

	/**
	 * Reads timestamp and handle, the service result, diagnostics, the string table and the
	 * additional header, and returns the service result for the caller's status text.
	 */
	private static long responseHeader(In in) {
		in.skip(12); // time, handle
		long result = in.u32();
		diagnostic(in);
		int n = in.count();
		for (int i = 0; i < n; i++) in.string();
		extension(in);
		return result;
	}

	/** cursor over a message, every read bounds-checked against its chunk */
	private static final class In {
		final byte[] b;
		int p;
		final int end;
		In(byte[] b, int from, int end) {
			this.b = b;
			this.p = from;
			this.end = end;
		}
		/**
		 * Negative lengths are refused too, so a corrupt length cannot move the cursor backwards.
		 */
		void need(long n) {
			if (n < 0 || p + n > end)
				throw new IndexOutOfBoundsException("the message ends before its content does");
		}
		int u8() {
			need(1);
			return b[p++] & 0xff;
		}
		int u16() {
			need(2);
			return Bytes.u16le(b, (p += 2) - 2);
		}
		long u32() {
			need(4);
			return Bytes.u32le(b, (p += 4) - 4);
		}
		int i32() {
			return (int) u32();
		}
		long i64() {
			long low = u32();
			// u32 returns a non-negative long, so the low half never sign-extends into the high
			// half.
			return low | (u32() << 32);
		}
		void skip(long n) {
			need(n);
			p += (int) n;
		}
		/**
		 * A negative count (a null array) gives 0; a count larger than the bytes left is refused
		 * before any loop runs.
		 */
		int count() {
			int n = i32();
			if (n > end - p)
				throw new IndexOutOfBoundsException("an array longer than the message");
			return Math.max(0, n);
		}
		String string() {
			// A negative length is a null string and reads as empty.
			int n = i32();
			if (n < 0) return "";
			need(n);
			String text = new String(b, p, n, StandardCharsets.UTF_8);
			p += n;
			return text;
		}
		byte[] bytes() {
			int n = i32();
			if (n < 0) return new byte[0];
			need(n);
			byte[] value = Arrays.copyOfRange(b, p, p + n);
			p += n;
			return value;
		}
	}

	/**
	 * Each service pair registers "X request" and "X answer"; body() tells direction by that
	 * suffix.
	 */
	private static final Map<Integer, String> SERVICES = new HashMap<>();
	static {
		service(422, 425, "find servers");
		service(428, 431, "get endpoints");
		service(446, 449, "open secure channel");
		service(452, 455, "close secure channel");
		service(461, 464, "create session");
		service(467, 470, "activate session");
		service(473, 476, "close session");
		service(527, 530, "browse");
		service(533, 536, "browse next");
		service(554, 557, "translate browse paths");
		service(631, 634, "read");
		service(673, 676, "write");
		service(712, 715, "call");
		service(751, 754, "create monitored items");
		service(763, 766, "modify monitored items");
		service(781, 784, "delete monitored items");
		service(787, 790, "create subscription");
		service(799, 802, "set publishing mode");
		service(826, 829, "publish");
		service(832, 835, "republish");
		service(847, 850, "delete subscriptions");
		SERVICES.put(397, "service fault");
	}

	private static void service(int request, int response, String name) {
		SERVICES.put(request, name + " request");
		SERVICES.put(response, name + " answer");
	}

	private static CommonRecord unreadable(String why) {
		CommonRecord r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
		r.message = why;
		return r;
	}
}
