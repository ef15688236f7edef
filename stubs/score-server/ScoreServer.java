/*
 * Stand-in for the game's online score server, which can't be had here: a small HTTP server on
 * this machine only. It keeps a table for each score group from the scores submitted to it and
 * answers in the layout the game reads (HighscoreCanvas.onResponse).
 *
 * Start: java stubs/score-server/ScoreServer.java 8080
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    static final int SUBMIT = 1;
    static final int FETCH = 2;

    /** Each group's entries, best first: a name and a score, as sent. */
    private final Map<String, List<String[]>> groups = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Score server at http://localhost:" + port + "/hiscore/in");
    }

    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", scores::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            reply = answer(new DataInputStream(new ByteArrayInputStream(
                    readAll(exchange.getRequestBody()))));
        } catch (IOException | RuntimeException e) {
            reply = ("Bad request: " + e).getBytes("UTF-8");
            status = 400;
        }
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /**
     * The request: an int command, the portal and game codes, then key and value pairs. The
     * reply: the request id, a code, a rank, then the tables.
     */
    synchronized byte[] answer(DataInputStream in) throws IOException {
        int command = in.readInt();
        in.readUTF();
        in.readUTF();
        Map<String, String> params = new HashMap<>();
        while (in.available() > 0) {
            params.put(in.readUTF(), in.readUTF());
        }
        int limit = Integer.parseInt(params.getOrDefault("ap-numReturnedScores", "10"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(Long.parseLong(params.getOrDefault("requestId", "-1")));
        if (command == SUBMIT) {
            String name = params.getOrDefault("playerName", "").trim();
            if (name.isEmpty()) {
                out.writeInt(-1);
                out.writeInt(1);
                out.writeUTF("A name is needed");
                return bytes.toByteArray();
            }
            String group = params.getOrDefault("scoreGroup", "");
            String score = params.get("score");
            List<String[]> table = groups.computeIfAbsent(group, g -> new ArrayList<>());
            // a tie ranks below the scores already there
            int place = 0;
            while (place < table.size()
                    && Long.parseLong(table.get(place)[1]) >= Long.parseLong(score)) {
                place++;
            }
            table.add(place, new String[] {name, score});
            out.writeInt(1);
            out.writeInt(place + 1);
            writeTable(out, group, table, limit);
        } else if (command == FETCH) {
            out.writeInt(3);
            out.writeInt(-1);
            out.writeInt(groups.size());
            for (Map.Entry<String, List<String[]>> group : groups.entrySet()) {
                writeTable(out, group.getKey(), group.getValue(), limit);
            }
        } else {
            throw new IOException("unknown command " + command);
        }
        return bytes.toByteArray();
    }

    private static void writeTable(DataOutputStream out, String group, List<String[]> table,
            int limit) throws IOException {
        out.writeUTF(group);
        int count = Math.min(limit, table.size());
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(table.get(i)[0]);
            out.writeUTF(table.get(i)[1]);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
