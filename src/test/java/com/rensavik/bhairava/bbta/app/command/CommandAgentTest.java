package com.rensavik.bhairava.bbta.app.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rensavik.agent.Agent;
import com.rensavik.agent.AgentPlatform;
import com.rensavik.agent.AgentProfile;
import com.rensavik.agent.InstructionReceiver;
import com.rensavik.agent.InstructionRegistry;
import com.rensavik.agent.LocalBroker;
import com.rensavik.agent.QueueConnectors;
import com.rensavik.bhairava.bbta.app.Db;
import com.rensavik.bhairava.bbta.app.KeyFile;
import com.rensavik.bhairava.bbta.app.LayoutXml;
import com.rensavik.bhairava.bbta.app.LicenceLogin;
import com.rensavik.bhairava.bbta.app.PlatformStandIn;
import com.rensavik.bhairava.bbta.app.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command agent against the local RabbitMQ and the platform stand-in of
 * stubs/platform: it registers, beats, and runs what is published to its queue.
 * Built with the test's own licence supplier, since the stand-in refuses every sign-in.
 */
class CommandAgentTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir Path dir;
    private PlatformStandIn platform;
    private Connection broker;
    private Agent agent;
    private Db db;

    @BeforeEach
    void start() throws Exception {
        broker = LocalBroker.factory().newConnection();
        platform = PlatformStandIn.start(dir.resolve("platform"));
        db = new Db(dir.resolve("bbta.db").toFile());
    }

    @AfterEach
    void stop() throws Exception {
        if (agent != null) agent.stop();
        if (broker != null) {
            // The stand-in numbers its agents from the same start each run, so the queue must not outlive the test.
            if (agent != null && agent.agentId() > 0) {
                try (Channel ch = broker.createChannel()) { ch.queueDelete(agent.queueName()); }
            }
            broker.close();
        }
        if (platform != null) platform.close();
        if (db != null) db.close();
    }

    @Test
    void registersBeatsAndRunsItsCommands() throws Exception {
        String base = platform.base();
        InstructionReceiver.Store store = CommandSetup.store(db);
        db.set("session.org_id", "42");
        List<KeySink.ProtocolKey> keys = new CopyOnWriteArrayList<>();
        List<String> registries = new CopyOnWriteArrayList<>();
        List<String> rechecks = new CopyOnWriteArrayList<>();
        Session session = new Session(db, new KeyFile(dir), new LicenceLogin(base + "/extn/org/bizl.php"));
        File layoutDir = dir.resolve("layouts").toFile();
        LayoutXml.Built built = new LayoutXml.Built();
        built.xml = "<layout/>";
        built.json = "{}";

        agent = agent(store, base);
        InstructionRegistry registry = agent.receiver().registry();
        registry.register(Handlers.tenantKeys(keys::addAll, agent.log()))
            .register(Handlers.protocolRegistry((v, r) -> registries.add(v + " " + r)))
            .register(Handlers.logout(session, null))
            .register(Handlers.layout(() -> built, layoutDir, agent.log()))
            .register(Handlers.layoutRefresh(held(rechecks), agent.log()))
            .register(Handlers.breakdownResolve((tenant, id, place, at) -> "resolved " + id, agent.log(), System::currentTimeMillis));
        agent.onSignedIn();
        waitFor(() -> agent.state().startsWith("listening"), 30_000);
        long aid = agent.agentId();
        waitFor(() -> platform.said.stream().anyMatch(l -> l.startsWith("heartbeat agent " + aid)), 10_000);

        try (Channel ch = broker.createChannel()) {
            String q = agent.queueName();
            publish(ch, q, command(aid, "set_tenant_keys", Map.of("keys", "[{\"protocol\":\"knx\",\"encrypted\":true,\"key\":\"00ff\"}]")));
            publish(ch, q, command(aid, "update_protocol_registry", Map.of("registry_version", "7", "registry", "{\"protocols\":[]}")));
            publish(ch, q, command(aid, "layout", Map.of()));
            publish(ch, q, command(aid, "layout_refresh", Map.of("sha256", "other")));
            publish(ch, q, command(aid, "breakdown_resolve", Map.of("breakdown_id", "b1")));
            publish(ch, q, command(aid, "logout", Map.of()));
            publish(ch, q, "not a command");
            publish(ch, q, command(aid + 1, "layout", Map.of()));
            publish(ch, q, command(aid, "stop", Map.of("reason", "test")));
        }
        waitFor(() -> agent.receiver().recent().size() >= 9, 20_000);
        List<Object> outcomes = agent.receiver().recent().stream().map(m -> m.get("status")).toList();
        assertEquals(List.of("applied", "applied", "applied", "applied", "applied", "applied",
                "rejected", "rejected", "applied"), outcomes);
        assertEquals("knx", keys.get(0).protocol);
        assertEquals(List.of("7 {\"protocols\":[]}"), registries);
        assertEquals(1, layoutDir.list().length);
        assertEquals(1, rechecks.size());
        assertTrue(String.valueOf(agent.receiver().recent().get(6).get("detail")).startsWith("malformed"));
        waitFor(() -> agent.state().equals("stopped by the platform"), 20_000);
        assertTrue(platform.said.stream().anyMatch(l -> l.startsWith("notify") && l.contains("command_applied")));

        // Stopped by the platform: a new run of the agent starts nothing, a fresh sign-in clears it.
        Agent again = agent(store, base);
        again.start();
        assertEquals("stopped by the platform", again.state());
        assertTrue(again.isStopped());
        again.signedInAfresh();
        assertTrue(!again.isStopped());
        waitFor(() -> again.state().startsWith("listening"), 20_000);
        again.stop();
    }

    private static Agent agent(InstructionReceiver.Store store, String base) {
        AgentProfile profile = AgentProfile.forProduct("sense");
        profile.heartbeatMs = 300;
        Agent a = new Agent(profile, store, new AgentPlatform(base), new InstructionRegistry(),
                () -> "test-licence", () -> CommandSetup.orgId(store), QueueConnectors.amqp(100));
        a.setFirstRetryMs(200);
        return a;
    }

    private static Handlers.LayoutHeld held(List<String> rechecks) {
        return new Handlers.LayoutHeld() {
            public String sha256() { return "mine"; }
            public String version() { return "3"; }
            public long tenantId() { return 0; }
            public void recheck() { rechecks.add("recheck"); }
        };
    }

    private static String command(long aid, String name, Map<String, String> params) throws Exception {
        return JSON.writeValueAsString(Map.of("oid", 42, "aid", aid, "command_name", name,
                "command_id", "c-" + name, "params", params));
    }

    private static void publish(Channel ch, String queue, String body) throws Exception {
        ch.basicPublish("", queue, null, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long until = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until, "timed out");
            Thread.sleep(50);
        }
    }
}
