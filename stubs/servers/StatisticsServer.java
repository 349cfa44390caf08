// Stand-in for the usage-statistics server that com.talletia.statistics.sdk.ZTEStatistics uploads to
// (not to be had here). Run: java stubs/servers/StatisticsServer.java <records file> [port]
// POST /statistics with a JSON array of records: each record is appended to the file as one line,
// and the answer is {"accepted": <count>}. Listens on 127.0.0.1 and prints "listening on <port>".
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StatisticsServer {

    public static void main(String[] args) throws Exception {
        String file = args[0];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/statistics", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            int count = 0;
            try (FileWriter out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                // split the top-level objects of the array
                int depth = 0;
                int start = -1;
                boolean inString = false;
                for (int i = 0; i < body.length(); i++) {
                    char c = body.charAt(i);
                    if (inString) {
                        if (c == '\\') {
                            i++;
                        } else if (c == '"') {
                            inString = false;
                        }
                    } else if (c == '"') {
                        inString = true;
                    } else if (c == '{' && depth++ == 0) {
                        start = i;
                    } else if (c == '}' && --depth == 0) {
                        out.write(body.substring(start, i + 1) + "\n");
                        count++;
                    }
                }
            }
            System.out.println("accepted " + count + " records");
            byte[] answer = ("{\"accepted\":" + count + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }
}
