// Stand-in for the VPC wallet's UserAPI (no wallet server can be had here), on 127.0.0.1 only, started as
// `<port> name:token:balance ...`. Users and invoices live in memory; each route takes a JSON body and answers
// JSON (null where nothing is found, an "error" with status 400 where it refuses). pay_invoice stands for a
// player paying with the clicked `/vpc pay`: nothing else marks an invoice paid.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Wallet {
    private final Gson gson = new Gson();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Map<Object, Map<String, Object>> invoices = new HashMap<>();
    private final HttpServer http;

    public Wallet(int port, String... users) throws IOException {
        for (String user : users) {
            String[] fields = user.split(":");
            tokens.put(fields[0], fields[1]);
            balances.put(fields[0], Double.parseDouble(fields[2]));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::serve);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("UserAPI at " + new Wallet(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String route = exchange.getRequestURI().getPath().substring("/api/".length());
            answer = gson.toJson(handle(route, gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), UTF_8), Map.class)));
        } catch (RuntimeException e) {
            status = 400;
            answer = gson.toJson(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One route: the request's username and user_token name the wallet that acts. */
    public synchronized Object handle(String route, Map<String, ?> request) {
        String user = (String) request.get("username");
        Map<String, Object> invoice = invoices.get(request.get("invoice_id"));
        boolean reads = route.equals("user_in_db") || route.equals("get_invoice");
        if (!reads && (!tokens.containsKey(user) || !tokens.get(user).equals(request.get("user_token")))) {
            throw new IllegalArgumentException("Wrong username or user_token");
        }
        switch (route) {
            case "user_in_db" -> {
                return balances.containsKey(user) ? Map.of("username", user, "balance", balances.get(user)) : null;
            }
            case "get_invoice" -> {
                return invoice;
            }
            case "create_invoice" -> {
                String id = UUID.randomUUID().toString();
                invoices.put(id, new HashMap<>(Map.of("id", id, "owner", user, "amount", request.get("amount"), "status", false)));
                return Map.of("id", id);
            }
            case "delete_invoice" -> {
                if (invoice == null || !invoice.get("owner").equals(user)) {
                    throw new IllegalArgumentException("No such invoice of " + user);
                }
                return invoices.remove(invoice.get("id"));
            }
            case "transfer_coins" -> {
                move(user, (String) request.get("to_user"), ((Number) request.get("amount")).doubleValue());
                return Map.of("balance", balances.get(user));
            }
            case "pay_invoice" -> {
                if (invoice == null || invoice.get("status").equals(true)) {
                    throw new IllegalArgumentException("No unpaid invoice " + request.get("invoice_id"));
                }
                move(user, (String) invoice.get("owner"), ((Number) invoice.get("amount")).doubleValue());
                invoice.put("status", true);
                return invoice;
            }
            default -> throw new IllegalArgumentException("No route " + route);
        }
    }

    private void move(String from, String to, double amount) {
        if (!balances.containsKey(to) || !(amount > 0) || balances.get(from) < amount) {
            throw new IllegalArgumentException("Cannot move " + amount + " from " + from + " to " + to);
        }
        balances.merge(from, -amount, Double::sum);
        balances.merge(to, amount, Double::sum);
    }
}
