package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves this controller's layout to the platform, under the signed-in tenant.
 *
 * Whenever the layout changes, the save is held until a short settle delay has
 * passed, so a burst of changes is sent as one layout. A failed automatic post
 * waits longer and longer before trying again.
 *
 * The tenant comes from the licence key, unless a tenant id has been given on
 * the Layout page.
 */
public final class LayoutSaver {

	private static final Logger LOG = LoggerFactory.getLogger(LayoutSaver.class);
	/*
	 * The url can be overridden in the config or switched off with the
	 * special url "off".
	 */
	public static final String DEFAULT_URL = "https://api.tenant-platform.example/tenant/set_tenant_layout.php";
	public static final int MAX_LAYOUT_BYTES = 512 * 1024;
	/* Quiet time before an automatic post. */
	public static final int SETTLE_SECONDS = 5;
	/* How often the timer offers a settled, unsaved layout again. */
	public static final int CHECK_SECONDS = 30;
	/*
	 * Waits before each retry after a failed automatic post; the last one
	 * repeats until a save goes through or a real change resets the ladder.
	 */
	static final long[] BACKOFF_MS = { 30_000, 60_000, 120_000, 300_000, 900_000 };

	// result codes, shown on the Status page
	public static final String SAVED = "saved";
	public static final String UNCHANGED = "unchanged";
	public static final String TOO_LARGE = "too_large";
	public static final String TENANT_NOT_ACTIVE = "tenant_not_active";
	public static final String NOT_SIGNED_IN = "not_signed_in";
	public static final String NO_TENANT = "no_tenant";
	public static final String NOTHING_MATCHED = "nothing_matched";
	public static final String KEY_REJECTED = "key_rejected";
	public static final String TENANT_NOT_FOUND = "tenant_not_found";
	public static final String UNREACHABLE = "unreachable";
	public static final String FAILED = "failed";
	public static final String OFF = "off";

	// the settings on the Layout page
	static final String AUTO = "layout.auto";
	static final String OVERRIDE = "layout.tenant_override";
	// the last save
	static final String LAST_SHA = "layout.last_sha256";
	static final String LAST_LOCAL = "layout.last_local_sha256";
	static final String LAST_VERSION = "layout.last_version";
	static final String LAST_AT = "layout.last_saved_at";
	static final String LAST_CODE = "layout.last_code";
	static final String LAST_MESSAGE = "layout.last_message";
	static final String LAST_TENANT = "layout.last_tenant";
	static final String NEXT_RETRY = "layout.next_retry_at";

	private static final ObjectMapper JSON = new ObjectMapper();

	/** The answer to a post: status 0 is treated like "could not be reached". */
	public static final class Reply {
		public final int status;
		public final String body;
		public Reply(int status, String body) {
			this.status = status;
			// A null body is stored as "" so the JSON parsing in answer() always gets a string.
			this.body = body == null ? "" : body;
		}
	}

	/** POSTs the JSON at the URL. Throws IOException when it cannot be reached. */
	public interface Poster {
		Reply post(String url, String json) throws IOException;
	}

	public static final class Result {
		public String code = "";
		public String message = "";
		public boolean ok;
		public long tenantId;
		public int controllers;
		public int sensors;
		public int others;
		public String sha256 = "";
		public long version;
		public boolean automatic;

		public Map<String, Object> toMap() {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("code", code);
			m.put("ok", ok);
			m.put("message", message);
			m.put("tenant_id", tenantId);
			m.put("controllers", controllers);
			m.put("sensors", sensors);
			m.put("others", others);
			m.put("sha256", sha256);
			m.put("version", version);
			m.put("automatic", automatic);
			return m;
		}
	}

