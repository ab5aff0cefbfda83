/*
 * AgentServer: a small stand-in for the Sybenor agent server (the real PHP server under agent_php/
 * can't be had here). It serves only the endpoints AgentApi calls, on 127.0.0.1:
 *
 *   POST /agent_php/vincular_agent.php  {"codigo_ativacao","agent_token"}
 *        known code -> 200 {success:true, message, agent_token, apelido_celular, nome_operador,
 *        usuario_id, empresa_id} and the token is bound to that operator;
 *        unknown code -> 404 {success:false, message}
 *   POST /agent_php/heartbeat.php       {"agent_token","status",...}  (heartbeats and alerts)
 *   POST /agent_php/location.php        {"agent_token","latitude","longitude","accuracy",...}
 *        linked token -> 200 {success:true, message}; otherwise 403 {success:false, message}
 *
 * Activation codes come from a plain file (default stubs/activation-codes.txt), one per line:
 * code;usuario_id;empresa_id;operator name;phone nickname   ('#' starts a comment line).
 * Each accepted link, heartbeat or location is printed as one line and kept for records():
 *   link TOKEN CODE | heartbeat TOKEN STATUS | location TOKEN LAT LNG ACCURACY
 *
 * Run:   java stubs/AgentServer.java PORT [codes-file]        (PORT 0 = any free port)
 * Tests: AgentServer s = AgentServer.start(0, codesFile); ... s.port() ... s.records(); s.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AgentServer {
    // One "key": value pair of a flat JSON object; the value is a string or a bare literal.
    private static final Pattern PAIR =
        Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    private final HttpServer server;
    private final Map<String, String[]> codes = new HashMap<>();        // code -> row of the codes file
    private final Map<String, String[]> links = new ConcurrentHashMap<>(); // agent token -> row
    private final List<String> records = new ArrayList<>();

    private AgentServer(int port, Path codesFile) throws IOException {
        for (String line : Files.readAllLines(codesFile, StandardCharsets.UTF_8)) {
            String[] row = line.split(";");
            if (line.isBlank() || line.startsWith("#") || row.length < 5) continue;
            for (int i = 0; i < row.length; i++) row[i] = row[i].trim();
            codes.put(row[0].toUpperCase(), row);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/agent_php/", this::handle);
        server.start();
    }

    public static AgentServer start(int port, Path codesFile) throws IOException {
        return new AgentServer(port, codesFile);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** A copy of the lines printed so far, oldest first. */
    public List<String> records() {
        synchronized (records) { return new ArrayList<>(records); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, fail("M\u00e9todo n\u00e3o permitido"));
                return;
            }
            Map<String, String> req = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = req.getOrDefault("agent_token", "");
            switch (ex.getRequestURI().getPath()) {
                case "/agent_php/vincular_agent.php" -> link(ex, req, token);
                case "/agent_php/heartbeat.php" -> {
                    if (!linked(ex, token)) return;
                    record("heartbeat " + token + " " + req.getOrDefault("status", "?"));
                    reply(ex, 200, json("success", true, "message", "Heartbeat registrado"));
                }
                case "/agent_php/location.php" -> {
                    if (!linked(ex, token)) return;
                    record("location " + token + " " + req.get("latitude") + " " + req.get("longitude")
                        + " " + req.get("accuracy"));
                    reply(ex, 200, json("success", true, "message", "Localiza\u00e7\u00e3o registrada"));
                }
                default -> reply(ex, 404, fail("Endpoint desconhecido"));
            }
        }
    }

    private void link(HttpExchange ex, Map<String, String> req, String token) throws IOException {
        String code = req.getOrDefault("codigo_ativacao", "").trim().toUpperCase();
        String[] row = codes.get(code);
        if (row == null) {
            reply(ex, 404, fail("C\u00f3digo de ativa\u00e7\u00e3o inv\u00e1lido"));
            return;
        }
        if (token.isBlank()) {
            reply(ex, 400, fail("Token do agente ausente"));
            return;
        }
        links.put(token, row);
        record("link " + token + " " + code);
        reply(ex, 200, json("success", true, "message", "Celular vinculado", "agent_token", token,
            "apelido_celular", row[4], "nome_operador", row[3],
            "usuario_id", Integer.parseInt(row[1]), "empresa_id", Integer.parseInt(row[2])));
    }

    private boolean linked(HttpExchange ex, String token) throws IOException {
        if (links.containsKey(token)) return true;
        reply(ex, 403, fail("Agente n\u00e3o vinculado"));
        return false;
    }

    private void record(String line) {
        synchronized (records) { records.add(line); }
        System.out.println(line);
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> map = new HashMap<>();
        Matcher m = PAIR.matcher(body);
        while (m.find()) map.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        return map;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { out.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> out.append(e); // \" \\ \/
            }
        }
        return out.toString();
    }

    private static String fail(String message) { return json("success", false, "message", message); }

    /** Builds a flat JSON object from alternating keys and values; non-ASCII is \\u-escaped. */
    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote(kv[i].toString())).append(':');
            sb.append(kv[i + 1] instanceof String s ? quote(s) : String.valueOf(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path codesFile = Path.of(args.length > 1 ? args[1] : "stubs/activation-codes.txt");
        AgentServer s = start(port, codesFile);
        System.out.println("AgentServer em http://127.0.0.1:" + s.port() + "/agent_php/ (c\u00f3digos: " + codesFile + ")");
    }
}
