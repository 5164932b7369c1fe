/*
 * Stand-in for the app's backend (the server at InterfaceConfig's HOST), which can't be had here:
 * a small real server for exactly the endpoints the app calls under /api/, bound to 127.0.0.1.
 * Answers take HttpResult's JSON form {code, message, data}; code 0 is success.
 *
 *   GET  /api/v1/app/user/sms/code      makes a 6-digit code for "mobile"; printed where an SMS would go
 *   POST /api/v1/app/user/login         checks mobile + verifyCode; answers a token and the user
 *   POST /api/v1/app/user/register/new  checks mobile + verifyCode; registers; answers like login
 *   POST /api/v1/app/user/logout        drops the Bearer token
 *   POST /api/v1/storage/file/upload    keeps the multipart part "file"; answers its url
 */
package com.peldelia.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalBackend {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** mobile -> the code last sent to it */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** mobile -> user */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** token -> mobile */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** file name -> content */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static class User {
        String userId;
        String userSig;
        String avatarImgUrl = "";
        String nickname;
        String mobile;
    }

    public LocalBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The value for InterfaceConfig.setHOST(). */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent to the mobile, as its owner reads it from the SMS. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        byte[] body = readAll(exchange.getRequestBody());
        Object answer;
        try {
            switch (exchange.getRequestMethod() + " " + path) {
                case "GET v1/app/user/sms/code":
                    answer = sendCode(query(exchange.getRequestURI().getRawQuery()));
                    break;
                case "POST v1/app/user/login":
                    answer = login(GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class), false);
                    break;
                case "POST v1/app/user/register/new":
                    answer = login(GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class), true);
                    break;
                case "POST v1/app/user/logout":
                    answer = logout(exchange.getRequestHeaders().getFirst("Authorization"));
                    break;
                case "POST v1/storage/file/upload":
                    answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    break;
                default:
                    send(exchange, 404, result(404, "not found", null));
                    return;
            }
        } catch (RuntimeException e) {
            answer = result(400, "bad request: " + e.getMessage(), null);
        }
        send(exchange, 200, answer);
    }

    private Object sendCode(Map<String, String> query) {
        String mobile = query.get("mobile");
        if (mobile == null || !mobile.matches("\\d{11}")) {
            return result(1001, "手机号格式错误", null);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(mobile, code);
        System.out.println("[SMS to " + mobile + "] verify code " + code + " (" + query.get("typeCode") + ")");
        return result(0, "成功", null);
    }

    private Object login(JsonObject params, boolean register) {
        String mobile = string(params, "mobile");
        String code = string(params, "verifyCode");
        if (mobile == null || code == null || !code.equals(smsCodes.get(mobile))) {
            return result(1002, "验证码错误", null);
        }
        smsCodes.remove(mobile);
        if (register && users.containsKey(mobile)) {
            return result(1003, "该手机号已注册", null);
        }
        User user = users.computeIfAbsent(mobile, m -> {
            User u = new User();
            u.userId = "u" + m;
            u.userSig = UUID.randomUUID().toString();
            u.nickname = "用户" + m.substring(m.length() - 4);
            u.mobile = m;
            return u;
        });
        String token = UUID.randomUUID().toString();
        sessions.put(token, mobile);
        Map<String, Object> data = new HashMap<>();
        data.put("token", token);
        data.put("user", user);
        return result(0, "成功", data);
    }

    private Object logout(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (token == null || sessions.remove(token) == null) {
            return result(401, "未登录", null);
        }
        return result(0, "成功", null);
    }

    private Object upload(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) {
            return result(1004, "需要 multipart/form-data", null);
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find() && "file".equals(name.group(1)) && fileName.find()) {
                String content = part.substring(headerEnd + 4, part.length() - 2); // drop the CRLF before the boundary
                files.put(fileName.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                Map<String, Object> data = new HashMap<>();
                data.put("url", host() + "/files/" + fileName.group(1));
                return result(0, "成功", data);
            }
        }
        return result(1005, "缺少文件 file", null);
    }

    private static Map<String, Object> result(int code, String message, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    private static String string(JsonObject params, String key) {
        return params != null && params.has(key) ? params.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] json = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
