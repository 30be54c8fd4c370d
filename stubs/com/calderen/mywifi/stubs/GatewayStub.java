/*
 * STAND-IN for the payment gateway's web services, a billing service that these machines lack.
 * It answers only the two calls that the checkout kit makes itself, its cancel requests, and it
 * never reports a payment as made: the pay page, and its JavaScript, run nowhere here.
 * The kit is pointed at it with -Dmellalix.pay.url.
 */
package com.calderen.mywifi.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class GatewayStub {

    private GatewayStub() {}

    static void register(HttpServer server) {
        server.createContext("/webservice/retryCancelled", GatewayStub::retryCancelled);
        server.createContext("/mobile-app/user-cancel/", GatewayStub::autoCollectCancel);
    }

    /** Form fields access_key, status, cancellation_reason; the outcome comes in final_response. */
    private static void retryCancelled(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String accessKey = form.get("access_key");
        if (accessKey == null || accessKey.isEmpty()) {
            ProviderApiStub.send(exchange, 400, ProviderApiStub.failure("access_key is missing"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", form.get("status"));
        answer.add("final_response", cancelled(accessKey, form.get("cancellation_reason")));
        ProviderApiStub.send(exchange, 200, answer);
    }

    /** A JSON body with access_key; the whole answer is the outcome. */
    private static void autoCollectCancel(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        ProviderApiStub.send(exchange, 200, cancelled(request.get("access_key").getAsString(), "user cancelled"));
    }

    private static JsonObject cancelled(String accessKey, String reason) {
        JsonObject outcome = new JsonObject();
        outcome.addProperty("status", "userCancelled");
        outcome.addProperty("access_key", accessKey);
        outcome.addProperty("error_Message", reason == null || reason.isEmpty() ? "Transaction cancelled by user" : reason);
        return outcome;
    }
}
