// Stand-in for the tool server, the app's backend (see README).
package toolstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the tool server (JsfEntity.TOOL_URL_API), the backend that hands out lock
 * commands and takes the readings. It listens on this machine only and serves the paths the app
 * calls, each behind the token header, in the app's {"success":..,"msg":..,"data":{..}} form.
 * Each command it hands out is 48 characters of header and then the Base64 of the bytes the lock
 * checks: an operation letter ('T' time, 'K' open, 'P' password), the lock's six mac bytes, and
 * the key id or the password's text. Run alone: java stubs/server/toolstandin/ToolServer.java PORT
 */
public class ToolServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern LOG_HEX = Pattern.compile("\"([0-9A-Fa-f]{8})[0-9A-Fa-f]*\"");

    public final List<Map<String, String>> uploads = new ArrayList<>();
    public final List<String> sheetIds = new ArrayList<>();
    public final Map<String, String> sheetResults = new HashMap<>();
    public final Map<String, String> sheetExecRets = new HashMap<>();
    private final Map<String, Long> logIndexes = new HashMap<>();
    public final Set<String> passwords = new HashSet<>();
    private final AtomicLong nextSheetId = new AtomicLong(1001);
    private final HttpServer server;

    public ToolServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ToolServer server = new ToolServer(Integer.parseInt(args[0]));
        System.out.println("tool server stand-in on http://localhost:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String token = exchange.getRequestHeaders().getFirst("token");
        String answer;
        synchronized (this) {
            answer = token == null || token.isEmpty() ? fail("缺少token，请重新登录") : answer(path, params);
        }
        System.out.println(exchange.getRequestMethod() + " /" + path + " " + params + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> params) {
        String mac = params.get("mac");
        switch (path) {
            case "setTime":
                return ok("\"setTimeCmd\":\"" + command('T', mac, new byte[0]) + "\"," + newSheet());
            case "getKey": {
                byte[] keyId = new byte[4];
                RANDOM.nextBytes(keyId);
                return ok("\"keyid\":\"" + hex(keyId) + "\",\"key\":\"" + command('K', mac, keyId) + "\"," + newSheet());
            }
            case "getPwd": {
                String pwd;
                do {
                    pwd = String.format("%06d", RANDOM.nextInt(1000000));
                } while (!passwords.add(pwd));
                return ok(newSheet() + ",\"pwdInfos\":[{\"pwd\":\"" + pwd + "\"}],\"syncPwdCmds\":[\""
                        + command('P', mac, pwd.getBytes(StandardCharsets.US_ASCII)) + "\"]");
            }
            case "queryLock":
                return ok("\"logidx\":" + logIndexes.getOrDefault(mac, 0L));
            case "upLogs": {
                uploads.add(params);
                Matcher m = LOG_HEX.matcher(params.getOrDefault("logs", ""));
                while (m.find()) {
                    long next = Long.parseLong(m.group(1), 16) + 1;
                    logIndexes.merge(mac, next, Math::max);
                }
                return ok("");
            }
            case "ilockSheetSuc":
                sheetExecRets.put(params.get("ilockSheetId"), params.get("execLockCmdRet"));
                return ok("");
            case "ilockSheetResult":
                sheetResults.put(params.get("ilockSheetId"), params.get("result"));
                return ok("");
            default:
                return fail("接口不存在: " + path);
        }
    }

    private String newSheet() {
        String id = String.valueOf(nextSheetId.getAndIncrement());
        sheetIds.add(id);
        return "\"ilockSheetId\":\"" + id + "\"";
    }

    private static String command(char operation, String mac, byte[] data) {
        String[] parts = mac == null ? new String[0] : mac.split(":");
        byte[] cmd = new byte[7 + data.length];
        cmd[0] = (byte) operation;
        for (int i = 0; i < 6 && i < parts.length; i++) {
            cmd[1 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        System.arraycopy(data, 0, cmd, 7, data.length);
        byte[] header = new byte[24];
        RANDOM.nextBytes(header);
        return hex(header) + Base64.getEncoder().encodeToString(cmd);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static String ok(String data) {
        return "{\"success\":true,\"msg\":\"\",\"data\":{" + data + "}}";
    }

    private static String fail(String msg) {
        return "{\"success\":false,\"msg\":\"" + msg + "\",\"data\":{}}";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
