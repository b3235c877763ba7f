/*
 * In this stub, every answer has HTTP status 200, and a failure shows only in the status and
 * message headers: a token not matching time;user;action, or a commit or rollback of an unknown
 * version. An unpublish of a node it does not hold changes nothing and is not a failure.
 */
package host;

import info.magnolia.cms.security.SecurityUtil;
import info.magnolia.publishing.Status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.sun.net.httpserver.*;

/** Stand-in for a receiver: a transactional one keeps each change under a version name until commit or rollback. */
public class Receiver {

    private final boolean transactional;
    private final HttpServer server;
    private final Map<String, String> holdings = new ConcurrentHashMap<>();
    private final Map<String, Runnable> pendingChanges = new ConcurrentHashMap<>();

    public Receiver(boolean transactional) throws IOException {
        this.transactional = transactional;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Per node UUID: the parent path and the package. */
    public Map<String, String> getHoldings() {
        return holdings;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers request = exchange.getRequestHeaders();
        String action = String.valueOf(request.getFirst("mgnlExchangeAction"));
        String uuid = request.getFirst("mgnlExchangeNodeUUID");
        String body = request.getFirst("mgnlExchangeParentPath") + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token;
        try {
            token = SecurityUtil.decrypt(request.getFirst("X-magnolia-act-auth"));
        } catch (RuntimeException e) {
            token = "";
        }
        String failure = null;
        if (!token.matches("\\d+;[^;]*;" + Pattern.quote(action))) {
            failure = "Not authorized";
        } else if (action.equals("commit") || action.equals("rollback")) {
            Runnable change = pendingChanges.remove(String.valueOf(request.getFirst("mgnlExchangeVersionName")));
            if (change == null) {
                failure = "No such version";
            } else if (action.equals("commit")) {
                change.run();
            }
        } else if (action.equals("publish") || holdings.containsKey(uuid)) {
            Runnable change = action.equals("publish") ? () -> holdings.put(uuid, body) : () -> holdings.remove(uuid);
            if (transactional) {
                String versionName = UUID.randomUUID().toString();
                pendingChanges.put(versionName, change);
                exchange.getResponseHeaders().add("mgnlExchangeVersionName", versionName);
            } else {
                change.run();
            }
        }
        exchange.getResponseHeaders().add("sa_attribute_status", (failure == null ? Status.SUCCESS : Status.FAILED).asString());
        if (failure != null) {
            exchange.getResponseHeaders().add("sa_attribute_message", failure);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
