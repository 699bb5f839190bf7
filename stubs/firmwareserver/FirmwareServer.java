// A stand-in for the firmware server, which cannot be had here; not the real one. It serves the
// app's firmware HTTP API (see com.valtanix.behringer.networking.FirmwareService) from a folder of
// firmware files, on 127.0.0.1.
package firmwareserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Firmware files live in <folder>/<family>/<model>/<major>.<minor>.<patch>.bin. The API:
 * POST /authenticate gives {"token": "..."}; with "Authorization: Bearer <token>" (else 401):
 * GET /firmware/{family}/{model}/latest gives {"version": "1.2.3"} (404 without files),
 * GET /firmware/{family}/{model}/{version} gives the file's bytes (404 without the file),
 * POST /firmware/{family}/{model}/result records the posted JSON and answers 204.
 */
public class FirmwareServer {

    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    /** One posted update result; start and end as the app sent them. */
    public record Result(String family, String model, String fromVersion, String toVersion, String mac,
                         String result, String start, String end) {
    }

    private final Path folder;
    private final int port;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Result> results = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public FirmwareServer(Path folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException exception) {
                exception.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public List<Result> results() {
        synchronized (results) {
            return new ArrayList<>(results);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        byte[] requestBody = exchange.getRequestBody().readAllBytes();
        if (path.length == 1 && path[0].equals("authenticate")) {
            if (!method.equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            sendJson(exchange, answer);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        if (path.length != 4 || !path[0].equals("firmware") || !SEGMENT.matcher(path[1]).matches() || !SEGMENT.matcher(path[2]).matches()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Path modelFolder = folder.resolve(path[1]).resolve(path[2]);
        if (path[3].equals("result")) {
            if (!method.equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            JsonObject posted;
            try {
                posted = new JsonParser().parse(new String(requestBody, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException exception) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            Result result = new Result(path[1], path[2], string(posted, "fromVersion"), string(posted, "toVersion"),
                    string(posted, "mac"), string(posted, "result"), string(posted, "start"), string(posted, "end"));
            results.add(result);
            System.out.println("FirmwareServer: " + result);
            exchange.sendResponseHeaders(204, -1);
        } else if (!method.equals("GET")) {
            exchange.sendResponseHeaders(405, -1);
        } else if (path[3].equals("latest")) {
            FirmwareVersionPayload latest = null;
            if (Files.isDirectory(modelFolder)) {
                try (Stream<Path> files = Files.list(modelFolder)) {
                    latest = files.map(file -> parseVersion(file.getFileName().toString()))
                            .filter(version -> version != null)
                            .max(FirmwareVersionPayload::compare)
                            .orElse(null);
                }
            }
            if (latest == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("version", latest.toString());
            sendJson(exchange, answer);
        } else {
            Path file = modelFolder.resolve(path[3] + ".bin");
            if (!VERSION.matcher(path[3]).matches() || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // "1.10.2.bin" gives version 1.10.2; other names give null.
    private static FirmwareVersionPayload parseVersion(String fileName) {
        Matcher matcher = VERSION.matcher(fileName.endsWith(".bin") ? fileName.substring(0, fileName.length() - 4) : "");
        if (!matcher.matches()) {
            return null;
        }
        return new FirmwareVersionPayload(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
    }

    /**
     * Writes a sample firmware file in the DFU file layout (big-endian): name length, model name
     * (ASCII), model code (2 bytes, the ordinal), version (major, minor << 4 | patch), data length
     * (4 bytes), data checksum, data. The data starts with its own 2 version bytes; a filler follows.
     * Minor and patch must be 0-15, dataLength at least 2. Returns the file written.
     */
    public static Path writeFirmwareFile(Path folder, Speaker.SpeakerModel model, String version, int dataLength) throws IOException {
        byte[] versionBytes = parseVersion(version + ".bin").convertToBytes();
        byte[] data = new byte[dataLength];
        data[0] = versionBytes[0];
        data[1] = versionBytes[1];
        for (int i = 2; i < dataLength; i++) {
            data[i] = (byte) ((i * 31 + 7) & 0xFF);
        }
        byte[] name = model.name().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(name.length);
        out.write(name);
        out.writeShort(model.ordinal());
        out.write(versionBytes);
        out.writeInt(dataLength);
        out.writeByte(CommandPacket.calculateCheckSumWithDataBytes(data));
        out.write(data);
        Path file = folder.resolve(model.familyName()).resolve(model.name().toLowerCase()).resolve(version + ".bin");
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
        return file;
    }
}