	/** The real poster, on java.net.http.HttpClient. */
	public static Poster http() {
		HttpClient client = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10)).build();
		return (url, json) -> {
			try {
				HttpRequest request = HttpRequest.newBuilder(URI.create(url))
						.timeout(Duration.ofSeconds(30))
						.header("Content-Type", "application/json; charset=UTF-8")
						.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
				return new Reply(response.statusCode(), response.body());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// The interrupt flag is restored, and the caller sees the same IOException as an
				// unreachable platform.
				throw new IOException("interrupted");
			} catch (IllegalArgumentException e) {
				// a malformed url: the same answer as unreachable, not a crash
				throw new IOException("the address is not valid");
			}
		};
	}

	private final Db db;
	private final MasterStore master;
	private final Supplier<String> key;
	private final Poster poster;
	private final String url;
	private final String version;
	private final long settleMs;
	private final Supplier<Long> clock;

	private volatile long lastAutoRun = Long.MIN_VALUE;
	/**
	 * One daemon thread: ticks, settle timers, retries and queued changes run one at a time, and
	 * the thread does not keep the JVM alive.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "bbta-layout-save");
		t.setDaemon(true);
		return t;
	});
	private final AtomicBoolean changeQueued = new AtomicBoolean();
	private ScheduledFuture<?> pending;
	private int failures;
	private long[] backoff = BACKOFF_MS;

	public LayoutSaver(Db db, MasterStore master, Supplier<String> key, Poster poster, String url, String version, long settleMs, Supplier<Long> clock) {
		this.db = db;
		this.master = master;
		this.key = key;
		this.poster = poster;
		// A null or empty url falls back to DEFAULT_URL.
		this.url = url == null || url.isEmpty() ? DEFAULT_URL : url;
		this.version = version;
		this.settleMs = settleMs;
		this.clock = clock;
	}

	// Drops the controllers that have been marked as removed.
	private LayoutSelect.Selection kept(LayoutSelect.Selection sel) {
		// The selection is changed in place. A key that is not a number is kept.
		sel.keys.removeIf(k -> {
			try { return Removed.controller(db, master.controller(Integer.parseInt(k))); }
			catch (NumberFormatException e) { return false; }
		});
		return sel;
	}

	public boolean enabled() { return !OFF.equals(url); }

	public boolean auto() { return !"0".equals(db.get(AUTO, "1")); }

	/** The last checksum the platform returned. */
	public String lastSha() { return db.get(LAST_SHA, ""); }
	public String lastVersion() {
		String v = db.get(LAST_VERSION, "");
		// The stored "0" from a reply without a version is shown as blank.
		return "0".equals(v) ? "" : v;
	}

	/** The tenant id from the Layout page; blank when the licence key decides. */
	public String override() { return db.get(OVERRIDE, "").trim(); }

	/** The tenant id a save would post under: the override, else the one the licence key names. */
	public long tenantId() {
		String o = override();
		if (!o.isEmpty()) {
			// An override of 0 or 1, or one that is not a number, gives 0, which save() reports as
			// NO_TENANT. It does not fall back to the licence key.
			try { long id = Long.parseLong(o); return id > 1 ? id : 0; } catch (NumberFormatException e) { return 0; }
		}
		return TenantClaim.tenantId(key.get());
	}

	/** Saves the settings from the page; returns the reason the tenant id was refused, or null. */
	public String saveSettings(JsonNode b) {
		if (b.has("tenant_override")) {
			String o = b.path("tenant_override").asText("").trim();
			// At most 12 digits, so the parseLong below cannot overflow a long.
			if (!o.isEmpty() && !o.matches("[0-9]{1,12}")) return "The tenant id is a whole number.";
			if (!o.isEmpty() && Long.parseLong(o) <= 1) return "The tenant id must be 2 or more.";
			db.set(OVERRIDE, o);
		}
		if (b.has("auto")) db.set(AUTO, b.path("auto").asBoolean(true) ? "1" : "0");
		return null;
	}

	public Map<String, Object> status() {
		Map<String, Object> m = new LinkedHashMap<>();
		long tenant = tenantId();
		m.put("enabled", enabled());
		m.put("signed_in", key.get() != null);
		m.put("tenant_id", tenant);
		m.put("tenant_from", override().isEmpty() ? "licence" : "override");
		m.put("tenant_override", override());
		m.put("auto", auto());
		// the controllers a save would send
		Map<String, Object> tree = master.treeData();
		LayoutSelect.Selection sel = kept(LayoutSelect.select(
				list(tree.get("controllers")), list(tree.get("sensors"))));
		m.put("matching", sel.keys.size());
		m.put("others", sel.others);
		// The Status page lists at most the first 20 names.
		m.put("other_names", sel.otherNames.size() > 20 ? sel.otherNames.subList(0, 20) : sel.otherNames);
		Map<String, Object> last = new LinkedHashMap<>();
		last.put("code", db.get(LAST_CODE, ""));
		last.put("message", db.get(LAST_MESSAGE, ""));
		last.put("sha256", db.get(LAST_SHA, ""));
		last.put("version", db.get(LAST_VERSION, ""));
		last.put("saved_at", db.get(LAST_AT, ""));
		last.put("tenant_id", db.get(LAST_TENANT, ""));
		last.put("next_retry_at", db.get(NEXT_RETRY, ""));
		m.put("last", last);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		// Anything that is not a list counts as empty, which leads save() to NOTHING_MATCHED.
		return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
	}

	/** A discovery run has finished: send the layout, once per run. */
	public void discoveryDone(long runId) {
		// A repeated run id is ignored, so each discovery run queues at most one save.
		if (runId == lastAutoRun) return;
		lastAutoRun = runId;
		changed();
	}

	/** The layout may have changed: send it after the settle delay. */
	public synchronized void changed() {
		if (!enabled() || !auto()) return;
		// A real change resets the backoff ladder and replaces any retry wait with the short
		// settle delay.
		failures = 0;
		schedule(settleMs);
	}

	/**
	 * The same wake-up, run on the timer thread instead of the caller's.
	 * Calls made while one is already queued are coalesced.
	 */
	public void changedAsync() {
		if (changeQueued.compareAndSet(false, true)) {
			try {
				// The flag is cleared before changed() runs, so a change arriving during that call
				// queues one more run instead of being lost.
				timer.execute(() -> { changeQueued.set(false); changed(); });
			} catch (RejectedExecutionException e) {
				changeQueued.set(false); // the timer is shutting down
			}
		}
	}

	/** Starts the ticker that regularly offers a settled, unsaved layout to the platform. */
	public void startTimer(long periodMs) {
		timer.scheduleAtFixedRate(this::tick, periodMs, periodMs, TimeUnit.MILLISECONDS);
	}

	/** One tick: offer the layout, unless a settle timer or a backoff wait is already pending. */
	void tick() {
		// The checks run under the lock; autoSave() then runs outside it and takes the lock again
		// through save().
		synchronized (this) {
			if (!enabled() || !auto()) return;
			if (key.get() == null || tenantId() <= 1) return; // nothing could be saved yet
			if (pending()) return;                            // a settle timer or backoff wait will do it
		}
		autoSave(); // a save that fails waits out the next step of the backoff
	}

	/** Overrides the failure-backoff ladder; tests only. */
	synchronized void backoff(long... waits) { this.backoff = waits; }

	public synchronized boolean pending() { return pending != null && !pending.isDone(); }

	private synchronized void schedule(long ms) {
		if (pending != null) pending.cancel(false);
		// A negative delay runs at once. cancel(false) does not interrupt a save already running.
		pending = timer.schedule(this::autoSave, Math.max(0, ms), TimeUnit.MILLISECONDS);
	}

	/** The save failed for a reason that waiting may change. */
	static boolean retryable(String code) {
		// Every other failure (no tenant, key rejected, too large, tenant not found) ends the
		// retries until the next change.
		return UNREACHABLE.equals(code) || TENANT_NOT_ACTIVE.equals(code) || FAILED.equals(code);
	}

	/** The automatic path: log only — it tries again by itself. */
	private void autoSave() {
		Result r;
		try { r = save(true); }
		catch (RuntimeException e) {
			// An unexpected exception is treated as FAILED, so it enters the same backoff as a
			// failed post.
			LOG.warn("automatic layout save failed: {}", e.toString());
			r = new Result(); r.code = FAILED;
		}
		synchronized (this) {
			if (retryable(r.code) && enabled() && auto()) {
				// The index is capped at the last step. With the default ladder, the 1st failure
				// waits 30 s, the 2nd 60 s, then 120 s and 300 s, and the 5th and later 900 s
				// each.
				long wait = backoff[Math.min(failures, backoff.length - 1)];
				failures++;
				// The time of the next attempt, shown on the Status page; it is cleared once an
				// outcome stops the retries.
				db.set(NEXT_RETRY, String.valueOf(clock.get() + wait));
				LOG.info("Layout save will be tried again in {} s", wait / 1000);
				schedule(wait);
			} else {
				failures = 0; // saved, or a problem waiting will not fix
				if (!db.get(NEXT_RETRY, "").isEmpty()) db.set(NEXT_RETRY, "");
			}
		}
	}

	private Result done(Result r, String code, boolean ok, String message) {
		r.code = code;
		r.ok = ok;
		r.message = message;
		// persisted: the Status page shows the last outcome
		String previousCode = db.get(LAST_CODE, "");
		// The stored code and message are written only when they differ, so repeated unchanged
		// ticks write nothing.
		if (!code.equals(previousCode)) db.set(LAST_CODE, code);
		if (!message.equals(db.get(LAST_MESSAGE, ""))) db.set(LAST_MESSAGE, message);
		// a repeated automatic "unchanged" is not worth a line; a changed outcome always is
		if (!r.automatic || !UNCHANGED.equals(code) || !code.equals(previousCode))
			LOG.info("Layout save ({}): {}", r.automatic ? "automatic" : "manual", code);
		return r;
	}

	static String sha256(String text) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			// Each byte becomes two lowercase hex digits, including negative bytes, so the
			// checksum is always 64 characters long.
			for (byte x : d) b.append(String.format("%02x", x));
			return b.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // SHA-256 is required on every JVM
		}
	}

	/** Builds the layout and posts it. */
	public synchronized Result save(boolean automatic) {
		Result r = new Result();
		r.automatic = automatic;
		if (!enabled()) return done(r, OFF, false, "Saving the layout is switched off in this run.");
		String licence = key.get();
		if (licence == null) return done(r, NOT_SIGNED_IN, false,
				"Not signed in. Sign in with the tenant licence key to save the layout.");
		long tenant = tenantId();
		r.tenantId = tenant;
		if (tenant <= 1) return done(r, NO_TENANT, false,
				"This licence key does not name a tenant. Sign in with the tenant's own licence key, or give the tenant id.");

		// Every controller that has not been removed goes up.
		Map<String, Object> tree = master.treeData();
		LayoutSelect.Selection sel = kept(LayoutSelect.select(
				list(tree.get("controllers")), list(tree.get("sensors"))));
		r.others = sel.others;
		if (sel.keys.isEmpty()) {
			String why = "No controller has been discovered yet.";

			return done(r, NOTHING_MATCHED, false, why + " Nothing was saved.");
		}

		LayoutXml.Options options = new LayoutXml.Options();
		options.only = sel.keys;
		options.tenantId = tenant;
		options.stable = true;
		LayoutXml.Built built = LayoutXml.build(master, db, version, clock.get(), options);
		r.controllers = built.controllers;
		r.sensors = built.sensors;
		String layout = built.json;
		// Counted in UTF-8, as sent. The limit is 524,288 bytes; for example, 600,000 bytes is
		// reported as 585 KB.
		int bytes = layout.getBytes(StandardCharsets.UTF_8).length;
		if (bytes > MAX_LAYOUT_BYTES)
			return done(r, TOO_LARGE, false, "The layout is " + (bytes / 1024)
					+ " KB; the platform keeps up to 512 KB. Nothing was saved.");

		// Automatic saves skip a layout that has not changed since the last save.
		String local = sha256(layout);
		// Only automatic saves skip, and only when both the layout hash and the tenant match the
		// last accepted save. Manual saves always post.
		if (automatic && local.equals(db.get(LAST_LOCAL, ""))
				&& String.valueOf(tenant).equals(db.get(LAST_TENANT, ""))) {
			r.sha256 = db.get(LAST_SHA, "");
			return done(r, UNCHANGED, true, "The layout has not changed since it was last saved.");
		}

		try {
			ObjectNode body = JSON.createObjectNode();
			body.put("l", licence);
			// The layout is embedded as a JSON object, not as a quoted string.
			body.set("layout", JSON.readTree(layout));
			Reply reply = poster.post(url, JSON.writeValueAsString(body));
			return answer(r, reply, local, tenant);
		} catch (IOException e) {
			return done(r, UNREACHABLE, false,
					"The layout could not be saved: the platform could not be reached. It is kept here;"
					+ " press Save layout to try again.");
		}
	}

	private Result answer(Result r, Reply reply, String local, long tenant) {
		JsonNode j;
		// A body that is not JSON leaves j null, so only the HTTP status decides the outcome.
		try { j = JSON.readTree(reply.body); } catch (IOException | RuntimeException e) { j = null; }
		String code = j == null ? "" : j.path("code").asText("");

		// Success needs both HTTP 200 and status "success" in the body; anything else falls
		// through to the failure checks below.
		if (reply.status == 200 && j != null && "success".equals(j.path("status").asText())) {
			r.sha256 = j.path("sha256").asText("");
			r.version = j.path("version").asLong(0);
			boolean unchanged = j.path("unchanged").asBoolean(false);
			db.set(LAST_SHA, r.sha256);
			// The local hash and tenant are written only after the platform accepts the layout, so
			// the unchanged skip only matches an accepted layout.
			db.set(LAST_LOCAL, local);
			db.set(LAST_VERSION, String.valueOf(r.version));
			db.set(LAST_AT, String.valueOf(clock.get()));
			db.set(LAST_TENANT, String.valueOf(tenant));
			String counts = r.controllers + " controllers and " + r.sensors + " sensors";
			if (unchanged)
				return done(r, UNCHANGED, true, "The platform already has this layout (" + counts + "). Nothing changed.");
			return done(r, SAVED, true, "Layout saved to Bhairava: " + counts + ", version " + r.version + ".");
		}
		// A code in the body is mapped even when the HTTP status differs. A 401 is recognised only
		// by its status.
		if (reply.status == 413 || TOO_LARGE.equals(code))
			return done(r, TOO_LARGE, false, "The platform refused the layout because it is too large. Nothing was saved.");
		if (reply.status == 409 || TENANT_NOT_ACTIVE.equals(code))
			return done(r, TENANT_NOT_ACTIVE, false,
					"The tenant is not active (it is deactivated or removed), so the layout was not saved.");
		if (reply.status == 401)
			return done(r, KEY_REJECTED, false,
					"The platform did not accept this licence key (an older key stops working). Sign in again with the current key.");
		if (reply.status == 404 || TENANT_NOT_FOUND.equals(code))
			return done(r, TENANT_NOT_FOUND, false, "The platform does not know tenant " + r.tenantId + ".");
		// Status 0 and server errors count as unreachable, so they are retried.
		if (reply.status >= 500 || reply.status == 0)
			return done(r, UNREACHABLE, false,
					"The platform had a problem saving the layout. Try again in a little while.");
		return done(r, FAILED, false,
				"The layout could not be saved (the platform answered " + reply.status
				+ (code.isEmpty() ? "" : ", " + code) + ").");
	}
}
