/*
 * STAND-IN for the internet provider's customer API, which these machines cannot reach.
 * A small working server on the JDK's HTTP server and Gson: its state lives in memory, seeded from
 * stubs/provider-data.json, and it serves exactly the endpoints that ApiClient calls, in the shapes
 * that ApiClient parses. Runs and tests point ApiClient at it with -Dmywifi.api.url.
 */
package com.calderen.mywifi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ProviderApiStub {

    public static final Path DATA_FILE = Paths.get("stubs", "provider-data.json");

    private final HttpServer server;
    private JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private int nextId = 1000;

    /** Starts on the loopback address; port 0 picks a free one. */
    public ProviderApiStub(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        GatewayStub.register(server);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Back to the data file's state: every order, token and change is dropped. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(Files.readString(DATA_FILE)).getAsJsonObject();
        for (JsonElement c : data.getAsJsonArray("customers")) {
            JsonObject customer = c.getAsJsonObject();
            // Expiry dates are kept relative to today, so that the data stays true on any day.
            if (customer.has("expires_in_days")) {
                customer.addProperty("expiry_date", LocalDate.now().plusDays(customer.get("expires_in_days").getAsLong()).toString());
            }
            JsonElement ott = customer.get("ott_subscription");
            if (ott != null && ott.isJsonObject() && ott.getAsJsonObject().has("expires_in_days")) {
                JsonObject sub = ott.getAsJsonObject();
                sub.addProperty("expiry_date", LocalDate.now().plusDays(sub.get("expires_in_days").getAsLong()).toString());
            }
        }
        tokens.clear();
        orders.clear();
    }

    /** The account that holds this phone and name, as the server keeps it (password and FCM token too). */
    public synchronized JsonObject account(String phone, String name) {
        for (JsonElement c : data.getAsJsonArray("customers")) {
            JsonObject customer = c.getAsJsonObject();
            if (customer.get("phone").getAsString().equals(phone) && customer.get("name").getAsString().equals(name)) {
                return customer;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        int code = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (route.equals("POST /api/auth/customer/login")) {
                answer = login(request);
            } else {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                JsonObject customer = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (customer == null) {
                    code = 401;
                    answer = failure("Session expired. Please sign in again.");
                } else {
                    answer = route(route, customer, request);
                    if (answer == null) {
                        code = 404;
                        answer = failure("No such endpoint: " + route);
                    }
                }
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = failure("Bad request: " + e.getMessage());
        }
        send(exchange, code, answer);
    }

    static void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String route, JsonObject customer, JsonObject request) {
        switch (route) {
            case "GET /api/customer/profile": return success(profile(customer));
            case "GET /api/customer/notifications": return notifications(customer);
            case "POST /api/customer/notifications/read":
                for (JsonElement n : customer.getAsJsonArray("notifications")) {
                    n.getAsJsonObject().addProperty("status", "read");
                }
                return success(null);
            case "GET /api/customer/recharge-history": {
                JsonObject list = new JsonObject();
                list.add("data", customer.getAsJsonArray("recharges"));
                return success(list);
            }
            case "POST /api/customer/fcm-token":
                customer.addProperty("fcm_token", request.get("fcm_token").getAsString());
                return success(null);
            case "POST /api/customer/wifi-change": return wifiChange(customer, request);
            case "GET /api/customer/wifi-status": return success(customer.getAsJsonObject("wifi"));
            case "GET /api/customer/ott-plans": {
                JsonObject plans = new JsonObject();
                plans.add("plans", data.getAsJsonArray("ott_plans"));
                return success(plans);
            }
            case "GET /api/customer/ott-subscription": {
                JsonObject sub = new JsonObject();
                JsonElement current = customer.get("ott_subscription");
                if (current != null && current.isJsonObject()) {
                    JsonObject copy = current.getAsJsonObject().deepCopy();
                    boolean running = copy.get("expiry_date").getAsString().compareTo(LocalDate.now().toString()) >= 0;
                    copy.addProperty("status", running ? "active" : "expired");
                    sub.add("subscription", copy);
                } else {
                    sub.add("subscription", JsonNull.INSTANCE);
                }
                return success(sub);
            }
            case "POST /api/payments/create-order": return createOrder(customer, request);
            case "POST /api/payments/create-ott-order": return createOttOrder(customer, request);
            case "POST /api/payments/upi-confirm": return confirm(customer, request, false);
            case "POST /api/payments/ott-confirm": return confirm(customer, request, true);
            default: return null;
        }
    }

    private JsonObject login(JsonObject request) {
        String phone = request.get("phone").getAsString();
        String password = request.get("password").getAsString();
        JsonArray accounts = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("customers")) {
            JsonObject customer = c.getAsJsonObject();
            if (customer.get("phone").getAsString().equals(phone) && customer.get("password").getAsString().equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, customer);
                JsonObject account = new JsonObject();
                account.addProperty("token", token);
                account.add("customer", profile(customer));
                accounts.add(account);
            }
        }
        if (accounts.size() == 0) {
            return failure("Invalid phone number or password");
        }
        JsonObject result = new JsonObject();
        result.addProperty("multiple", accounts.size() > 1);
        result.add("token", accounts.get(0).getAsJsonObject().get("token"));
        result.add("accounts", accounts);
        return success(result);
    }

    private JsonObject profile(JsonObject customer) {
        JsonObject p = customer.deepCopy();
        for (String hidden : new String[] {"password", "fcm_token", "notifications", "recharges", "wifi", "ott_subscription", "expires_in_days"}) {
            p.remove(hidden);
        }
        JsonObject plan = findById(data.getAsJsonArray("plans"), customer.get("plan_id").getAsInt());
        if (plan != null) {
            p.add("plan_name", plan.get("name"));
            p.add("plan_speed", plan.get("speed"));
            p.add("plan_price", plan.get("price"));
        }
        return p;
    }

    private JsonObject notifications(JsonObject customer) {
        JsonArray list = customer.getAsJsonArray("notifications");
        int unread = 0;
        for (JsonElement n : list) {
            if (!"read".equals(n.getAsJsonObject().get("status").getAsString())) unread++;
        }
        JsonObject result = new JsonObject();
        result.add("notifications", list);
        result.addProperty("unread_count", unread);
        return success(result);
    }

    private JsonObject wifiChange(JsonObject customer, JsonObject request) {
        JsonObject wifi = customer.getAsJsonObject("wifi");
        if ("pending".equals(wifi.get("status").getAsString())) {
            return failure("A Wi-Fi change is already being processed");
        }
        JsonObject pending = new JsonObject();
        pending.addProperty("status", "pending");
        pending.addProperty("new_ssid", request.get("new_ssid").getAsString());
        customer.add("wifi", pending);
        return success(null);
    }

    private JsonObject createOrder(JsonObject customer, JsonObject request) {
        String type = request.get("recharge_type").getAsString();
        double due = customer.get("balance_due").getAsDouble();
        JsonObject plan = findById(data.getAsJsonArray("plans"), request.get("plan_id").getAsInt());
        double amount;
        String product;
        if (type.equals("renewal") || type.equals("advance")) {
            if (plan == null) return failure("Unknown plan");
            amount = plan.get("price").getAsDouble();
            product = plan.get("name").getAsString();
        } else if (type.equals("due") || type.equals("due_only")) {
            if (due <= 0) return failure("No due to pay");
            amount = due;
            product = "Due payment";
        } else {
            return failure("Unknown recharge type: " + type);
        }
        JsonObject order = newOrder(customer, amount, product);
        order.addProperty("recharge_type", type);
        if (plan != null) order.addProperty("plan_id", plan.get("id").getAsInt());
        return success(orderAnswer(order));
    }

    private JsonObject createOttOrder(JsonObject customer, JsonObject request) {
        JsonObject plan = findById(data.getAsJsonArray("ott_plans"), request.get("ott_plan_id").getAsInt());
        if (plan == null) return failure("Unknown OTT plan");
        JsonObject order = newOrder(customer, plan.get("price").getAsDouble(), plan.get("plan_name").getAsString());
        order.addProperty("ott_plan_id", plan.get("id").getAsInt());
        return success(orderAnswer(order));
    }

    private JsonObject newOrder(JsonObject customer, double amount, String product) {
        JsonObject order = new JsonObject();
        order.addProperty("txnid", "TXN" + (nextId++));
        order.addProperty("access_key", UUID.randomUUID().toString().replace("-", ""));
        order.addProperty("amount", String.format("%.2f", amount));
        order.addProperty("productinfo", product);
        order.addProperty("customer_id", customer.get("id").getAsInt());
        orders.put(order.get("txnid").getAsString(), order);
        return order;
    }

    private JsonObject orderAnswer(JsonObject order) {
        JsonObject customer = findById(data.getAsJsonArray("customers"), order.get("customer_id").getAsInt());
        JsonObject answer = new JsonObject();
        answer.addProperty("key", data.get("merchant_key").getAsString());
        for (String field : new String[] {"txnid", "amount", "productinfo", "access_key"}) {
            answer.add(field, order.get(field));
        }
        answer.add("firstname", customer.get("name"));
        answer.add("email", customer.get("email"));
        answer.add("phone", customer.get("phone"));
        answer.addProperty("payment_gateway", "mellalix");
        answer.addProperty("env", "test");
        return answer;
    }

    /** A successful confirmation applies its order once; any other status changes nothing. */
    private JsonObject confirm(JsonObject customer, JsonObject request, boolean ott) {
        JsonObject order = orders.get(request.get("txnid").getAsString());
        if (order == null || order.get("customer_id").getAsInt() != customer.get("id").getAsInt()
                || order.has("ott_plan_id") != ott) {
            return failure("Unknown order");
        }
        if (!"success".equals(request.get("status").getAsString())) return failure("Payment not successful");
        if (order.has("paid")) return failure("Order already confirmed");
        order.addProperty("paid", true);
        String today = LocalDate.now().toString();
        if (ott) {
            JsonObject plan = findById(data.getAsJsonArray("ott_plans"), order.get("ott_plan_id").getAsInt());
            JsonObject sub = new JsonObject();
            sub.addProperty("id", nextId++);
            sub.add("ott_plan_id", plan.get("id"));
            sub.add("plan_name", plan.get("plan_name"));
            sub.addProperty("start_date", today);
            sub.addProperty("expiry_date", LocalDate.now().plusDays(plan.get("validity_days").getAsLong()).toString());
            customer.add("ott_subscription", sub);
            return success(null);
        }
        String type = order.get("recharge_type").getAsString();
        JsonElement planName = JsonNull.INSTANCE;
        if (type.equals("renewal") || type.equals("advance")) {
            JsonObject plan = findById(data.getAsJsonArray("plans"), order.get("plan_id").getAsInt());
            LocalDate from = type.equals("renewal") ? LocalDate.now() : LocalDate.parse(customer.get("expiry_date").getAsString());
            customer.addProperty("expiry_date", from.plusDays(plan.get("validity_days").getAsLong()).toString());
            customer.add("plan_id", plan.get("id"));
            customer.addProperty("is_active", 1);
            planName = plan.get("name");
        } else {
            customer.addProperty("balance_due", 0);
            if (type.equals("due")) planName = profile(customer).get("plan_name");
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", nextId++);
        row.add("plan_name", planName);
        row.addProperty("amount", Double.parseDouble(order.get("amount").getAsString()));
        row.addProperty("recharge_type", type);
        row.add("new_expiry", customer.get("expiry_date"));
        row.addProperty("created_at", LocalDateTime.now().withNano(0).toString());
        row.add("txn_id", order.get("txnid"));
        row.add("razorpay_id", request.get("easepayid"));
        customer.getAsJsonArray("recharges").add(row);
        return success(null);
    }

    private static JsonObject findById(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject success(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        if (data != null) answer.add("data", data);
        return answer;
    }

    static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }
}
