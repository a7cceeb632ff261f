package loginserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's login server, on 127.0.0.1: GET /ls with opr=c answers "1" when username
 * and ps match an account it was started with, else "E:" and the reason.
 * Run: java loginserver.LoginServer PORT USER:PASSWORD [USER:PASSWORD ...]
 */
public class LoginServer {

    public static void main(String[] args) throws Exception {
        String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        HttpServer server = start(Integer.parseInt(args[0]), accounts);
        System.out.println("login server on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts on 127.0.0.1:port (0: any free port) with the given user:password accounts.
     */
    public static HttpServer start(int port, String... accounts) throws Exception {
        final Map<String, String> passwords = new HashMap<>();
        for (String account : accounts) {
            int colon = account.indexOf(':');
            passwords.put(account.substring(0, colon), account.substring(colon + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ls", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
            String reply;
            if (!"c".equals(query.get("opr")))
                reply = "E:unknown operation";
            else if (!passwords.containsKey(query.get("username")))
                reply = "E:no such user";
            else if (!passwords.get(query.get("username")).equals(query.get("ps")))
                reply = "E:wrong password";
            else
                reply = "1";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
