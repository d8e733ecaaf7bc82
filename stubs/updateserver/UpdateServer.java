/*
 * Stand-in for the update library's check, download and report servers (com.tencent.naga), which
 * can't be had here. An HTTPS server on 127.0.0.1 over a data folder laid out as
 * <folder>/<tagid>/<tagversion>/<files>; the highest tagversion of a tag is its current one.
 * Point the library at it with the system properties naga.check.url and naga.report.url.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static final String CHECK_PATH = "/file/FMCheckNewFiles";
    public static final String REPORT_PATH = "/file/FMFileReport";
    public static final String DOWNLOAD_PATH = "/download/";

    private final File mDataDir;
    private final List<JSONObject> mReports = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, Integer> mFileIds = new HashMap<>();
    private HttpsServer mServer;
    private ExecutorService mExecutor;

    public UpdateServer(File dataDir) {
        mDataDir = dataDir;
    }

    /** Starts on a free port, with the key and certificate of a PKCS12 keystore. */
    public void start(File keystore, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext(CHECK_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleCheck(exchange);
            }
        });
        mServer.createContext(REPORT_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleReport(exchange);
            }
        });
        mServer.createContext(DOWNLOAD_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleDownload(exchange);
            }
        });
        mExecutor = Executors.newFixedThreadPool(4);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String checkUrl() {
        return baseUrl() + CHECK_PATH + "?";
    }

    public String reportUrl() {
        return baseUrl() + REPORT_PATH + "?";
    }

    /** Each vecFileReport entry received so far. */
    public List<JSONObject> reports() {
        synchronized (mReports) {
            return new ArrayList<>(mReports);
        }
    }

    private void handleCheck(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(readBody(exchange));
            JSONArray wanted = request.getJSONObject("localApp").getJSONArray("vecUpdateTag");
            int appId = request.getJSONObject("localApp").optInt("appid");
            JSONArray tags = new JSONArray();
            for (int i = 0; i < wanted.length(); i++) {
                tags.put(tagEntry(appId, wanted.getJSONObject(i).getInt("tagid")));
            }
            JSONObject updateApp = new JSONObject().put("appid", appId).put("vecUpdateTag", tags);
            answer(exchange, 200, new JSONObject().put("code", 0)
                    .put("data", new JSONObject().put("updateApp", updateApp)));
        } catch (JSONException e) {
            answerError(exchange, 400);
        }
    }

    private JSONObject tagEntry(int appId, int tagId) throws JSONException, IOException {
        JSONObject tag = new JSONObject().put("tagid", tagId);
        JSONArray files = new JSONArray();
        int tagVersion = currentVersion(tagId);
        tag.put("tagversion", tagVersion);
        File[] list = new File(mDataDir, tagId + "/" + tagVersion).listFiles();
        if (list != null) {
            for (File file : list) {
                if (!file.isFile()) {
                    continue;
                }
                files.put(new JSONObject()
                        .put("appid", appId)
                        .put("tagid", tagId)
                        .put("fileid", fileId(tagId, file.getName()))
                        .put("version", tagVersion)
                        .put("tagversion", tagVersion)
                        .put("user_limited", 0)
                        .put("status", 1)
                        .put("filename", file.getName())
                        .put("url", baseUrl() + DOWNLOAD_PATH + tagId + "/" + tagVersion + "/" + file.getName())
                        .put("md5", md5(file))
                        .put("app_min_version", "")
                        .put("app_max_version", "")
                        .put("expire_time", 0)
                        .put("creator", "updateserver")
                        .put("modifier", "updateserver"));
            }
        }
        return tag.put("vecUpdateFiles", files);
    }

    /** The highest numbered folder of a tag, or 0 when the tag has none. */
    private int currentVersion(int tagId) {
        int version = 0;
        String[] names = new File(mDataDir, String.valueOf(tagId)).list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("\\d+")) {
                    version = Math.max(version, Integer.parseInt(name));
                }
            }
        }
        return version;
    }

    private synchronized int fileId(int tagId, String fileName) {
        String key = tagId + "/" + fileName;
        Integer id = mFileIds.get(key);
        if (id == null) {
            id = mFileIds.size() + 1;
            mFileIds.put(key, id);
        }
        return id;
    }

    private void handleReport(HttpExchange exchange) throws IOException {
        try {
            JSONArray entries = new JSONObject(readBody(exchange)).getJSONArray("vecFileReport");
            for (int i = 0; i < entries.length(); i++) {
                mReports.add(entries.getJSONObject(i));
            }
            answer(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONObject()));
        } catch (JSONException e) {
            answerError(exchange, 400);
        }
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        String relative = exchange.getRequestURI().getPath().substring(DOWNLOAD_PATH.length());
        File file = new File(mDataDir, relative);
        if (relative.contains("..") || !file.isFile()) {
            answerError(exchange, 404);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void answerError(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
