/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on the JDK that
 * keeps accounts in memory by phone. POST / takes the form fields mobile, code and productid and
 * answers {"success":…,"data":{…}}; GET /service-agreement and /privacy-policy serve the two pages.
 * Each request, and each SMS code it would send, is printed to the given stream.
 *
 * Start it by itself: java stubs/backend/com/lantanor/llkd/backend/BackendStub.java 8080
 */
package com.lantanor.llkd.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class BackendStub {

    static final long CODE_VALID_MILLIS = 5 * 60 * 1000;
    static final String SERVICE_PHONE = "4008001234";

    private static class Account {
        int sign = 2;
        int auth = 2;
    }

    private static class Code {
        final String value;
        final long expires;

        Code(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final PrintStream out;
    private final HttpServer server;

    public BackendStub(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            if (path.equals("/service-agreement")) {
                reply(exchange, 200, "text/html", page("服务协议", "使用本服务即表示您同意遵守本协议。"));
            } else if (path.equals("/privacy-policy")) {
                reply(exchange, 200, "text/html", page("隐私政策", "我们仅为登录、会员和安全认证使用您的手机号码。"));
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String mobile = form.getOrDefault("mobile", "");
        String productid = form.getOrDefault("productid", "");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String answer = answer(mobile, form.getOrDefault("code", ""), productid, base);
        out.println(productid + " " + mobile + " -> " + answer);
        reply(exchange, 200, "application/json", answer);
    }

    private String answer(String mobile, String code, String productid, String base) {
        Account account = accounts.get(mobile);
        switch (productid) {
            case "1001": {
                String value = String.format("%06d", random.nextInt(1_000_000));
                codes.put(mobile, new Code(value, System.currentTimeMillis() + CODE_VALID_MILLIS));
                out.println("SMS to " + mobile + ": " + value);
                return json(true, "\"res\":1");
            }
            case "1002": {
                Code fresh = codes.get(mobile);
                if (fresh == null || fresh.expires < System.currentTimeMillis()) {
                    return json(true, "\"res\":2");
                }
                if (!fresh.value.equals(code)) {
                    return json(true, "\"res\":0");
                }
                codes.remove(mobile);
                if (account == null) {
                    account = new Account();
                    accounts.put(mobile, account);
                }
                return json(true, "\"res\":1,\"sign\":" + account.sign + ",\"auth\":" + account.auth);
            }
            case "1003": {
                if (account != null) {
                    account.sign = 1;
                }
                // A phone with no account gets a new account's sign and auth, and no account is made.
                Account shown = account != null ? account : new Account();
                return json(true, "\"res\":" + (account == null ? 0 : 1)
                        + ",\"sign\":" + shown.sign + ",\"auth\":" + shown.auth
                        + ",\"mobile\":\"" + SERVICE_PHONE + "\",\"serviceAgreement\":\"" + base
                        + "/service-agreement\",\"privacyPolicy\":\"" + base + "/privacy-policy\"");
            }
            case "1004":
                if (account != null) {
                    account.auth = 1;
                }
                return json(account != null, "\"res\":" + (account == null ? 0 : 1));
            case "1005":
                return json(accounts.remove(mobile) != null, "\"res\":1");
            default:
                return json(false, "\"res\":0");
        }
    }

    private static String json(boolean success, String data) {
        return "{\"success\":" + success + ",\"data\":{" + data + "}}";
    }

    private static String page(String title, String text) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendStub stub = new BackendStub(port, System.out);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + stub.getPort() + "/");
    }
}
