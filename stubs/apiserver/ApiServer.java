/*
 * Stand-in for the cloud API server, which can't be had: a JDK HTTPS server on localhost whose
 * users and plants come from api-data.json beside it. Login checks the login, password and region
 * and hands out a new authorization; the topology of a plant needs the current authorization of a
 * login of that plant. Anything else is refused with 401. The current authorizations are kept in
 * a file (api.authorizations, target/api-authorizations.properties by default), so that they
 * outlive a restart.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

    private static final Pattern LOGIN = Pattern.compile("^/([^/]+)/login$");
    private static final Pattern TOPOLOGY = Pattern.compile("^/([^/]+)/plants/([^/]+)/topology$");

    private final HttpsServer server;
    private final JSONObject data;
    /** login → its current authorization */
    private final Properties authorizations = new Properties();
    private final File authorizationsFile = new File(System.getProperty("api.authorizations", "target/api-authorizations.properties"));

    private ApiServer(int port) throws Exception {
        try (InputStream in = ApiServer.class.getResourceAsStream("api-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        char[] password = System.getProperty("api.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("api.keystore", "target/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        if (authorizationsFile.exists()) {
            try (InputStream in = new FileInputStream(authorizationsFile)) {
                authorizations.load(in);
            }
        }

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public static ApiServer start(int port) throws Exception {
        ApiServer apiServer = new ApiServer(port);
        apiServer.server.start();
        return apiServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 401;
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher login = LOGIN.matcher(path);
            Matcher topology = TOPOLOGY.matcher(path);
            if (login.matches() && "POST".equals(exchange.getRequestMethod())) {
                JSONObject credentials = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject user = findUser(login.group(1), credentials.optString("login"), credentials.optString("password"));
                if (user != null) {
                    String authorization = UUID.randomUUID().toString();
                    synchronized (authorizations) {
                        authorizations.setProperty(user.getString("login"), authorization);
                        try (OutputStream out = new FileOutputStream(authorizationsFile)) {
                            authorizations.store(out, "current authorization of each login");
                        }
                    }
                    answer.put("authorization", authorization)
                            .put("plantId", user.getString("plantId"))
                            .put("mqtt", user.getJSONObject("mqtt"));
                    status = 200;
                }
            } else if (topology.matches() && "GET".equals(exchange.getRequestMethod())) {
                String plantId = topology.group(2);
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject plant = data.getJSONObject("plants").optJSONObject(plantId);
                if (plant != null && authorization != null && holdsPlant(authorization, plantId)) {
                    answer.put("plant", plant);
                    status = 200;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject findUser(String region, String login, String password) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("region").equals(region) && user.getString("login").equals(login)
                    && user.getString("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    private boolean holdsPlant(String authorization, String plantId) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("plantId").equals(plantId) && authorization.equals(authorizations.getProperty(user.getString("login")))) {
                return true;
            }
        }
        return false;
    }
}
