package com.quarenex.she;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "MyClaw")
public class MyClawPlugin extends Plugin {

	private static final String TAG = "MyClaw";
	private static final String BINARY_NAME = "libmyclaw.so";
	private static final int GATEWAY_PORT = 18791;
	private static final long GATEWAY_READY_TIMEOUT_MS = 12000;
	private static final int MAX_LOG_LINES = 300;

	private final Object processLock = new Object();
	private final Object logLock = new Object();
	private final ArrayDeque<String> logs = new ArrayDeque<>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final SecureRandom secureRandom = new SecureRandom();

	private Process gatewayProcess;
	private long gatewayGeneration;
	private volatile String lastGatewayError = "";
	private volatile String runtimeAccountKey = "signed-out";
	private SessionToken picoChannelSession;
	private McpHttpServer phoneControlServer;
	private SecureSecretStore secureSecretStore;

	@Override
	public void load() {
		secureSecretStore = new SecureSecretStore(getContext());
		executor.execute(() -> {
			try {
				startGateway();
			} catch (Exception exception) {
				lastGatewayError = "Automatic startup failed: " + exception.getMessage();
				appendLog(lastGatewayError);
				Log.e(TAG, "Automatic MyClaw startup failed", exception);
			}
		});
	}

	@Override
	public void handleOnDestroy() {
		try {
			stopGateway();
		} catch (Exception exception) {
			Log.e(TAG, "Unable to stop MyClaw on destroy", exception);
		} finally {
			executor.shutdownNow();
			super.handleOnDestroy();
		}
	}

	@PluginMethod
	public void start(PluginCall call) {
		executor.execute(() -> {
			try {
				boolean alreadyRunning = isProcessAlive();
				startGateway();
				boolean ready = waitForGateway(GATEWAY_READY_TIMEOUT_MS);
				call.resolve(statusResult(ready, alreadyRunning));
			} catch (Exception exception) {
				lastGatewayError = exception.getMessage() == null ? "MYCLAW_START_FAILED" : exception.getMessage();
				reject(call, "MYCLAW_START_FAILED", exception);
			}
		});
	}

	@PluginMethod
	public void stop(PluginCall call) {
		executor.execute(() -> {
			try {
				stopGateway();
				call.resolve(statusResult(false, false));
			} catch (Exception exception) {
				reject(call, "MYCLAW_STOP_FAILED", exception);
			}
		});
	}

	@PluginMethod
	public void restart(PluginCall call) {
		executor.execute(() -> {
			try {
				call.resolve(restartGateway());
			} catch (Exception exception) {
				lastGatewayError = exception.getMessage() == null ? "MYCLAW_RESTART_FAILED" : exception.getMessage();
				reject(call, "MYCLAW_RESTART_FAILED", exception);
			}
		});
	}

	@PluginMethod
	public void getStatus(PluginCall call) {
		executor.execute(() -> call.resolve(statusResult(isGatewayReady(), isProcessAlive())));
	}

	@PluginMethod
	public void getLogs(PluginCall call) {
		int limit = Math.max(1, Math.min(MAX_LOG_LINES, call.getInt("limit", 200)));
		JSONArray values = new JSArray();
		synchronized (logLock) {
			ArrayList<String> snapshot = new ArrayList<>(logs);
			for (int index = Math.max(0, snapshot.size() - limit); index < snapshot.size(); index += 1) {
				values.put(snapshot.get(index));
			}
		}
		JSObject result = new JSObject();
		result.put("ok", true);
		result.put("logs", values);
		call.resolve(result);
	}

	@PluginMethod
	public void clearLogs(PluginCall call) {
		synchronized (logLock) {
			logs.clear();
		}
		JSObject result = new JSObject();
		result.put("ok", true);
		call.resolve(result);
	}

	@PluginMethod
	public void getRuntimeVersion(PluginCall call) {
		executor.execute(() -> {
			try {
				JSONObject manifest = readRuntimeManifest();
				JSObject result = new JSObject();
				result.put("ok", true);
				copyRuntimeField(manifest, result, "schemaVersion");
				copyRuntimeField(manifest, result, "sheVersion");
				copyRuntimeField(manifest, result, "frontendCommit");
				copyRuntimeField(manifest, result, "picoclawCommit");
				copyRuntimeField(manifest, result, "picoclawVersion");
				copyRuntimeField(manifest, result, "picoclawSourceRef");
				copyRuntimeField(manifest, result, "picoclawSourceHash");
				copyRuntimeField(manifest, result, "picoclawSourceDirty");
				copyRuntimeField(manifest, result, "sherpaVersion");
				copyRuntimeField(manifest, result, "speechCoreVersion");
				copyRuntimeField(manifest, result, "protocolVersion");
				copyRuntimeField(manifest, result, "platform");
				copyRuntimeField(manifest, result, "ui");
				copyRuntimeField(manifest, result, "models");
				copyRuntimeField(manifest, result, "artifacts");
				call.resolve(result);
			} catch (Exception exception) {
				reject(call, "RUNTIME_MANIFEST_INVALID", exception);
			}
		});
	}
	@PluginMethod
	public void getRuntimeCapabilities(PluginCall call) {
		executor.execute(() -> {
			try {
				JSONObject manifest = readRuntimeManifest();
				JSObject result = new JSObject();
				result.put("ok", true);
				copyRuntimeField(manifest, result, "protocolVersion");
				copyRuntimeField(manifest, result, "platform");
				copyRuntimeField(manifest, result, "capabilities");
				call.resolve(result);
			} catch (Exception exception) {
				reject(call, "RUNTIME_MANIFEST_INVALID", exception);
			}
		});
	}

