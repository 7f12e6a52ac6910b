// Stand-in for the agent gateway program the app runs as libmyclaw.so (an outside agent runtime): a loopback HTTP
// gateway read from PICOCLAW_CONFIG, serving skills and cron from files in its home, channels from the config, tools
// from the config's MCP servers (as an MCP client over HTTP) and workspace/USER.md to its bearer token.
// stubs/native/myclaw/launcher.c starts it as "libmyclaw.so gateway --host 127.0.0.1".
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Gateway {
    private static Map<String, Object> config;
    private static File home;
    private static String token;

    public static void main(String[] args) {
        if (args.length == 0 || !args[0].equals("gateway")) {
            System.out.println("usage: gateway [--host HOST]");
            System.exit(2);
        }
        try {
            serve(args);
        } catch (Throwable failure) {
            System.out.println("gateway failed: " + failure);
            System.exit(1);
        }
        // The parent holds this program's standard input: when it is gone, so is the gateway.
        try {
            while (System.in.read() >= 0) {
            }
        } catch (IOException ignored) {
            // standard input closed
        }
        System.exit(0);
    }

    private static void serve(String[] args) throws IOException {
        home = new File(System.getenv().getOrDefault("PICOCLAW_HOME", "."));
        token = System.getenv().getOrDefault("PICOCLAW_CHANNELS_PICO_TOKEN", "");
        config = object(Json.parse(new String(Files.readAllBytes(new File(System.getenv("PICOCLAW_CONFIG")).toPath()), StandardCharsets.UTF_8)));
        Map<String, Object> gateway = object(config.get("gateway"));
        String host = String.valueOf(gateway.getOrDefault("host", "127.0.0.1"));
        for (int i = 1; i + 1 < args.length; i++) if (args[i].equals("--host")) host = args[i + 1];
        int port = ((Number) gateway.getOrDefault("port", 18790L)).intValue();

        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ready", exchange -> send(exchange, 200, Map.of("ok", true, "status", "ready")));
        server.createContext("/api/v1/", Gateway::api);
        File pidFile = new File(home, ".picoclaw.pid");
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("pid", ProcessHandle.current().pid());
        session.put("host", host);
        session.put("port", port);
        session.put("token", token);
        Files.write(pidFile.toPath(), Json.write(session).getBytes(StandardCharsets.UTF_8));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            pidFile.delete();
            System.out.println("gateway stopped");
        }));
        System.out.println("gateway listening on " + host + ":" + port);
        System.out.println("channels enabled: " + String.join(",", channels(true).keySet()));
        System.out.println("mcp servers: " + String.join(",", mcpServers().keySet()));
    }

    private static void api(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String[] parts = uri.getRawPath().substring("/api/v1/".length()).split("/", 2);
        int status = 200;
        Map<String, Object> reply;
        try {
            if (token.isEmpty() || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new ApiError(401, "UNAUTHORIZED", "A valid bearer token is required");
            }
            String name = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : null;
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Map<String, Object> body = text.isEmpty() ? new LinkedHashMap<>() : object(Json.parse(text));
            reply = new LinkedHashMap<>();
            reply.put("ok", true);
            switch (parts[0] + (name == null ? "" : "/") + " " + method) {
                case "skills GET" -> reply.put("skills", skills(uri.getRawQuery()));
                case "skills/ GET" -> reply.put("skill", found(skill(new File(skillsDir(), name)), name));
                case "channels GET" -> reply.put("channels", new ArrayList<>(channels(false).values()));
                case "channels/ GET" -> reply.put("channel", found(channels(false).get(name), name));
                case "tools GET" -> reply.putAll(tools());
                case "tools/ GET" -> reply.put("tool", found(findTool(name), name));
                case "tools/ POST" -> {
                    Map<String, Object> tool = found(findTool(name), name);
                    Map<String, Object> server = object(mcpServers().get((String) tool.get("server")));
                    Map<String, Object> result = object(rpc(server, "tools/call", Map.of("name", tool.get("tool"),
                            "arguments", object(body.getOrDefault("arguments", new LinkedHashMap<>())))));
                    reply.put("ok", !Boolean.TRUE.equals(result.get("isError")));
                    reply.put("result", result);
                }
                case "cron GET" -> reply.put("jobs", cronJobs());
                case "cron POST" -> {
                    if (!(body.get("schedule") instanceof String) || !(body.get("message") instanceof String)) {
                        throw new ApiError(400, "INVALID_JOB", "A job needs a schedule and a message");
                    }
                    Map<String, Object> job = new LinkedHashMap<>();
                    byte[] id = new byte[6];
                    new SecureRandom().nextBytes(id);
                    job.put("id", HexFormat.of().formatHex(id));
                    job.put("enabled", true);
                    job.putAll(body);
                    List<Object> jobs = cronJobs();
                    jobs.add(job);
                    saveCron(jobs);
                    status = 201;
                    reply.put("job", job);
                }
                case "cron/ GET", "cron/ PUT", "cron/ DELETE" -> {
                    List<Object> jobs = cronJobs();
                    Map<String, Object> job = found(jobs.stream().map(Gateway::object).filter(j -> name.equals(j.get("id"))).findFirst().orElse(null), name);
                    if (method.equals("PUT")) {
                        body.remove("id");
                        job.putAll(body);
                    } else if (method.equals("DELETE")) {
                        jobs.remove(job);
                    }
                    if (!method.equals("GET")) saveCron(jobs);
                    reply.put("job", job);
                }
                case "workspace/ GET", "workspace/ PUT" -> {
                    if (!name.equals("USER.md")) throw new ApiError(404, "NOT_FOUND", "No such workspace file");
                    File file = new File(workspace(), name);
                    if (method.equals("PUT")) {
                        if (!(body.get("content") instanceof String)) throw new ApiError(400, "INVALID_CONTENT", "content must be text");
                        file.getParentFile().mkdirs();
                        Files.write(file.toPath(), ((String) body.get("content")).getBytes(StandardCharsets.UTF_8));
                    }
                    reply.put("path", name);
                    reply.put("content", file.isFile() ? Files.readString(file.toPath()) : "");
                }
                default -> throw parts[0].matches("skills|channels|tools|cron|workspace")
                        ? new ApiError(405, "METHOD_NOT_ALLOWED", method + " is not served on " + uri.getRawPath())
                        : new ApiError(404, "NOT_FOUND", uri.getRawPath() + " is not served");
            }
        } catch (ApiError error) {
            status = error.status;
            reply = new LinkedHashMap<>(Map.of("ok", false, "code", error.code, "error", error.getMessage()));
        } catch (Exception error) {
            status = 502;
            reply = new LinkedHashMap<>(Map.of("ok", false, "code", "GATEWAY_ERROR", "error", String.valueOf(error.getMessage())));
        }
        System.out.println(method + " " + uri.getRawPath() + " " + status);
        send(exchange, status, reply);
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static <T> T found(T value, String name) throws ApiError {
        if (value == null) throw new ApiError(404, "NOT_FOUND", name + " was not found");
        return value;
    }

    private static File workspace() {
        Object path = object(object(config.get("agents")).get("defaults")).get("workspace");
        return path instanceof String ? new File((String) path) : new File(home, "workspace");
    }

    private static File skillsDir() {
        return new File(workspace(), "skills");
    }

    // Skills are folders holding a SKILL.md whose front matter may give name and description.
    private static List<Object> skills(String query) {
        String q = query != null && query.startsWith("q=") ? URLDecoder.decode(query.substring(2), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT) : "";
        List<Object> list = new ArrayList<>();
        File[] folders = skillsDir().listFiles(File::isDirectory);
        if (folders == null) return list;
        Arrays.sort(folders);
        for (File folder : folders) {
            Map<String, Object> skill = skill(folder);
            if (skill == null) continue;
            skill.remove("content");
            if ((skill.get("name") + " " + skill.get("description")).toLowerCase(Locale.ROOT).contains(q)) list.add(skill);
        }
        return list;
    }

    private static Map<String, Object> skill(File folder) {
        File file = new File(folder, "SKILL.md");
        if (!file.isFile()) return null;
        String content;
        try {
            content = Files.readString(file.toPath());
        } catch (IOException e) {
            return null;
        }
        Map<String, Object> skill = new LinkedHashMap<>();
        skill.put("name", folder.getName());
        skill.put("description", "");
        String[] lines = content.split("\\r?\\n");
        for (int i = 1; lines[0].trim().equals("---") && i < lines.length && !lines[i].trim().equals("---"); i++) {
            int colon = lines[i].indexOf(':');
            String key = colon > 0 ? lines[i].substring(0, colon).trim() : "";
            if (key.equals("name") || key.equals("description")) skill.put(key, lines[i].substring(colon + 1).trim());
        }
        skill.put("content", content);
        return skill;
    }

    private static Map<String, Object> channels(boolean enabledOnly) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : object(config.get("channel_list")).entrySet()) {
            Map<String, Object> channel = object(entry.getValue());
            boolean enabled = Boolean.TRUE.equals(channel.get("enabled"));
            if (enabledOnly && !enabled) continue;
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("name", entry.getKey());
            summary.put("type", channel.getOrDefault("type", entry.getKey()));
            summary.put("enabled", enabled);
            result.put(entry.getKey(), summary);
        }
        return result;
    }

    private static File cronFile() {
        return new File(new File(home, "cron"), "jobs.json");
    }

    private static List<Object> cronJobs() throws IOException {
        File file = cronFile();
        if (!file.isFile()) return new ArrayList<>();
        Object jobs = object(Json.parse(Files.readString(file.toPath()))).get("jobs");
        return jobs instanceof List ? new ArrayList<>((List<?>) jobs) : new ArrayList<>();
    }

    private static void saveCron(List<Object> jobs) throws IOException {
        cronFile().getParentFile().mkdirs();
        Files.write(cronFile().toPath(), Json.write(Map.of("jobs", jobs)).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> mcpServers() {
        Map<String, Object> mcp = object(object(config.get("tools")).get("mcp"));
        Map<String, Object> servers = new LinkedHashMap<>();
        if (!Boolean.TRUE.equals(mcp.get("enabled"))) return servers;
        object(mcp.get("servers")).forEach((name, value) -> {
            Map<String, Object> server = object(value);
            if (Boolean.TRUE.equals(server.get("enabled")) && "http".equals(server.get("type")) && server.get("url") instanceof String) {
                servers.put(name, server);
            }
        });
        return servers;
    }

    // Every tool of every MCP server, named mcp_<server>_<tool>; a server that fails is reported in errors.
    private static Map<String, Object> tools() {
        List<Object> tools = new ArrayList<>();
        List<Object> errors = new ArrayList<>();
        mcpServers().forEach((serverName, server) -> {
            try {
                Object listed = object(rpc(object(server), "tools/list", new LinkedHashMap<>())).get("tools");
                for (Object item : listed instanceof List ? (List<?>) listed : List.of()) {
                    Map<String, Object> tool = object(item);
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", "mcp_" + serverName + "_" + tool.get("name"));
                    entry.put("server", serverName);
                    entry.put("tool", tool.get("name"));
                    entry.put("description", tool.getOrDefault("description", ""));
                    entry.put("inputSchema", tool.getOrDefault("inputSchema", new LinkedHashMap<>()));
                    tools.add(entry);
                }
            } catch (Exception e) {
                errors.add(Map.of("server", serverName, "error", String.valueOf(e.getMessage())));
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tools", tools);
        result.put("errors", errors);
        return result;
    }

    private static Map<String, Object> findTool(String name) {
        for (Object tool : (List<?>) tools().get("tools")) if (name.equals(object(tool).get("name"))) return object(tool);
        return null;
    }

    // One MCP session over HTTP: initialize, the initialized notification, then the request itself.
    private static Object rpc(Map<String, Object> server, String method, Object params) throws IOException {
        String[] session = {null};
        post(server, session, Map.of("jsonrpc", "2.0", "id", 1, "method", "initialize", "params", Map.of(
                "protocolVersion", "2025-03-26", "capabilities", Map.of(), "clientInfo", Map.of("name", "gateway", "version", "1"))));
        post(server, session, Map.of("jsonrpc", "2.0", "method", "notifications/initialized"));
        return post(server, session, Map.of("jsonrpc", "2.0", "id", 2, "method", method, "params", params));
    }

    private static Object post(Map<String, Object> server, String[] session, Map<String, Object> message) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create((String) server.get("url")).toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json, text/event-stream");
        object(server.get("headers")).forEach((key, value) -> connection.setRequestProperty(key, String.valueOf(value)));
        if (session[0] != null) connection.setRequestProperty("Mcp-Session-Id", session[0]);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(Json.write(message).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (connection.getHeaderField("Mcp-Session-Id") != null) session[0] = connection.getHeaderField("Mcp-Session-Id");
        InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
        if (status >= 400) throw new IOException("MCP server answered HTTP " + status);
        if (!message.containsKey("id")) return null;
        Map<String, Object> response = object(Json.parse(text));
        if (response.get("error") != null) throw new IOException(String.valueOf(object(response.get("error")).get("message")));
        return response.get("result");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static final class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** JSON text to and from maps, lists, strings, numbers, booleans and null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("Trailing text in JSON at " + json.at);
            return value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private boolean take(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) throw new IllegalArgumentException("Expected '" + c + "' in JSON at " + at);
        }

        private Object value() {
            space();
            if (at >= text.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            char c = text.charAt(at);
            if (take('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (take('}')) return map;
                do {
                    space();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (take(','));
                expect('}');
                return map;
            }
            if (take('[')) {
                List<Object> list = new ArrayList<>();
                if (take(']')) return list;
                do list.add(value()); while (take(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("Unexpected character in JSON at " + at);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            if (at >= text.length() || text.charAt(at) != '"') throw new IllegalArgumentException("Expected a string in JSON at " + at);
            StringBuilder out = new StringBuilder();
            for (at++; text.charAt(at) != '"'; at++) {
                char c = text.charAt(at);
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(++at);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
                        at += 4;
                    }
                    default -> out.append(e);
                }
            }
            at++;
            return out.toString();
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map<?, ?> map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    out.append(separator);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List<?> list) {
                out.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) out.append(',');
                    write(list.get(i), out);
                }
                out.append(']');
            } else if (value instanceof String string) {
                out.append('"');
                for (char c : string.toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
