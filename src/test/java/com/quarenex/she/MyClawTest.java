/*
 * Robolectric tests call the MyClaw plugin through AppHarness, which starts the local gateway on
 * load; startApp waits for the start call to report ready. The tests cover gateway start, restart
 * and stop, its logs and version data, how the auth token is stored, and how its claims select an
 * account folder. That folder's name is "account-" plus a SHA-256 hash of the identity. Gateway
 * calls are checked for passthrough of allowed /api/v1 paths, the phone tool server and the config
 * patching done at start. Files are seeded before start in the signed-out account folder under the
 * app's files directory.
 */
package com.quarenex.she;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MyClawTest {
    private AppHarness app;

    @After
    public void stopApp() {
        // Runs only if startApp set app, taking the activity through pause, stop and destroy in
        // that order.
        if (app != null) app.controller.pause().stop().destroy();
    }

    private static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static File signedOutHome() {
        // The account folder used when there is no token; tests seed skills and config here before
        // start.
        return new File(filesDir(), "quarenex-accounts/signed-out");
    }

    private static void write(File file, String text) throws IOException {
        // Creates the missing folders so nested seed paths can be written before the app has made
        // them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds a token from an alg-none header, a base64url payload without padding and a fixed
     * signature; the tests vary only the payload, whose claims pick the account.
     */
    private static String jwt(String payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    /**
     * Yields "account-" plus 64 lowercase hex digits of SHA-256 over a kind and identity such as
     * "uuid:alice"; b & 0xff turns each byte into 0 to 255, so each prints as two digits.
     */
    private static String accountDir(String kindAndIdentity) throws Exception {
        StringBuilder hex = new StringBuilder("account-");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(kindAndIdentity.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject answer = app.call("MyClaw", method, options);
        // A failed call stops the test, using the whole answer as the message.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private JSONObject gateway(String options) throws Exception {
        // A gateway error still counts as a successful call: it comes back in data as ok false
        // with a code.
        return data("gatewayRequest", options);
    }

    /** Starts the app and waits (bounded) until the gateway it starts on load answers. */
    private JSONObject startApp() throws Exception {
        app = AppHarness.start();
        JSONObject status = data("start", "{}");
        assertTrue(status.toString(), status.getBoolean("ready"));
        return status;
    }

    @Test
    public void gatewayLifecycleAndLogs() throws Exception {
        JSONObject started = startApp();
        // The gateway already runs from app load, so start reports alreadyRunning and generation
        // 1.
        assertTrue("started on load", started.getBoolean("alreadyRunning"));
        assertEquals(1, started.getLong("generation"));
        JSONObject status = data("getStatus", "{}");
        assertEquals("running", status.getString("gateway_status"));
        assertEquals(18791, status.getJSONObject("endpoint").getInt("port"));
        assertTrue(status.getInt("pid") > 0);
        assertTrue(status.getString("picoToken").length() >= 40);
        // Restart raises the generation to 2 and runs under a new pid.
        JSONObject restarted = data("restart", "{}");
        assertTrue(restarted.getBoolean("ready"));
        assertEquals(2, restarted.getLong("generation"));
        assertTrue(status.getInt("pid") != restarted.getInt("pid"));
        assertTrue(data("getLogs", "{}").getJSONArray("logs").toString().contains("gateway listening on 127.0.0.1:18791"));
        // limit caps the number of returned log lines.
        assertEquals(1, data("getLogs", "{\"limit\":1}").getJSONArray("logs").length());
        assertTrue(data("clearLogs", "{}").getBoolean("ok"));
        assertEquals(0, data("getLogs", "{}").getJSONArray("logs").length());
        JSONObject stopped = data("stop", "{}");
        assertFalse(stopped.getBoolean("running"));
        assertEquals("stopped", data("getStatus", "{}").getString("gateway_status"));
        // Stop leaves a log line naming the library, which logs cleared earlier do not hide.
        assertTrue(data("getLogs", "{}").getJSONArray("logs").toString().contains("Stopped libmyclaw.so"));
    }

    @Test
    public void runtimeVersionAndCapabilities() throws Exception {
        startApp();
        JSONObject version = data("getRuntimeVersion", "{}");
        assertEquals(1, version.getInt("schemaVersion"));
        assertEquals("android-arm64", version.getString("platform"));
        assertEquals(1, version.getInt("protocolVersion"));
        assertTrue(version.has("models") && version.has("artifacts") && version.has("picoclawSourceDirty"));
        JSONObject capabilities = data("getRuntimeCapabilities", "{}");
        assertTrue(capabilities.getJSONObject("capabilities").getBoolean("gateway"));
        assertEquals(1, capabilities.getInt("protocolVersion"));
    }

    @Test
    public void authTokenMigratesFromLegacyFileAndPicksTheAccountFolder() throws Exception {
        String alice = jwt("{\"sub\":\"alice\"}");
        File legacy = new File(filesDir(), "she/quarenex-auth-token");
        // A plain-text token file at the old path, with a trailing newline.
        write(legacy, alice + "\n");
        JSONObject started = startApp();
        // The sub claim picks the "uuid:alice" folder.
        assertTrue(started.getString("home").endsWith(accountDir("uuid:alice")));
        assertEquals(alice, data("getAuthToken", "{}").getString("token"));
        assertFalse("legacy file removed", legacy.exists());
        // The secrets file sits in no_backup beside the files directory; ISO-8859-1 maps every
        // byte to a character, so plaintext "alice" would show up.
        assertFalse("token kept encrypted", new String(Files.readAllBytes(
                new File(filesDir().getParentFile(), "no_backup/secure-secrets/account.auth-token.bin").toPath()),
                StandardCharsets.ISO_8859_1).contains("alice"));

        String bob = jwt("{\"userId\":42}");
        // userId 42 maps to "id:42"; changing the account restarts the gateway and clears its
        // logs.
        JSONObject set = data("setAuthToken", "{\"token\":\"" + bob + "\"}");
        assertTrue(set.getBoolean("restarted") && set.getBoolean("ready"));
        JSONObject status = data("getStatus", "{}");
        assertTrue(status.getString("home").endsWith(accountDir("id:42")));
        assertEquals(2, status.getLong("generation"));
        assertFalse("logs cleared on account change",
                data("getLogs", "{}").getJSONArray("logs").toString().contains("Stopped libmyclaw.so"));
        assertEquals(bob, data("getAuthToken", "{}").getString("token"));

        // An empty token signs out: the signed-out folder is used and account auth is off.
        JSONObject signedOut = data("setAuthToken", "{\"token\":\"\"}");
        assertFalse(signedOut.getJSONObject("gateway").getBoolean("accountAuthConfigured"));
        assertEquals("", data("getAuthToken", "{}").getString("token"));
        assertTrue(data("getStatus", "{}").getString("home").endsWith("signed-out"));
    }

    @Test
    public void tokenAccountScopeRules() throws Exception {
        startApp();
        // Two segments, a payload with no identity claim, a blank sub and an empty middle segment
        // all fail with the same code and message, and the stored token stays empty.
        for (String bad : new String[] {"one.two", jwt("{\"name\":\"x\"}"), jwt("{\"sub\":\"  \"}"), "a..c"}) {
            JSONObject answer = app.call("MyClaw", "setAuthToken", "{\"token\":\"" + bad + "\"}");
            assertFalse(bad, answer.getBoolean("success"));
            assertEquals("MYCLAW_TOKEN_WRITE_FAILED", answer.getJSONObject("error").getString("code"));
            assertEquals("Account token has no stable storage identity", answer.getJSONObject("error").getString("message"));
        }
        assertEquals("", data("getAuthToken", "{}").getString("token"));
        // When both claims are present, userUuid wins over userId.
        data("setAuthToken", "{\"token\":\"" + jwt("{\"userUuid\":\"u-1\",\"userId\":7}") + "\"}");
        assertTrue(data("getStatus", "{}").getString("home").endsWith(accountDir("uuid:u-1")));
        // A numeric sub still yields the uuid kind.
        data("setAuthToken", "{\"token\":\"" + jwt("{\"sub\":\"7\"}") + "\"}");
        assertTrue("sub is a uuid kind, not an id", data("getStatus", "{}").getString("home").endsWith(accountDir("uuid:7")));
    }

    @Test
    public void gatewayRequestReachesTheGatewayApi() throws Exception {
        // A skill is seeded before start; the q search matches its description.
        write(new File(signedOutHome(), "workspace/skills/weather/SKILL.md"),
                "---\nname: weather\ndescription: Reads the forecast\n---\nSteps\n");
        startApp();
        JSONObject channels = gateway("{\"path\":\"/api/v1/channels\"}");
        assertTrue(channels.getBoolean("ok"));
        assertEquals("pico", channels.getJSONArray("channels").getJSONObject(0).getString("name"));
        JSONArray skills = gateway("{\"path\":\"/api/v1/skills?q=forecast\"}").getJSONArray("skills");
        assertEquals("weather", skills.getJSONObject(0).getString("name"));
        assertEquals(0, gateway("{\"path\":\"/api/v1/skills?q=nothing\"}").getJSONArray("skills").length());
        // A lowercase "post" is accepted, and the returned job id reads back the message.
        JSONObject job = gateway("{\"path\":\"/api/v1/cron\",\"method\":\"post\",\"body\":{\"schedule\":\"0 9 * * *\",\"message\":\"hi\"}}");
        assertTrue(job.getBoolean("ok"));
        assertEquals("hi", gateway("{\"path\":\"/api/v1/cron/" + job.getJSONObject("job").getString("id") + "\"}")
                .getJSONObject("job").getString("message"));
        // A PUT to USER.md writes the file in the account's workspace, where it is read back.
        gateway("{\"path\":\"/api/v1/workspace/USER.md\",\"method\":\"PUT\",\"body\":{\"content\":\"Name: Ada\"}}");
        assertEquals("Name: Ada", gateway("{\"path\":\"/api/v1/workspace/USER.md\"}").getString("content"));
        assertEquals("Name: Ada", read(new File(signedOutHome(), "workspace/USER.md")));
        JSONObject missing = gateway("{\"path\":\"/api/v1/skills/nope\"}");
        assertEquals("NOT_FOUND", missing.getString("code"));
        // PATCH is refused as a method, and /ready is refused because it lies outside /api/v1.
        assertEquals("GATEWAY_METHOD_INVALID", gateway("{\"path\":\"/api/v1/cron\",\"method\":\"PATCH\"}").getString("code"));
        assertEquals("GATEWAY_PATH_INVALID", gateway("{\"path\":\"/ready\"}").getString("code"));
        // Once stopped, allowed paths get PICOCLAW_UNAVAILABLE.
        data("stop", "{}");
        JSONObject stopped = gateway("{\"path\":\"/api/v1/channels\"}");
        assertFalse(stopped.getBoolean("ok"));
        assertEquals("PICOCLAW_UNAVAILABLE", stopped.getString("code"));
    }

    @Test
    public void phoneToolServerAnswersTheGateway() throws Exception {
        startApp();
        // The gateway lists the phone tools without errors.
        JSONObject tools = gateway("{\"path\":\"/api/v1/tools\"}");
        assertEquals(tools.toString(), 0, tools.getJSONArray("errors").length());
        assertTrue(tools.toString().contains("\"name\":\"mcp_android_phone_phone_tap\""));
        JSONObject status = gateway("{\"path\":\"/api/v1/tools/mcp_android_phone_phone_status\",\"method\":\"POST\",\"body\":{}}");
        assertTrue(status.toString(), status.getBoolean("ok"));
        // The tool's text content is itself JSON; phone control is never enabled in this test.
        JSONObject phone = new JSONObject(status.getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text"));
        assertFalse(phone.getBoolean("enabled"));
        // tap is refused with PHONE_CONTROL_DISABLED, reported as ok false with an error result.
        JSONObject tap = gateway("{\"path\":\"/api/v1/tools/mcp_android_phone_phone_tap\",\"method\":\"POST\",\"body\":{\"arguments\":{\"x\":1,\"y\":2}}}");
        assertFalse(tap.getBoolean("ok"));
        assertTrue(tap.toString(), tap.getJSONObject("result").getBoolean("isError"));
        assertTrue(tap.toString().contains("PHONE_CONTROL_DISABLED"));

        // The phone server's URL comes from the patched config; a direct POST without the Bearer
        // header gets 401.
        JSONObject server = new JSONObject(read(new File(signedOutHome(), "config.json")))
                .getJSONObject("tools").getJSONObject("mcp").getJSONObject("servers").getJSONObject("android_phone");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getString("url")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("no bearer token", 401, connection.getResponseCode());
    }

    @Test
    public void exitAppFinishesTheActivity() throws Exception {
        startApp();
        assertTrue(app.call("MyClaw", "exitApp", "{}").getBoolean("success"));
        app.idle();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void gatewayPathAllowlist() throws Exception {
        startApp();
        // With the gateway stopped, a path that passes the allowlist reports PICOCLAW_UNAVAILABLE,
        // so the two codes tell path checks apart from forwarding.
        data("stop", "{}");
        String[] allowed = {"/api/v1/skills", "/api/v1/skills?q=web", "/api/v1/skills/a%20b", "/api/v1/tools/mcp_x-1",
                "/api/v1/channels/pico_2", "/api/v1/cron/abc", "/api/v1/workspace/USER.md"};
        // Refused: a query on tools, extra or unknown query keys, dots whether encoded or not, an
        // uppercase channel, other workspace files, v2, nested segments, a fragment, no leading
        // slash and an encoded slash.
        String[] refused = {"/api/v1/tools?q=a", "/api/v1/skills?q=a&b=c", "/api/v1/skills?x=1", "/api/v1/%2e%2e/x",
                "/api/v1/skills/../x", "/api/v1/channels/Pico", "/api/v1/workspace/SOUL.md", "/api/v2/skills",
                "/api/v1/skills/a/b", "/api/v1/cron#x", "api/v1/skills", "/api/v1/tools/a%2Fb"};
        for (String path : allowed) {
            assertEquals(path, "PICOCLAW_UNAVAILABLE", gateway("{\"path\":" + JSONObject.quote(path) + "}").getString("code"));
        }
        for (String path : refused) {
            assertEquals(path, "GATEWAY_PATH_INVALID", gateway("{\"path\":" + JSONObject.quote(path) + "}").getString("code"));
        }
    }

    @Test
    public void configIsPatchedAndYamlOverridesRemoved() throws Exception {
        // Seeds a provider, model and routing fields, an old pico token, a mail channel, another
        // MCP server and port 1.
        write(new File(signedOutHome(), "config.json"), "{\"providers\":{\"x\":{}},\"agents\":{\"defaults\":{\"model\":\"m\","
                + "\"max_tokens\":100,\"routing\":{}},\"list\":[{\"model\":\"m\",\"subagents\":{\"model\":\"s\"}}]},"
                + "\"channel_list\":{\"pico\":{\"settings\":{\"token\":\"old\"}},\"mail\":{\"enabled\":true,\"type\":\"email\"}},"
                + "\"tools\":{\"mcp\":{\"servers\":{\"other\":{\"enabled\":false}}}},\"gateway\":{\"port\":1}}");
        // Top-level model_list, including its blank line, and providers are removed; the providers
        // nested under channels and the model_list_note key remain.
        write(new File(signedOutHome(), ".security.yml"), "model_list:\n- name: a\n\n  key: b\nproviders: {x: 1}\n"
                + "channels:\n  providers:\n    k: v\nmodel_list_note: kept\n");
        startApp();
        JSONObject config = new JSONObject(read(new File(signedOutHome(), "config.json")));
        assertFalse(config.has("providers"));
        JSONObject defaults = config.getJSONObject("agents").getJSONObject("defaults");
        assertFalse(defaults.has("model") || defaults.has("routing"));
        // max_tokens 100 is replaced with 8192, and the model fields give way to model_name.
        assertEquals(8192, defaults.getInt("max_tokens"));
        assertEquals("quarenex", defaults.getString("model_name"));
        JSONObject agent = config.getJSONObject("agents").getJSONArray("list").getJSONObject(0);
        assertFalse(agent.has("model") || agent.getJSONObject("subagents").has("model"));
        assertEquals("quarenex", config.getJSONArray("model_list").getJSONObject(0).getString("model"));
        JSONObject pico = config.getJSONObject("channel_list").getJSONObject("pico");
        assertFalse(pico.getJSONObject("settings").has("token"));
        assertEquals("https://localhost", pico.getJSONObject("settings").getJSONArray("allow_origins").getString(0));
        JSONObject servers = config.getJSONObject("tools").getJSONObject("mcp").getJSONObject("servers");
        assertTrue(servers.has("other"));
        assertTrue(servers.getJSONObject("android_phone").getJSONObject("headers").getString("Authorization").startsWith("Bearer "));
        assertEquals(18791, config.getJSONObject("gateway").getInt("port"));
        // pico and the seeded mail channel make two channels.
        assertEquals(2, gateway("{\"path\":\"/api/v1/channels\"}").getJSONArray("channels").length());
        assertEquals("channels:\n  providers:\n    k: v\nmodel_list_note: kept\n", read(new File(signedOutHome(), ".security.yml")));
    }
}
