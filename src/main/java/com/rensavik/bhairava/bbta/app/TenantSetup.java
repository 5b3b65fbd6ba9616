package com.rensavik.bhairava.bbta.app;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the app does by itself once a tenant is known.
 *
 * <p>The sequence is: sync the tenant, keep typed names as alternate names,
 * search the network if the settings allow it, attach the tenant's registry
 * controllers, file them under their networks, then keep following the tenant
 * in the background.
 */
public final class TenantSetup {

    private static final Logger LOG = LoggerFactory.getLogger(TenantSetup.class);

    /** How often the following loop runs. */
    static final long FOLLOW_MS = 30_000L;
    /** On which turns of the following loop it also searches. */
    static final int SEARCH_EVERY = 4;
    /** How long the first search is waited for. */
    static final long SEARCH_LIMIT_MS = 120_000L;

    private final AppContext app;
    private final TenantCache cache;
    private volatile boolean following;
    private volatile long generation;

    public TenantSetup(AppContext app, TenantCache cache) {
        this.app = app;
        this.cache = cache;
    }

    /** Run the setup in the background. */
    public void startLater() {
        // Each run carries its own number. A later start or stop() changes `generation`, and the
        // older run stops at its next check.
        long run = ++generation; // cancels anything still running for the last tenant
        Thread t = new Thread(() -> {
            try { run(run); } catch (RuntimeException e) {
                LOG.warn("tenant setup failed: {}", e.toString());
            }
        }, "bbta-tenant-setup");
        t.setDaemon(true);
        t.start();
    }

    /** Stop acting on the tenant this was started for. */
    public void stop() { ++generation; }

    private void run(long run) {
        // The sync runs even for a run that has already been replaced. Only the steps after it are
        // skipped.
        TenantCache.Outcome o = cache.sync();
        if ("no_tenant".equals(o.code)) return;
        if (run != generation) return;
        app.listener.followTenant();
        int adopted = Aliases.adoptTypedNames(app.db, app.master);
        if (adopted > 0) LOG.info("Tenant setup: {} typed names kept as alternate names", adopted);
        search(run);
        if (run != generation) return;
        int attached = attach();
        LOG.info("Tenant setup: {} controllers of tenant {} attached", attached, o.tenantId);
        save();
        follow(run);
    }

    /** Whether the settings allow the live BACnet search at all. */
    private boolean mayAsk() {
        return NetworkSettingsStore.probe(app.db, "bacnet_whois");
    }

    /** Start a search everywhere and wait, up to a limit, for it to finish. */
    private void search(long run) {
        if (!mayAsk()) {
            LOG.info("Tenant setup: the settings do not allow the BACnet search; devices are only heard");
            return;
        }
        String problem = app.active.findEverywhere();
        if (problem != null) {
            LOG.info("Tenant setup: the search could not start: {}", problem);
            return;
        }
        // Polls once a second, for at most two minutes, and stops early when the search ends or
        // the run is replaced.
        long end = System.currentTimeMillis() + SEARCH_LIMIT_MS;
        while (run == generation && System.currentTimeMillis() < end) {
            app.active.status();
            if (!app.active.searching()) {
                break;
            }
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    /**
     * Mark the selected registry controllers of the tenant as attached, then
     * file controllers under their networks.
     *
     * @return how many controllers were newly attached
     */
    int attach() {
        long tenant = app.layout.tenantId();
        if (tenant <= 1) return 0;
        Map<String, Object> tree = app.master.treeData();
        LayoutSelect.Selection sel = LayoutSelect.select(
                list(tree.get("controllers")), list(tree.get("sensors")));
        int n = 0;
        for (String key : sel.keys) {
            int k;
            // Keys that are not numbers are skipped.
            try { k = Integer.parseInt(key); } catch (NumberFormatException e) { continue; }
            MasterStore.Controller c = app.master.controller(k);
            if (c == null || !MasterStore.isRegistry(k) || Removed.controller(app.db, c)) continue;
            if (app.master.controllerAttached(c)) continue;
            // A null result is counted as newly attached.
            if (app.master.setAttached(k, true) == null) n++;
        }
        // The attached state is synced only when something changed.
        if (n > 0) app.active.syncAttached(true);
        // This runs on every call, even when nothing was attached, so controllers heard later
        // still get filed.
        placeOnNetworks();
        return n;
    }

    /**
     * Make a node for each network the listener reports and file each registry
     * controller that is not placed yet under the network its address is on.
     */
    void placeOnNetworks() {
        Object found = app.listener.status().get("networks");
        if (!(found instanceof JsonNode)) return;
        List<Map<String, Object>> nets = new ArrayList<>();
        for (JsonNode n : (JsonNode) found) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", n.path("name").asText(""));
            m.put("subnet", n.path("subnet").asText(""));
            nets.add(m);
            String branch = (n.path("name").asText("") + " " + n.path("subnet").asText(""))
                    .replace("|", "/").trim();
            // A network somebody removed is not made again.
            if (Removed.network(app.db, n.path("subnet").asText(""))) continue;
            app.master.places.networkNode(
                    branch.length() > 80 ? branch.substring(0, 80) : branch);
        }
        int tree = app.master.places.firstTree();
        for (MasterStore.Controller c : app.master.all()) {
            if (!MasterStore.isRegistry(c.number) || c.address.isEmpty()) continue;
            if (Removed.controller(app.db, c)) continue;
            Map<String, Object> net = NetworkBinding.networkOf(nets, c.address);
            if (net == null) continue;
            // Built in the same way as the branch above, so networkNode finds the same name.
            String name = (net.get("name") + " " + net.get("subnet")).replace("|", "/").trim();
            int node = app.master.places.networkNode(name.length() > 80 ? name.substring(0, 80) : name);
            if (node == 0) continue;
            // Left alone once it is anywhere: a manual placement must stick, and
            // this runs on every pass of the following loop.
            if (app.master.places.placement("c", c.number, tree) == 0) {
                app.master.places.place("c", c.number, tree, node);
            }
        }
    }

    private void save() {
        app.layout.changed();
    }

    /** Periodically re-attach, and every few turns search again, while the followed tenant is current. */
    private synchronized void follow(long run) {
        if (following) return;
        following = true;
        Thread t = new Thread(() -> {
            int turn = 0;
            // The first pass comes one interval after setup. Turns are counted only when signed in
            // and on the cached tenant, so a search happens every fourth such turn, about every
            // two minutes.
            while (following) {
                try {
                    Thread.sleep(FOLLOW_MS);
                    if (!app.session.signedIn()) continue;
                    // Only act while the layout's tenant is the one in the cache.
                    if (!String.valueOf(app.layout.tenantId()).equals(cache.cachedTenant())) {
                        continue;
                    }
                    turn++;
                    if (turn % SEARCH_EVERY == 0 && !app.active.searching() && mayAsk()) {
                        String problem = app.active.findEverywhere();
                        if (problem != null) LOG.debug("Tenant follow: the search could not start: {}", problem);
                    }
                    if (attach() > 0) save();
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    LOG.warn("tenant follow: {}", e.toString());
                }
            }
        }, "bbta-tenant-follow");
        t.setDaemon(true);
        t.start();
    }
}
