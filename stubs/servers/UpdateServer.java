// Stand-in for the update server that CheckUpdate/UpdaterNew ask (not to be had here).
// Run: java stubs/servers/UpdateServer.java <newest versionCode> <versionName> <apk file> [port]
// POST /appupgrade/multiupdate: the body is a Java-serialized String holding a JSON array whose first
// object has the client's "versionCode"; the answer is a serialized String, a JSON array with one object
// (hasUpdate, versionName, versionCode, ZTE_AutoUpdate_Url, size, summary). GET /download/<apk> serves
// the APK. Listens on 127.0.0.1 and prints "listening on <port>".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int newest = Integer.parseInt(args[0]);
        String versionName = args[1];
        File apk = new File(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 3 ? Integer.parseInt(args[3]) : 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/appupgrade/multiupdate", exchange -> {
            try {
                String request = (String) new ObjectInputStream(exchange.getRequestBody()).readObject();
                Matcher m = Pattern.compile("\"versionCode\"\\s*:\\s*(\\d+)").matcher(request);
                int client = m.find() ? Integer.parseInt(m.group(1)) : 0;
                String answer = "[{\"hasUpdate\":" + (newest > client) + ",\"versionName\":\"" + versionName
                        + "\",\"versionCode\":\"" + newest + "\",\"ZTE_AutoUpdate_Url\":\"" + base + "/download/"
                        + apk.getName() + "\",\"size\":" + apk.length() + ",\"summary\":\"Version " + versionName + "\"}]";
                System.out.println("client " + client + " -> " + answer);
                exchange.sendResponseHeaders(200, 0);
                ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
                out.writeObject(answer);
                out.close();
            } catch (ClassNotFoundException | ClassCastException e) {
                send(exchange, 400, new byte[0]);
            }
        });
        server.createContext("/download/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/download/" + apk.getName())) {
                send(exchange, 200, Files.readAllBytes(apk.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
