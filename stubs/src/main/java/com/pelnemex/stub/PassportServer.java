// Stand-in for the passport (sign-in) server, which can't be had, written for this project from
// the account module's requests: a local HTTP server that keeps its users in memory and answers
// /captchas, /sessions (password, captcha, third-party and the app's identity-token exchange),
// /wechat/sessions/code, /users, /users/{uid}/bindings/contactinfo and /users/{uid}/passwords with
// the {"status", "data"} bodies and HTTP codes the pages read. Codes are "sent" to its outbox
// (captchaFor), and only a code it issued for that contact and scene is accepted. Point the app at
// it with the system property pelnemex.passport.url = url().
package com.pelnemex.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PassportServer extends LocalServer {
    /** Codes one contact may ask for within an hour. */
    private static final int CAPTCHA_LIMIT = 5;
    private static final long HOUR = 60 * 60 * 1000L;
    private static final int MAX_PASSWORD = 32;

    private static class User {
        String uid, countryCode, telephone, email, password, provider;
        String apiToken = token(), identityToken = token();
    }

    private static class Captcha {
        String code, scene;
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, Captcha> captchas = new HashMap<>();
    private final Map<String, List<Long>> requests = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUid = 1000;
    private boolean refusalsWith200;

    @Override
    protected String path() {
        return "/api";
    }

    /** The last code sent to a phone number or e-mail address, or null. */
    public synchronized String captchaFor(String contact) {
        for (Map.Entry<String, Captcha> entry : captchas.entrySet()) {
            if (entry.getKey().endsWith("|" + contact)) {
                return entry.getValue().code;
            }
        }
        return null;
    }

    /** The forms received at a path (such as "/sessions"), oldest first. */
    public synchronized List<Map<String, String>> formsAt(String path) {
        List<Map<String, String>> forms = received.get(path);
        return forms == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(forms);
    }

    /** From now on refusals come with HTTP 200, only their JSON status telling them apart. */
    public synchronized void answerRefusalsWith200() {
        refusalsWith200 = true;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api", "");
        Map<String, String> form = readForm(exchange);
        String[] answer;
        try {
            synchronized (this) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
                answer = route(exchange.getRequestMethod(), path, form,
                        exchange.getRequestHeaders().getFirst("Authorization"));
                if (refusalsWith200 && answer[0].startsWith("4")) {
                    answer[0] = "200";
                }
            }
        } catch (JSONException e) {
            answer = reply(500, "-203", "");
        }
        sendJson(exchange, Integer.parseInt(answer[0]), answer[1]);
    }

    private String[] route(String method, String path, Map<String, String> form, String auth) throws JSONException {
        if ("POST".equals(method) && "/captchas".equals(path)) {
            return captcha(form);
        }
        if ("POST".equals(method) && ("/sessions".equals(path) || "/wechat/sessions/code".equals(path))) {
            return session(form);
        }
        if ("POST".equals(method) && "/users".equals(path)) {
            return register(form);
        }
        String[] parts = path.split("/");
        if ("PUT".equals(method) && parts.length >= 4 && "users".equals(parts[1])) {
            User user = byUid(parts[2]);
            if (user == null) {
                return reply(404, "-200", "");
            }
            if (auth == null || !auth.equals("Bearer " + user.apiToken)) {
                return reply(401, "-202", "");
            }
            if (path.endsWith("/bindings/contactinfo")) {
                return bind(user, form);
            }
            if (path.endsWith("/passwords")) {
                return changePassword(user, form);
            }
        }
        return reply(404, "-202", "");
    }

    private String[] captcha(Map<String, String> form) {
        String contact = contact(form);
        String scene = form.get("scene");
        if (contact == null || scene == null) {
            return reply(422, "-202", "");
        }
        if ("register".equals(scene) && find(form) != null) {
            return reply(400, "-208", "");
        }
        List<Long> times = requests.get(contact);
        if (times == null) {
            times = new ArrayList<>();
            requests.put(contact, times);
        }
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && now - times.get(0) > HOUR) {
            times.remove(0);
        }
        if (times.size() >= CAPTCHA_LIMIT) {
            return reply(429, "0", "");
        }
        times.add(now);
        Captcha captcha = new Captcha();
        captcha.code = String.valueOf(100000 + random.nextInt(900000));
        captcha.scene = scene;
        captchas.put(contact, captcha);
        return reply(200, "1", "");
    }

    private String[] session(Map<String, String> form) throws JSONException {
        if (form.containsKey("identity_token")) {
            User user = null;
            for (User u : users) {
                if (u.identityToken.equals(form.get("identity_token"))) {
                    user = u;
                }
            }
            if (user == null) {
                return reply(401, "-202", "");
            }
            JSONObject data = new JSONObject().put("user", userJson(user).put("api_token", token()));
            return reply(200, "1", data);
        }
        if (form.containsKey("provider")) {
            String id = form.containsKey("unique_id") ? form.get("unique_id") : form.get("code");
            String proof = form.containsKey("code") ? form.get("code")
                    : form.containsKey("id_token") ? form.get("id_token") : form.get("access_token");
            if (id == null || proof == null || proof.isEmpty()) {
                return reply(422, "-202", "");
            }
            String provider = form.get("provider") + ":" + id;
            User user = null;
            for (User u : users) {
                if (provider.equals(u.provider)) {
                    user = u;
                }
            }
            if (user == null) {
                user = newUser();
                user.provider = provider;
            }
            return reply(200, "1", loginData(user));
        }
        User user = find(form);
        if (form.containsKey("captcha")) {
            if (!useCaptcha(form, "login")) {
                return reply(409, "-206", "");
            }
            if (user == null) {
                // A code login of a new contact signs it up.
                user = newUser();
                user.countryCode = form.get("country_code");
                user.telephone = form.get("telephone");
                user.email = form.get("email");
            }
            return reply(200, "1", loginData(user));
        }
        if (user == null) {
            return reply(404, "-200", "");
        }
        if (user.password == null || !user.password.equals(form.get("password"))) {
            return reply(401, "-207", "");
        }
        return reply(200, "1", loginData(user));
    }

    private String[] register(Map<String, String> form) throws JSONException {
        String password = form.get("password");
        if (contact(form) == null || password == null || password.isEmpty()) {
            return reply(422, "-202", "");
        }
        if (password.length() > MAX_PASSWORD) {
            return reply(422, "-216", "");
        }
        if (find(form) != null) {
            return reply(400, "-208", "");
        }
        if (form.containsKey("captcha") || form.containsKey("telephone")) {
            if (!useCaptcha(form, "register")) {
                return reply(409, "-206", "");
            }
        } else if (!password.equals(form.get("password2"))) {
            return reply(422, "-214", "");
        }
        User user = newUser();
        user.countryCode = form.get("country_code");
        user.telephone = form.get("telephone");
        user.email = form.get("email");
        user.password = password;
        return reply(200, "1", userJson(user));
    }

    private String[] bind(User user, Map<String, String> form) throws JSONException {
        boolean phone = form.containsKey("telephone");
        if (contact(form) == null) {
            return reply(422, "-202", "");
        }
        User owner = find(form);
        if (owner != null && owner != user) {
            return reply(400, phone ? "-204" : "-205", "");
        }
        if (!useCaptcha(form, "bind")) {
            return reply(409, "-206", "");
        }
        if (phone) {
            user.countryCode = form.get("country_code");
            user.telephone = form.get("telephone");
        } else {
            user.email = form.get("email");
        }
        return reply(200, "1", userJson(user));
    }

    /** The password page reads only 2xx bodies, so its refusals come with 200. */
    private String[] changePassword(User user, Map<String, String> form) throws JSONException {
        String password = form.get("password");
        if (password == null || password.isEmpty()) {
            return reply(200, "-202", "");
        }
        if (password.length() > MAX_PASSWORD) {
            return reply(200, "-216", "");
        }
        if (!password.equals(form.get("password2"))) {
            return reply(200, "-214", "");
        }
        user.password = password;
        user.apiToken = token();
        user.identityToken = token();
        return reply(200, "1", new JSONObject().put("api_token", user.apiToken)
                .put("identity_token", user.identityToken));
    }

    /** The contact's key: country code and number, or the e-mail address. */
    private static String contact(Map<String, String> form) {
        if (form.get("telephone") != null && !form.get("telephone").isEmpty()) {
            return form.get("country_code") + "|" + form.get("telephone");
        }
        if (form.get("email") != null && !form.get("email").isEmpty()) {
            return "|" + form.get("email").toLowerCase();
        }
        return null;
    }

    /** A password login sends the number without its country code, so numbers match alone. */
    private User find(Map<String, String> form) {
        for (User u : users) {
            if (form.get("telephone") != null && form.get("telephone").equals(u.telephone)) {
                return u;
            }
            if (form.get("email") != null && form.get("email").equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    private boolean useCaptcha(Map<String, String> form, String scene) {
        String contact = contact(form);
        Captcha captcha = contact == null ? null : captchas.get(contact);
        if (captcha == null || !captcha.scene.equals(scene) || !captcha.code.equals(form.get("captcha"))) {
            return false;
        }
        captchas.remove(contact);
        return true;
    }

    private User byUid(String uid) {
        for (User u : users) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    private User newUser() {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        users.add(user);
        return user;
    }

    private static JSONObject userJson(User user) throws JSONException {
        String name = user.email != null ? user.email.split("@")[0]
                : user.telephone != null ? user.telephone : "user" + user.uid;
        return new JSONObject().put("uid", user.uid).put("nickname", name)
                .put("telephone", user.telephone == null ? "" : user.telephone)
                .put("email", user.email == null ? "" : user.email);
    }

    private static JSONObject loginData(User user) throws JSONException {
        return new JSONObject().put("user", userJson(user)).put("api_token", user.apiToken)
                .put("identity_token", user.identityToken);
    }

    private static String[] reply(int code, String status, Object data) {
        try {
            return new String[]{String.valueOf(code), new JSONObject().put("status", status).put("data", data).toString()};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
