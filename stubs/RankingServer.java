/*
 * Stand-in for the game's ranking server (not rebuilt): a plain HTTP server on this machine that
 * the game reaches through the JVM's HTTP proxy settings (http.proxyHost/http.proxyPort naming
 * it), so the URL in updateState stays as it is. It answers the ranking request updateState
 * builds, "?sc=S&ren=R&lv1=A&lv2=B&ver=V" on any path, keeps the entries submitted while it runs,
 * and replies in the form parseResponse reads: "0,,,,rank,players,S,R,A,B" (rank and player count
 * from the entries held, the four values echoed), or a non-zero status with a message in field 1
 * ('/' between lines) for a query it cannot read.
 *
 * Run with the JDK alone:  java stubs/RankingServer.java [port]   (default 8642)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
    private static final List<int[]> entries = new ArrayList<>();

    static synchronized String submit(String query) {
        Map<String, Integer> values = new HashMap<>();
        try {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(kv[0], Integer.valueOf(kv[1]));
            }
        } catch (RuntimeException e) {
            return "1,登録できません/送信された値が/読めません";
        }
        String[] keys = {"sc", "ren", "lv1", "lv2"};
        int[] entry = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!values.containsKey(keys[i])) {
                return "1,登録できません/" + keys[i] + "がありません";
            }
            entry[i] = values.get(keys[i]);
        }
        entries.add(entry);
        int rank = 1;
        for (int[] other : entries) {
            if (other[0] > entry[0]) {
                rank++;
            }
        }
        return "0,,,," + rank + "," + entries.size() + "," + entry[0] + "," + entry[1] + "," + entry[2] + "," + entry[3];
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = submit(query == null ? "" : query).getBytes(StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestURI() + " -> " + new String(body, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.out.println("ranking stand-in listening on 127.0.0.1:" + port);
    }
}
