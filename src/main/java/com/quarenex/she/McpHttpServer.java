package com.quarenex.she;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone tools as an MCP server over HTTP on a free loopback port: JSON-RPC POSTs to /mcp carrying
 * "Authorization: Bearer {bearerToken}" (401 otherwise); initialize, tools/list and tools/call, the last handed to
 * the handler the server was built with.
 */
final class McpHttpServer {

	interface ToolHandler {
		JSONObject handle(String tool, JSONObject arguments) throws Exception;
	}

	private static final String PROTOCOL_VERSION = "2025-03-26";

	final ServerSocket serverSocket;
	final String bearerToken = new SessionToken().token;
	private final ToolHandler handler;

	McpHttpServer(ToolHandler handler) throws IOException {
		this.handler = handler;
		serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::acceptLoop, "mcp-http-server");
		thread.setDaemon(true);
		thread.start();
	}

	void close() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> serve(socket), "mcp-http-call");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	// One request per connection: the request line, headers, a Content-Length body; the answer closes it.
	private void serve(Socket socket) {
		try (Socket connection = socket) {
			connection.setSoTimeout(30000);
			InputStream input = connection.getInputStream();
			String[] requestLine = readLine(input).split(" ");
			int length = 0;
			String authorization = "";
			for (String line = readLine(input); !line.isEmpty(); line = readLine(input)) {
				int colon = line.indexOf(':');
				if (colon < 0) continue;
				String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				String value = line.substring(colon + 1).trim();
				if (name.equals("content-length")) length = Integer.parseInt(value);
				if (name.equals("authorization")) authorization = value;
			}
			byte[] body = new byte[length];
			for (int read = 0; read < length; ) {
				int count = input.read(body, read, length - read);
				if (count < 0) throw new IOException("Request body ended early");
				read += count;
			}
			OutputStream output = connection.getOutputStream();
			if (requestLine.length < 2 || !requestLine[1].equals("/mcp")) {
				respond(output, 404, "Not Found", null);
			} else if (!requestLine[0].equals("POST")) {
				respond(output, 405, "Method Not Allowed", null);
			} else if (!authorization.equals("Bearer " + bearerToken)) {
				respond(output, 401, "Unauthorized", null);
			} else {
				JSONObject answer = answer(new String(body, StandardCharsets.UTF_8));
				if (answer == null) respond(output, 202, "Accepted", null);
				else respond(output, 200, "OK", answer);
			}
		} catch (Exception ignored) {
			// the client went away or sent no readable request
		}
	}

	private JSONObject answer(String text) throws JSONException {
		JSONObject request;
		try {
			request = new JSONObject(text);
		} catch (Exception exception) {
			return rpcError(JSONObject.NULL, -32700, "Parse error");
		}
		if (!request.has("id")) return null;
		Object id = request.opt("id");
		String method = request.optString("method", "");
		JSONObject params = request.optJSONObject("params");
		if (params == null) params = new JSONObject();
		try {
			JSONObject result = new JSONObject();
			switch (method) {
				case "initialize":
					result.put("protocolVersion", params.optString("protocolVersion", PROTOCOL_VERSION));
					result.put("capabilities", new JSONObject().put("tools", new JSONObject().put("listChanged", false)));
					result.put("serverInfo", new JSONObject().put("name", "android_phone").put("version", "1"));
					break;
				case "tools/list":
					result.put("tools", PhoneControlTask.toolList());
					break;
				case "tools/call":
					result = callTool(params.optString("name", ""), params.optJSONObject("arguments"));
					break;
				default:
					return rpcError(id, -32601, "Method not found: " + method);
			}
			return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result);
		} catch (Exception exception) {
			return rpcError(id, -32603, String.valueOf(exception.getMessage()));
		}
	}

	// A tool's failure is the tool's answer (isError), not a protocol error.
	private JSONObject callTool(String tool, JSONObject arguments) throws Exception {
		String text;
		boolean failed = false;
		try {
			text = handler.handle(tool, arguments == null ? new JSONObject() : arguments).toString();
		} catch (Exception exception) {
			text = exception.getMessage() == null ? exception.toString() : exception.getMessage();
			failed = true;
		}
		return new JSONObject()
			.put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)))
			.put("isError", failed);
	}

	private static JSONObject rpcError(Object id, int code, String message) throws JSONException {
		return new JSONObject().put("jsonrpc", "2.0").put("id", id)
			.put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static String readLine(InputStream input) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = input.read(); c >= 0 && c != '\n'; c = input.read()) {
			if (c != '\r') line.write(c);
		}
		return line.toString("ISO-8859-1");
	}

	private static void respond(OutputStream output, int status, String reason, JSONObject body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
			+ (body == null ? "" : "Content-Type: application/json\r\n")
			+ "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
		output.write(head.getBytes(StandardCharsets.ISO_8859_1));
		output.write(bytes);
		output.flush();
	}
}