	@PluginMethod
	public void setAuthToken(PluginCall call) {
		executor.execute(() -> {
			try {
				String token = call.getString("token", "");
				String normalizedToken = token == null ? "" : token.trim();
				boolean sameToken = normalizedToken.equals(readAuthToken());
				String targetAccountKey = accountScopeForToken(normalizedToken);
				boolean sameAccount = targetAccountKey.equals(runtimeAccountKey);
				boolean processAlive = isProcessAlive();
				boolean restartGateway = processAlive && (!sameToken || !sameAccount);
				if (!sameToken || !sameAccount) {
					stopGateway();
				}
				writeAuthToken(normalizedToken);
				runtimeAccountKey = targetAccountKey;
				if (!sameAccount) {
					lastGatewayError = "";
					synchronized (logLock) {
						logs.clear();
					}
				}
				boolean ready = true;
				if (restartGateway) {
					startGateway();
					ready = waitForGateway(GATEWAY_READY_TIMEOUT_MS);
				}
				JSObject result = new JSObject();
				result.put("ok", true);
				result.put("restarted", restartGateway);
				result.put("ready", ready);
				result.put("gateway", statusResult(isGatewayReady(), processAlive));
				call.resolve(result);
			} catch (Exception exception) {
				reject(call, "MYCLAW_TOKEN_WRITE_FAILED", exception);
			}
		});
	}

	@PluginMethod
	public void getAuthToken(PluginCall call) {
		executor.execute(() -> {
			try {
				JSObject result = new JSObject();
				result.put("ok", true);
				result.put("token", readAuthToken());
				call.resolve(result);
			} catch (Exception exception) {
				reject(call, "MYCLAW_TOKEN_READ_FAILED", exception);
			}
		});
	}

	@PluginMethod
	public void exitApp(PluginCall call) {
		call.resolve();
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(this::finishActivity);
	}

	private void finishActivity() {
		getActivity().finishAndRemoveTask();
	}

	@PluginMethod
	public void gatewayRequest(PluginCall call) {
		String path = call.getString("path", "").trim();
		String method = call.getString("method", "GET").trim().toUpperCase();
		Integer requestedTimeoutMs = call.getInt("timeoutMs", 10000);
		int timeoutMs = Math.max(1000, Math.min(requestedTimeoutMs != null ? requestedTimeoutMs : 10000, 180000));
		executor.execute(() -> {
			try {
				if (!isAllowedGatewayPath(path)) {
					call.resolve(gatewayError("GATEWAY_PATH_INVALID", new IllegalArgumentException("Gateway path is not allowed.")));
					return;
				}
				if (!method.equals("GET") && !method.equals("POST") && !method.equals("PUT") && !method.equals("DELETE")) {
					call.resolve(gatewayError("GATEWAY_METHOD_INVALID", new IllegalArgumentException("Gateway method is not allowed.")));
					return;
				}
				JSONObject body = null;
				if (!method.equals("GET") && call.getData().has("body")) {
					Object bodyValue = call.getData().get("body");
					body = bodyValue instanceof JSONObject
						? (JSONObject) bodyValue
						: bodyValue == null || bodyValue == JSONObject.NULL
							? null
							: new JSONObject(bodyValue.toString());
				}
				call.resolve(requestGatewayJson(path, method, body, timeoutMs));
			} catch (Exception exception) {
				call.resolve(gatewayError("PICOCLAW_UNAVAILABLE", exception));
			}
		});
	}

	private boolean isAllowedGatewayPath(String rawPath) {
		if (!rawPath.startsWith("/api/v1/") || rawPath.contains("\\") || rawPath.contains("..") || rawPath.contains("%2e") || rawPath.contains("%2E") || rawPath.contains("%2f") || rawPath.contains("%2F") || rawPath.contains("%5c") || rawPath.contains("%5C") || rawPath.contains("#") || rawPath.contains("\r") || rawPath.contains("\n")) {
			return false;
		}
		int queryIndex = rawPath.indexOf('?');
		String query = queryIndex >= 0 ? rawPath.substring(queryIndex + 1) : "";
		String path = queryIndex >= 0 ? rawPath.substring(0, queryIndex) : rawPath;
		// Only the skills listing accepts a single "q" search parameter.
		if (!query.isEmpty() && (!path.equals("/api/v1/skills") || !query.startsWith("q=") || query.indexOf('&') >= 0)) {
			return false;
		}
		return path.equals("/api/v1/skills")
			|| path.matches("^/api/v1/skills/[A-Za-z0-9%._~-]+$")
			|| path.equals("/api/v1/tools")
			|| path.matches("^/api/v1/tools/[A-Za-z0-9%._~-]+$")
			|| path.equals("/api/v1/channels")
			|| path.matches("^/api/v1/channels/[a-z][a-z0-9_]*$")
			|| path.equals("/api/v1/cron")
			|| path.matches("^/api/v1/cron/[A-Za-z0-9%._~-]+$")
			|| path.equals("/api/v1/workspace/USER.md");
	}

	private JSObject requestGatewayJson(String path) throws IOException, JSONException {
		return requestGatewayJson(path, "GET", null, 10000);
	}

	private JSObject requestGatewayJson(String path, String method, JSONObject body, int timeoutMs) throws IOException, JSONException {
		JSONObject session = readJsonObject(new File(getMyClawHome(), ".picoclaw.pid"));
		String host = session.optString("host", "").trim();
		int port = session.optInt("port", 0);
		String token = session.optString("token", "").trim();
		if ((!"127.0.0.1".equals(host) && !"::1".equals(host) && !"localhost".equalsIgnoreCase(host)) || port != GATEWAY_PORT || token.isEmpty()) {
			throw new IllegalStateException("PicoClaw gateway session is invalid.");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Authorization", "Bearer " + token);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(timeoutMs);
		connection.setUseCaches(false);
		try {
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)
				)) {
					writer.write(body.toString());
				}
			}
			int status = connection.getResponseCode();
			InputStream inputStream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
			if (inputStream == null) throw new IllegalStateException("PicoClaw Gateway API returned HTTP " + status);
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
				char[] buffer = new char[8192];
				for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
					text.append(buffer, 0, read);
				}
			}
			JSONObject response;
			try { response = new JSONObject(text.toString()); } catch (Exception ignored) { response = new JSONObject(); }
			if (!response.has("ok")) response.put("ok", status >= 200 && status < 300);
			if (status < 200 || status >= 300) {
				if (!response.has("code")) response.put("code", status == HttpURLConnection.HTTP_NOT_FOUND ? "NOT_FOUND" : "PICOCLAW_UNAVAILABLE");
				if (!response.has("error")) response.put("error", response.optString("message", "HTTP " + status));
			}
			return JSObject.fromJSONObject(response);
		} finally {
			connection.disconnect();
		}
	}

	private JSObject gatewayError(String code, Exception exception) {
		String message = exception.getMessage() == null ? code : exception.getMessage();
		JSObject result = new JSObject();
		result.put("ok", false);
		result.put("code", code);
		result.put("error", message);
		result.put("message", message);
		result.put("retryable", "PICOCLAW_UNAVAILABLE".equals(code));
		result.put("details", new JSObject());
		return result;
	}

	private void copyRuntimeField(JSONObject manifest, JSObject result, String name) throws JSONException {
		if (!manifest.has(name)) throw new IllegalStateException("Runtime manifest field is missing: " + name);
		result.put(name, manifest.get(name));
	}

	private void reject(PluginCall call, String code, Exception exception) {
		appendLog(code + ": " + exception.getMessage());
		Log.e(TAG, code, exception);
		call.reject(exception.getMessage() == null ? code : exception.getMessage(), code, exception);
	}

	private File getRuntimeRoot() {
		return getContext().getFilesDir();
	}

	private File getMyClawHome() {
		File root = getRuntimeRoot();
		String accountKey = runtimeAccountKey;
		if (!"signed-out".equals(accountKey) && !accountKey.matches("account-[0-9a-f]{64}")) {
			throw new IllegalArgumentException("Invalid runtime account directory");
		}
		return new File(new File(root, "quarenex-accounts"), accountKey);
	}

	// Derives the per-account directory name from a hash of the token's user identity.
	private String accountScopeForToken(String token) throws NoSuchAlgorithmException, JSONException {
		if (token == null || token.trim().isEmpty()) return "signed-out";
		String[] segments = token.trim().split("\\.", -1);
		if (segments.length != 3 || segments[0].isEmpty() || segments[1].isEmpty() || segments[2].isEmpty()) {
			throw new IllegalArgumentException("Account token has no stable storage identity");
		}
		JSONObject payload = new JSONObject(decodeJwtPayload(segments[1]));
		String identity = JsonValues.getString("sub", payload);
		if (identity.isEmpty()) {
			identity = JsonValues.getString("userUuid", payload);
		}
		String kind;
		if (identity.isEmpty()) {
			identity = JsonValues.getString("userId", payload);
			kind = "id:";
		} else {
			kind = "uuid:";
		}
		if (identity.isEmpty()) {
			throw new IllegalArgumentException("Account token has no stable storage identity");
		}
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest((kind + identity).getBytes(StandardCharsets.UTF_8));
		StringBuilder value = new StringBuilder("account-");
		for (byte item : hash) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
		return value.toString();
	}

	private static String decodeJwtPayload(String payload) {
		return new String(
			Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP),
			StandardCharsets.UTF_8
		);
	}

	private File getConfigFile() {
		return new File(getMyClawHome(), "config.json");
	}

	private File getCredentialKeyFile() {
		return new File(new File(getMyClawHome(), ".security"), "she-credential-key-v1");
	}

	private File getAuthTokenFile() {
		return new File(new File(getRuntimeRoot(), "she"), "quarenex-auth-token");
	}

	private void ensureRuntimeLayout() {
		mkdir(getRuntimeRoot());
		mkdir(getMyClawHome());
		mkdir(new File(getMyClawHome(), "workspace"));
		mkdir(getCredentialKeyFile().getParentFile());
	}

	private void ensureSecureSecrets() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (secureSecretStore == null) secureSecretStore = new SecureSecretStore(getContext());
		File legacyToken = getAuthTokenFile();
		String accountToken = secureSecretStore.getSecret("account.auth-token");
		if ((accountToken != null && !accountToken.trim().isEmpty()) || !legacyToken.isFile()) {
			if (accountToken != null && legacyToken.exists() && !legacyToken.delete()) {
				throw new IllegalStateException("Unable to remove stale legacy MyClaw auth token");
			}
		} else {
			// Migrate the plain-text token file into the secure store.
			String value = readUtf8(legacyToken).trim();
			if (!value.isEmpty()) {
				secureSecretStore.putSecret("account.auth-token", value);
				String verified = secureSecretStore.getSecret("account.auth-token");
				if (!value.equals(verified)) throw new IllegalStateException("Legacy auth token migration verification failed");
			}
			if (!legacyToken.delete()) throw new IllegalStateException("Unable to remove legacy MyClaw auth token");
		}
		String passphrase = secureSecretStore.getSecret("picoclaw.key-passphrase");
		if (passphrase == null || passphrase.trim().isEmpty()) {
			passphrase = randomBase64Url(32);
			secureSecretStore.putSecret("picoclaw.key-passphrase", passphrase);
		}
		String credentialKey = secureSecretStore.getSecret("picoclaw.credential-key");
		if (credentialKey == null || credentialKey.trim().isEmpty()) {
			credentialKey = Base64.encodeToString(randomBytes(32), Base64.NO_WRAP);
			secureSecretStore.putSecret("picoclaw.credential-key", credentialKey);
		}
		File keyFile = getCredentialKeyFile();
		byte[] expected = Base64.decode(credentialKey, Base64.NO_WRAP);
		if (!keyFile.isFile() || !Arrays.equals(expected, readBytes(keyFile))) {
			mkdir(keyFile.getParentFile());
			writeBytesAtomically(keyFile, expected);
			keyFile.setReadable(false, false);
			keyFile.setReadable(true, true);
			keyFile.setWritable(true, true);
		}
	}

	private void mkdir(File directory) {
		if (directory != null && !directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IllegalStateException("Unable to create directory: " + directory);
		}
	}

	private void ensureConfig() throws IOException, URISyntaxException, JSONException {
		File configFile = getConfigFile();
		if (!configFile.isFile()) {
			JSONObject initialConfig = new JSONObject()
				.put("version", 3)
				.put("agents", new JSONObject().put("defaults", new JSONObject()
					.put("workspace", new File(getMyClawHome(), "workspace").getAbsolutePath())
					.put("restrict_to_workspace", true)))
				.put("session", new JSONObject().put("dimensions", new JSONArray().put("chat")))
				.put("channel_list", new JSONObject())
				.put("gateway", new JSONObject().put("host", "127.0.0.1").put("port", GATEWAY_PORT));
			writeUtf8Atomically(configFile, initialConfig.toString(2) + "\n");
		}
		patchLocalConfig(configFile);
		sanitizeSecurityModelOverrides();
	}

	private void patchLocalConfig(File configFile) throws IOException, URISyntaxException, JSONException {
		JSONObject config = new JSONObject(readUtf8(configFile));
		JSONObject agents = getOrCreateObject(config, "agents");
		JSONObject defaults = getOrCreateObject(agents, "defaults");

		config.remove("providers");
		defaults.remove("model");
		config.put("model_list", new JSONArray().put(new JSONObject()
			.put("model_name", "quarenex")
			.put("provider", "openai")
			.put("model", "quarenex")
			.put("enabled", true)
			.put("streaming", new JSONObject().put("enabled", true))));
		defaults.put("model_name", "quarenex");
		defaults.put("provider", "openai");
		defaults.put("image_model", "quarenex");
		defaults.put("model_fallbacks", new JSONArray());
		defaults.put("image_model_fallbacks", new JSONArray());
		defaults.remove("routing");
		JSONArray agentList = agents.optJSONArray("list");
		if (agentList != null) {
			for (int index = 0; index < agentList.length(); index += 1) {
				JSONObject agent = agentList.optJSONObject(index);
				if (agent != null) {
					agent.remove("model");
					JSONObject subagents = agent.optJSONObject("subagents");
					if (subagents != null) subagents.remove("model");
				}
			}
		}
		if (defaults.optInt("max_tokens", 0) < 8192) {
			defaults.put("max_tokens", 8192);
		}

		JSONObject channels = getOrCreateObject(config, "channel_list");
		JSONObject pico = getOrCreateObject(channels, "pico");
		pico.put("enabled", true);
		pico.put("type", "pico");
		JSONObject picoSettings = getOrCreateObject(pico, "settings");
		String allowedOrigin = getBridge().getScheme() + "://" + getBridge().getHost();
		// The WebView origin must be a bare http(s)://localhost origin.
		URI origin = new URI(allowedOrigin);
		if ((!"https".equals(origin.getScheme()) && !"http".equals(origin.getScheme())) || !"localhost".equals(origin.getHost())
			|| origin.getRawUserInfo() != null || origin.getRawQuery() != null || origin.getRawFragment() != null
			|| (origin.getRawPath() != null && !origin.getRawPath().isEmpty())) {
			throw new IllegalArgumentException("PICO_WEBVIEW_ORIGIN_INVALID");
		}
		picoSettings.remove("token");
		picoSettings.put("allow_token_query", false);
		picoSettings.put("allow_origins", new JSONArray().put(allowedOrigin));
		JSONObject streaming = getOrCreateObject(picoSettings, "streaming");
		streaming.put("enabled", true);
		streaming.put("throttle_seconds", 0);
		streaming.put("min_growth_chars", 1);

		JSONObject gateway = getOrCreateObject(config, "gateway");
		JSONObject tools = getOrCreateObject(config, "tools");
		JSONObject mcp = getOrCreateObject(tools, "mcp");
		mcp.put("enabled", true);
		JSONObject servers = getOrCreateObject(mcp, "servers");
		servers.put("android_phone", new JSONObject()
			.put("enabled", true)
			.put("deferred", false)
			.put("type", "http")
			.put("url", "http://127.0.0.1:" + phoneControlServer.serverSocket.getLocalPort() + "/mcp")
			.put("headers", new JSONObject().put("Authorization", "Bearer " + phoneControlServer.bearerToken)));
		gateway.put("host", "127.0.0.1");
		gateway.put("port", GATEWAY_PORT);
		gateway.put("log_level", "warn");
		writeUtf8Atomically(configFile, config.toString(2) + "\n");
	}

	private void sanitizeSecurityModelOverrides() throws IOException {
		File securityFile = new File(getMyClawHome(), ".security.yml");
		if (!securityFile.isFile()) return;
		String original = readUtf8(securityFile);
		String updated = removeYamlTopLevelSections(original, Arrays.asList("model_list", "providers"));
		if (!original.equals(updated)) {
			writeUtf8Atomically(securityFile, updated);
			appendLog("Removed obsolete model/provider overrides from the security overlay");
		}
	}

	private String removeYamlTopLevelSections(String source, List<String> sections) {
		String[] lines = source.split("\\r?\\n", -1);
		StringBuilder result = new StringBuilder(source.length());
		boolean changed = false;
		boolean skipping = false;
		for (int index = 0; index < lines.length; index += 1) {
			String line = lines[index];
			String trimmed = line.trim();
			int indent = 0;
			while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) indent += 1;
			if (skipping) {
				if (trimmed.isEmpty() || indent > 0 || trimmed.equals("-") || trimmed.startsWith("- ")) continue;
				skipping = false;
			}
			if (indent == 0 && sections.stream().anyMatch(section ->
				trimmed.equals(section + ":") || trimmed.startsWith(section + ": "))) {
				changed = true;
				skipping = true;
				continue;
			}
			result.append(line);
			if (index < lines.length - 1) result.append('\n');
		}
		return changed ? result.toString() : source;
	}

	private JSONObject getOrCreateObject(JSONObject parent, String name) throws JSONException {
		JSONObject existing = parent.optJSONObject(name);
		if (existing != null) return existing;
		JSONObject created = new JSONObject();
		parent.put(name, created);
		return created;
	}

	private void startGateway() throws IOException, InterruptedException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		synchronized (processLock) {
			if (isAlive(gatewayProcess)) return;
			runtimeAccountKey = accountScopeForToken(readAuthToken());
			if (canConnectToGateway()) {
				stopInheritedGateway();
			}
			File staleGatewaySession = new File(getMyClawHome(), ".picoclaw.pid");
			if (staleGatewaySession.isFile()) {
				if (staleGatewaySession.delete()) {
					appendLog("Removed stale .picoclaw.pid before gateway startup");
				} else {
					appendLog("Unable to remove stale .picoclaw.pid before gateway startup");
				}
			}

			File binary = getBinaryFile();
			if (!binary.isFile()) throw new IllegalStateException("Bundled MyClaw runtime is missing: " + binary);
			if (!binary.canExecute() && !binary.setExecutable(true, true)) {
				throw new IllegalStateException("Bundled MyClaw runtime is not executable: " + binary);
			}
			ensureSecureSecrets();
			ensureRuntimeLayout();
			picoChannelSession = new SessionToken();
			gatewayGeneration += 1;
			if (phoneControlServer == null) {
				phoneControlServer = new McpHttpServer(this::handlePhoneControlTool);
			}
			ensureConfig();

			gatewayProcess = processBuilder(binary, Arrays.asList(
				"gateway",
				"--host", "127.0.0.1"
			)).start();
			lastGatewayError = "";
			appendLog("Started " + BINARY_NAME);
			drainOutput(gatewayProcess);
		}
	}

	private JSONObject handlePhoneControlTool(String tool, JSONObject arguments) throws InterruptedException, JSONException {
		Context context = getContext();
		if (tool.equals("phone_status")) {
			return PhoneControlService.phoneStatus(context);
		}
		// Other tools run on the service's handler thread; wait for their result.
		CompletableFuture<JSONObject> future = new CompletableFuture<>();
		PhoneControlService.mainHandler.post(new PhoneControlTask(context, tool, arguments, future));
		try {
			return future.get(6, TimeUnit.SECONDS);
		} catch (ExecutionException exception) {
			throw new IllegalStateException(exception.getCause().getMessage());
		} catch (TimeoutException exception) {
			future.cancel(false);
			throw new IllegalStateException("PHONE_CONTROL_TIMED_OUT_REOBSERVE");
		}
	}

	private JSObject restartGateway() throws IOException, InterruptedException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		stopGateway();
		startGateway();
		boolean ready = waitForGateway(GATEWAY_READY_TIMEOUT_MS);
		return statusResult(ready, false);
	}

	private ProcessBuilder processBuilder(File binary, List<String> arguments) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		ArrayList<String> command = new ArrayList<>();
		command.add(binary.getAbsolutePath());
		command.addAll(arguments);
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(getMyClawHome());
		builder.redirectErrorStream(true);
		Map<String, String> environment = builder.environment();
		environment.put("PICOCLAW_CHANNELS_PICO_TOKEN", picoChannelSession.token);
		environment.put("TZ", TimeZone.getDefault().getID());
		File runtimeRoot = getRuntimeRoot();
		File myClawHome = getMyClawHome();
		ensureSecureSecrets();
		environment.put("HOME", runtimeRoot.getAbsolutePath());
		environment.put("QUARENEX_ROOT", runtimeRoot.getAbsolutePath());
		environment.put("QUARENEX_HOME", myClawHome.getAbsolutePath());
		environment.put("PICOCLAW_HOME", myClawHome.getAbsolutePath());
		environment.put("PICOCLAW_CONFIG", getConfigFile().getAbsolutePath());
		environment.put("MYCLAW_BINARY", binary.getAbsolutePath());
		environment.put("PICOCLAW_BINARY", binary.getAbsolutePath());
		environment.put("TMPDIR", getContext().getCacheDir().getAbsolutePath());
		environment.put("QUARENEX_AUTH_TOKEN", readAuthToken());
		environment.put("PICOCLAW_AGENTS_DEFAULTS_MODEL_NAME", "quarenex");
		environment.put("PICOCLAW_AGENTS_DEFAULTS_PROVIDER", "openai");
		environment.put("PICOCLAW_AGENTS_DEFAULTS_IMAGE_MODEL", "quarenex");
		environment.put("PICOCLAW_KEY_PASSPHRASE", secureSecretStore.getSecret("picoclaw.key-passphrase"));
		environment.put("PICOCLAW_SSH_KEY_PATH", getCredentialKeyFile().getAbsolutePath());
		return builder;
	}

	private File getBinaryFile() {
		return new File(getContext().getApplicationInfo().nativeLibraryDir, BINARY_NAME);
	}

	private void drainOutput(Process process) {
		Thread thread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)
			)) {
				String line;
				while ((line = reader.readLine()) != null) appendGatewayLog(process, line);
			} catch (Exception exception) {
				appendGatewayLog(process, "Log reader stopped: " + exception.getMessage());
			} finally {
				try {
					int exitCode = process.waitFor();
					String message = BINARY_NAME + " exited with code " + exitCode;
					synchronized (processLock) {
						appendGatewayLog(process, message);
						if (exitCode != 0 && process == gatewayProcess) lastGatewayError = message;
					}
				} catch (InterruptedException exception) {
					Thread.currentThread().interrupt();
					appendGatewayLog(process, "Interrupted while waiting for " + BINARY_NAME + " to exit");
				}
			}
		}, "myclaw-output");
		thread.setDaemon(true);
		thread.start();
	}

	private void stopGateway() {
		Process process;
		SessionToken session;
		McpHttpServer server;
		synchronized (processLock) {
			process = gatewayProcess;
			session = picoChannelSession;
			server = phoneControlServer;
			gatewayProcess = null;
			picoChannelSession = null;
			phoneControlServer = null;
		}
		// The phone-control server is closed once no gateway calls it; a gateway still running gets
		// its session and server back.
		if (process == null) {
			if (server != null) server.close();
			return;
		}
		process.destroy();
		if (waitForExit(process, 2000)) {
			if (server != null) server.close();
			appendLog("Stopped " + BINARY_NAME);
			return;
		}
		synchronized (processLock) {
			gatewayProcess = process;
			picoChannelSession = session;
			phoneControlServer = server;
		}
		throw new IllegalStateException("Unable to stop the previous account runtime");
	}

	private boolean waitForExit(Process process, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < deadline) {
			if (!isAlive(process)) return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return !isAlive(process);
	}

	private boolean waitForGateway(long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < deadline) {
			if (isGatewayReady()) return true;
			if (!isProcessAlive()) return false;
			try {
				Thread.sleep(150);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return isGatewayReady();
	}

	private boolean isGatewayReady() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL("http", "127.0.0.1", GATEWAY_PORT, "/ready").openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(400);
			connection.setReadTimeout(400);
			connection.setUseCaches(false);
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception ignored) {
			return false;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private boolean canConnectToGateway() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", GATEWAY_PORT), 250);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	private boolean isProcessAlive() {
		synchronized (processLock) {
			return isAlive(gatewayProcess);
		}
	}

	private boolean isAlive(Process process) {
		if (process == null) return false;
		try {
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException ignored) {
			return true;
		}
	}

	private void stopInheritedGateway() throws IOException, InterruptedException, JSONException {
		File gatewaySession = new File(getMyClawHome(), ".picoclaw.pid");
		if (!gatewaySession.isFile()) gatewaySession = new File(new File(getRuntimeRoot(), "quarenex"), ".picoclaw.pid");
		JSONObject session = readJsonObject(gatewaySession);
		int pid = session.optInt("pid", 0);
		if (pid <= 0 || pid == android.os.Process.myPid()) {
			throw new IllegalStateException("Gateway port is occupied by an unmanaged process.");
		}
		File commandLine = new File("/proc/" + pid + "/cmdline");
		String command = commandLine.isFile() ? readUtf8(commandLine).replace('\u0000', ' ') : "";
		if (!command.contains(BINARY_NAME)) {
			throw new IllegalStateException("Gateway port belongs to an unrecognized process.");
		}
		appendLog("Replacing inherited MyClaw gateway PID " + pid + " with the managed fixed route");
		android.os.Process.killProcess(pid);
		long deadline = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < deadline && canConnectToGateway()) {
			Thread.sleep(50);
		}
		if (canConnectToGateway()) {
			throw new IllegalStateException("Unable to stop the inherited MyClaw gateway.");
		}
		if (gatewaySession.isFile() && readJsonObject(gatewaySession).optInt("pid", 0) == pid && !gatewaySession.delete()) {
			throw new IllegalStateException("Unable to remove the inherited MyClaw gateway session.");
		}
	}

	private JSObject statusResult(boolean ready, boolean alreadyRunning) {
		boolean processAlive = isProcessAlive();
		boolean running = processAlive || ready;
		JSObject ports = new JSObject();
		ports.put("gateway18790", ready);
		ports.put("gateway18791", ready);
		JSObject endpoint = new JSObject();
		endpoint.put("host", "127.0.0.1");
		endpoint.put("port", GATEWAY_PORT);
		JSObject health = new JSObject();
		health.put("status", ready ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_UNAVAILABLE);
		JSObject result = new JSObject();
		result.put("ok", ready);
		result.put("name", "myclaw");
		result.put("binary", BINARY_NAME);
		result.put("running", running);
		result.put("processRunning", processAlive);
		if (processAlive) {
			try {
				int pid = readJsonObject(new File(getMyClawHome(), ".picoclaw.pid")).optInt("pid", 0);
				if (pid > 0) result.put("pid", pid);
			} catch (Exception ignored) {
			}
		}
		result.put("ready", ready);
		result.put("health", health);
		result.put("endpoint", endpoint);
		result.put("generation", gatewayGeneration);
		synchronized (processLock) {
			if (ready && isAlive(gatewayProcess) && picoChannelSession != null) result.put("picoToken", picoChannelSession.token);
		}
		result.put("fixedRouteConfigured", getConfigFile().isFile());
		try { result.put("accountAuthConfigured", !readAuthToken().isEmpty()); } catch (Exception ignored) { result.put("accountAuthConfigured", false); }
		result.put("alreadyRunning", alreadyRunning);
		result.put("gateway_status", ready ? "running" : running ? "starting" : "stopped");
		result.put("ports", ports);
		result.put("home", getMyClawHome().getAbsolutePath());
		result.put("runtimeRoot", getRuntimeRoot().getAbsolutePath());
		result.put("configPath", getConfigFile().getAbsolutePath());
		result.put("lastGatewayError", lastGatewayError);
		if (!ready && !lastGatewayError.isEmpty()) result.put("error", lastGatewayError);
		JSONArray lines = new JSArray();
		synchronized (logLock) {
			ArrayList<String> snapshot = new ArrayList<>(logs);
			for (int index = Math.max(0, snapshot.size() - 5); index < snapshot.size(); index += 1) {
				lines.put(snapshot.get(index));
			}
		}
		result.put("logTail", lines);
		try {
			JSONObject manifest = readRuntimeManifest();
			result.put("picoclawCommit", manifest.optString("picoclawCommit", ""));
			result.put("picoclawSourceHash", manifest.optString("picoclawSourceHash", ""));
			result.put("protocolVersion", manifest.optInt("protocolVersion", 0));
		} catch (Exception exception) {
			result.put("runtimeManifestError", exception.getMessage());
		}
		return result;
	}

	private JSONObject readRuntimeManifest() throws IOException, JSONException {
		StringBuilder content = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().getAssets().open("runtime-manifest.json"), StandardCharsets.UTF_8))) {
			char[] buffer = new char[8192];
			for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) content.append(buffer, 0, read);
		}
		JSONObject manifest = new JSONObject(content.toString());
		if (manifest.optInt("schemaVersion", 0) != 1) throw new IllegalStateException("Unsupported runtime manifest schema");
		if (!"android-arm64".equals(manifest.optString("platform", ""))) throw new IllegalStateException("Runtime manifest platform mismatch");
		if (manifest.optInt("protocolVersion", 0) != 1) throw new IllegalStateException("Runtime protocol mismatch");
		return manifest;
	}

	private String readAuthToken() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		ensureSecureSecrets();
		String token = secureSecretStore.getSecret("account.auth-token");
		return token == null ? "" : token.trim();
	}

	private void writeAuthToken(String token) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		String normalizedToken = token == null ? "" : token.trim();
		File legacyToken = getAuthTokenFile();
		ensureSecureSecrets();
		secureSecretStore.putSecret("account.auth-token", normalizedToken);
		if (!normalizedToken.isEmpty() && !normalizedToken.equals(readAuthToken())) {
			throw new IllegalStateException("Secure auth token verification failed");
		}
		if (legacyToken.exists() && !legacyToken.delete()) throw new IllegalStateException("Unable to remove legacy MyClaw auth token");
	}

	private void appendGatewayLog(Process process, String line) {
		synchronized (processLock) {
			if (process == gatewayProcess) appendLog(line);
		}
	}

	private void appendLog(String line) {
		String normalized = line == null ? "" : line.trim();
		if (normalized.isEmpty()) return;
		Log.i(TAG, normalized);
		synchronized (logLock) {
			while (logs.size() >= MAX_LOG_LINES) logs.removeFirst();
			logs.addLast(normalized);
		}
	}

	private String randomBase64Url(int byteCount) {
		return Base64.encodeToString(randomBytes(byteCount), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}

	private byte[] randomBytes(int byteCount) {
		byte[] bytes = new byte[byteCount];
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	private byte[] readBytes(File file) throws IOException {
		try (FileInputStream input = new FileInputStream(file)) {
			byte[] bytes = new byte[(int) file.length()];
			int offset = 0;
			while (offset < bytes.length) {
				int read = input.read(bytes, offset, bytes.length - offset);
				if (read < 0) break;
				offset += read;
			}
			return offset == bytes.length ? bytes : Arrays.copyOf(bytes, offset);
		}
	}

	private void writeBytesAtomically(File target, byte[] bytes) throws IOException {
		mkdir(target.getParentFile());
		File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
		try (FileOutputStream output = new FileOutputStream(temporary)) {
			output.write(bytes);
			output.flush();
			output.getFD().sync();
		}
		if (target.exists() && !target.delete()) throw new IllegalStateException("Unable to replace " + target);
		if (!temporary.renameTo(target)) throw new IllegalStateException("Unable to save " + target);
	}

	private String readUtf8(File file) throws IOException {
		StringBuilder content = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
		)) {
			char[] buffer = new char[8192];
			for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
				content.append(buffer, 0, read);
			}
		}
		return content.toString();
	}

	private JSONObject readJsonObject(File file) throws IOException, JSONException {
		if (!file.isFile()) return new JSONObject();
		String content = readUtf8(file).trim();
		return content.isEmpty() ? new JSONObject() : new JSONObject(content);
	}

	private void writeUtf8Atomically(File target, String content) throws IOException {
		mkdir(target.getParentFile());
		File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8))) {
			writer.write(content);
		}
		if (target.exists() && !target.delete()) {
			throw new IllegalStateException("Unable to replace " + target);
		}
		if (!temporary.renameTo(target)) {
			throw new IllegalStateException("Unable to save " + target);
		}
		target.setReadable(true, true);
		target.setWritable(true, true);
	}
}
