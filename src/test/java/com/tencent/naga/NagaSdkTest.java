/*
 * Robolectric tests of the update library NagaSdk against a local UpdateServer that serves files
 * from a temporary folder laid out as tagId/tagVersion/name. setUp starts the server with a
 * keystore from target, points the check and report URLs at it through system properties, and
 * initialises the SDK with a beacon listener that records event codes. Tests request a tag through
 * a Recorder listener and block on its queue of end events, retrying while the SDK refuses the
 * call as already checking. They then compare the files written under the external files dir, the
 * download events, the server's status reports and the beacons.
 */
package com.tencent.naga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tencent.naga.bean.InitParams;
import com.tencent.naga.bean.NagaFile;
import com.tencent.naga.bean.UpdateFile;
import com.tencent.naga.download.DefaultDownloader;
import com.tencent.naga.report.BeaconManager;
import com.tencent.naga.report.IBeaconListener;
import com.tencent.naga.util.FileUtils;
import com.tencent.naga.util.MD5;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import updateserver.UpdateServer;

/** The update library against the replacement server, set up as SandboxApplication sets it up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NagaSdkTest {
    /**
     * Gives each test a fresh folder for the served files, so tags never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File data;
    private UpdateServer server;
    /**
     * Synchronized because the beacon listener may be called from SDK worker threads while the
     * test thread reads the list; startBeacons still copies it before iterating.
     */
    private final List<String> beacons = Collections.synchronizedList(new ArrayList<String>());
    private final Recorder listener = new Recorder();

    /** What the library tells its listener: the download events as text, the tag's end as a row. */
    static class Recorder implements INagaListener {
        /**
         * Download events arrive from download threads, so the list is synchronized; only the
         * event kind and the file name are kept.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * End events go into a blocking queue so the test thread can wait for them; each row holds
         * name, tagId, type, and then either an error code or a file list.
         */
        final BlockingQueue<List<Object>> ends = new LinkedBlockingQueue<>();

        public void onDownloadStart(String tagId, NagaFile nagaFile) {
            events.add("start " + nagaFile.getFileName());
        }

        public void onDownloadError(String tagId, NagaFile nagaFile, int errorCode, String errorMessage) {
            events.add("error " + nagaFile.getFileName() + " " + errorCode);
        }

        public void onDownloadProcess(String tagId, NagaFile nagaFile, long current, long total) {
            events.add("process " + nagaFile.getFileName());
        }

        public void onDownloadSuccess(String tagId, NagaFile nagaFile) {
            events.add("success " + nagaFile.getFileName());
        }

        public void onUpdateError(String tagId, int errorType, int cgiErrorCode, String errorMessage) {
            // Index 3 holds the cgi error code, which is what whenFree compares against CHECKING.
            ends.add(Arrays.<Object>asList("updateError", tagId, errorType, cgiErrorCode));
        }

        public void onUpdateSuccess(int updateType, String tagId, List<NagaFile> nagaFiles) {
            ends.add(Arrays.<Object>asList("updateSuccess", tagId, updateType, nagaFiles));
        }

        List<Object> awaitEnd() throws InterruptedException {
            // Waits up to 30 seconds and fails the test rather than blocking forever when no end
            // arrives.
            List<Object> end = ends.poll(30, TimeUnit.SECONDS);
            assertNotNull("no end of update", end);
            return end;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = tmp.newFolder("server");
        server = new UpdateServer(data);
        server.start(new File("target/naga.p12"), "changeit");
        // Points the SDK's check and report URLs at the local server; tests change naga.check.url
        // partway through to reach missing paths or other servers, and tearDown clears both
        // properties.
        System.setProperty("naga.check.url", server.checkUrl());
        System.setProperty("naga.report.url", server.reportUrl());
        // Initialises without a custom download, so the default downloader fetches files; a test
        // may call init again with its own downloader.
        init(null);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("naga.check.url");
        System.clearProperty("naga.report.url");
    }

    private void init(ICustomDownload customDownload) {
        InitParams initParams = new InitParams();
        initParams.appId = 0L;
        initParams.uniqueId = "1000";
        initParams.extras = new HashMap<>();
        NagaSdk.getInstance().init(app, initParams, customDownload);
        // For check starts only, the listener keeps isRetry and currentTagVersion alongside the
        // event code, which the retry test compares.
        BeaconManager.getInstance().setBeaconListener(new IBeaconListener() {
            @Override
            public void onBeaconReport(String eventCode, Map<String, String> params) {
                beacons.add(eventCode + ("filesdk_checkversion_start".equals(eventCode)
                        ? " isRetry=" + params.get("isRetry") + " currentTagVersion=" + params.get("currentTagVersion") : ""));
            }
        });
    }

    /**
     * Writes a served file at data/tagId/tagVersion/name; for example, serve(1000, 3, "a.txt",
     * ...) writes server/1000/3/a.txt. The file is returned so a test can overwrite it with binary
     * content.
     */
    private File serve(int tagId, int tagVersion, String name, String content) throws Exception {
        File file = new File(data, tagId + "/" + tagVersion + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The SDK's committed files for a tag sit in a folder named after the tag under the app's
     * external files dir, which is where the assertions read them.
     */
    private File tagDir(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Sets or clears the active network in the shadow ConnectivityManager, broadcasts the
     * connectivity change, and idles the main looper so registered receivers run before the method
     * returns.
     */
    private void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes the call again while it is refused as re-entry (101): a check tells the listener its
     * end a moment before it lets the next one in.
     */
    private List<Object> whenFree(Runnable call) throws InterruptedException {
        while (true) {
            call.run();
            List<Object> end = listener.awaitEnd();
            // Only the CHECKING code at index 3 causes a retry; a success row has a list there,
            // which never equals an Integer, so the method returns.
            if (!Integer.valueOf(INagaListener.SdkError.CHECKING.getType()).equals(end.get(3))) {
                return end;
            }
        }
    }

    private List<Object> request(final long tagId) throws InterruptedException {
        return whenFree(() -> NagaSdk.getInstance().requestFiles(tagId, listener));
    }

    @Test
    public void requestFilesDownloadsChecksAndCommitsATag() throws Exception {
        serve(1000, 3, "a.txt", "alpha");
        serve(1000, 3, "b.txt", "beta");
        // Binary content from a seeded Random keeps the run repeatable and checks that raw bytes,
        // not just text, arrive intact.
        byte[] big = new byte[300 * 1024];
        new Random(1).nextBytes(big);
        Files.write(serve(1000, 3, "c.bin", "").toPath(), big);

        List<Object> end = request(1000L);

        // Only the first three entries are compared here, because the order of the file list at
        // index 3 is not fixed; it is checked below by name and md5.
        assertEquals(Arrays.<Object>asList("updateSuccess", "1000", INagaListener.UpdateType.CHANGE.getType()), end.subList(0, 3));
        TreeSet<String> names = new TreeSet<>();
        for (NagaFile file : (List<NagaFile>) end.get(3)) {
            names.add(file.getFileName());
            assertEquals(com.tencent.naga.util.MD5.getFileMD5String(new File(data, "1000/3/" + file.getFileName())), file.getMd5());
        }
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.txt", "c.bin")), names);
        assertEquals("alpha", read(new File(tagDir("1000"), "a.txt")));
        assertEquals("beta", read(new File(tagDir("1000"), "b.txt")));
        assertTrue(Arrays.equals(big, Files.readAllBytes(new File(tagDir("1000"), "c.bin").toPath())));
        for (String name : names) {
            // Every file must have had start, process and success events, in any order relative to
            // the other files.
            assertTrue(listener.events.containsAll(Arrays.asList("start " + name, "process " + name, "success " + name)));
        }
        List<Integer> statuses = new ArrayList<>();
        for (JSONObject report : server.reports()) {
            statuses.add(report.getInt("currStatus"));
        }
        Collections.sort(statuses);
        // Three reports with status 1 and three with status 2; the list is sorted first because
        // the reports arrive in thread order.
        assertEquals(Arrays.asList(1, 1, 1, 2, 2, 2), statuses);
        assertTrue(beacons.containsAll(Arrays.asList("filesdk_checkversion_start isRetry=0 currentTagVersion=0", "filesdk_checkversion_req_end",
                "filesdk_download_start", "filesdk_download_success_end", "filesdk_checkversion_success_end")));
    }

    @Test
    public void tagWithoutFilesEndsOffline() throws Exception {
        // A tag with no served files ends as a success with update type OFFLINE and an empty list,
        // and the server's first report carries fileid -1.
        assertEquals(Arrays.<Object>asList("updateSuccess", "3000", INagaListener.UpdateType.OFFLINE.getType(),
                Collections.emptyList()), request(3000L));
        assertEquals(-1, server.reports().get(0).getInt("fileid"));
    }

    @Test
    public void customDownloadDoesTheDownloadAndAnMd5MismatchRevertsTheTag() throws Exception {
        // Set only after the first request, so only the second version's downloads are corrupted.
        final AtomicBoolean corrupt = new AtomicBoolean();
        // once corrupt, b.txt is fetched only after a.txt has failed and reverted the tag
        final CountDownLatch aDone = new CountDownLatch(1);
        final CountDownLatch bDone = new CountDownLatch(1);
        init(new ICustomDownload() {
            @Override
            public void download(String url, String realPath, String tmpPath, android.os.Bundle extInfo, ICustomDownloadListener l) {
                boolean isA = realPath.endsWith("a.txt");
                // read once: the first check's thread may still be running when the test sets it
                boolean corrupted = corrupt.get();
                l.onDownloadStart();
                try (InputStream in = new URL(url).openStream()) {
                    if (corrupted && !isA) {
                        aDone.await(30, TimeUnit.SECONDS);
                    }
                    Files.copy(in, new File(realPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    if (corrupted) {
                        // Overwrites the downloaded content, so the SDK's md5 check must fail even
                        // though this downloader reports success.
                        Files.write(new File(realPath).toPath(), "corrupt".getBytes(StandardCharsets.UTF_8));
                    }
                    l.onDownloadSuccess();
                } catch (Exception e) {
                    // Any exception during the download is reported with code 201.
                    l.onDownloadError(201, e.toString());
                }
                if (corrupted) {
                    (isA ? aDone : bDone).countDown();
                }
            }
        });
        serve(2000, 1, "a.txt", "one");
        // The first version commits normally and sets the baseline content "one".
        assertEquals("updateSuccess", request(2000L).get(0));
        assertEquals("one", read(new File(tagDir("2000"), "a.txt")));

        serve(2000, 2, "a.txt", "uno");
        serve(2000, 2, "b.txt", "two");
        corrupt.set(true);

        // The md5 mismatch ends the update as DOWNLOAD_ERROR with code 202, which differs from the
        // 201 this downloader reports for exceptions.
        assertEquals(Arrays.<Object>asList("updateError", "2000", INagaListener.ErrorType.DOWNLOAD_ERROR.getType(), 202),
                request(2000L));
        // Waits for b.txt's download to finish as well, so its late write can be checked.
        assertTrue(bDone.await(30, TimeUnit.SECONDS));
        assertTrue(listener.events.contains("error a.txt 202"));
        // After the revert, only version 1's a.txt is in the tag folder with its old content,
        // b.txt is absent, and the 2000backup folder is gone.
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(tagDir("2000").list()));
        assertEquals("one", read(new File(tagDir("2000"), "a.txt")));
        assertFalse(new File(app.getExternalFilesDir(null), "2000backup").exists());
    }

    @Test
    public void aFileFailingItsMd5OrCopyIsNotTakenAsGood() throws Exception {
        // without a listener the md5 is still checked; the file is there before, so only that
        // check can remove it
        serve(8000, 1, "d.txt", "dee");
        UpdateFile updateFile = new UpdateFile();
        updateFile.setFilename("d.txt");
        updateFile.setTagid("8000");
        File to = tmp.newFile("d.txt");
        // The expected md5 is that of a different string, so the downloaded d.txt cannot match it.
        DefaultDownloader.download(server.baseUrl() + UpdateServer.DOWNLOAD_PATH + "8000/1/d.txt", to.getPath(),
                tmp.getRoot().getPath(), MD5.getMD5String("other"), updateFile, null);
        assertFalse(to.exists());

        File from = tmp.newFolder("from");
        Files.write(new File(from, "x.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        File into = tmp.newFolder("into");
        // A directory already sits where x.txt would be copied, so copyDirectiory must fail and
        // return false.
        assertTrue(new File(into, "x.txt").mkdir());
        assertFalse(FileUtils.copyDirectiory(from.getPath(), into.getPath()));
    }

    @Test
    public void retryRepeatsTheLastRequestByCallAndWhenTheNetworkReturns() throws Exception {
        serve(4000, 1, "r.txt", "r");
        assertEquals("updateSuccess", request(4000L).get(0));

        // retry repeats the last request for tag 4000.
        assertEquals("updateSuccess", whenFree(() -> NagaSdk.getInstance().retry()).get(0));

        // Keeps the current network so it can be restored below.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        // refused for want of network (102), so no check is open when the network returns
        assertEquals(INagaListener.SdkError.NETWORK_UNAVAILABLE.getType(), request(4000L).get(3));
        // When the network returns, the SDK retries without any call, so the test only waits on
        // the listener.
        setNetwork(network);
        assertEquals("updateSuccess", listener.awaitEnd().get(0));

        // after the commit of version 1, each later check asks from that version
        assertEquals(Arrays.asList("filesdk_checkversion_start isRetry=0 currentTagVersion=0",
                "filesdk_checkversion_start isRetry=1 currentTagVersion=1",
                "filesdk_checkversion_start isRetry=1 currentTagVersion=1"), startBeacons());
    }

    private List<String> startBeacons() {
        List<String> starts = new ArrayList<>();
        for (String beacon : new ArrayList<>(beacons)) {
            if (beacon.startsWith("filesdk_checkversion_start")) {
                starts.add(beacon);
            }
        }
        return starts;
    }

    @Test
    public void checkErrorsEndTheUpdate() throws Exception {
        serve(5000, 1, "c.txt", "c");
        Recorder second = new Recorder();
        // Two requests back to back: the second is refused while the first is checking, and it
        // ends with SDK_ERROR CHECKING on its own listener.
        NagaSdk.getInstance().requestFiles(5000L, listener);
        NagaSdk.getInstance().requestFiles(5000L, second);
        assertEquals(Arrays.<Object>asList("updateError", "5000", INagaListener.ErrorType.SDK_ERROR.getType(),
                INagaListener.SdkError.CHECKING.getType()), second.awaitEnd());
        assertEquals("updateSuccess", listener.awaitEnd().get(0));

        // A path the server does not have gives HTTP 404, which is reported as HTTP_ERROR with 404
        // as the code.
        System.setProperty("naga.check.url", server.baseUrl() + "/missing?");
        assertEquals(Arrays.<Object>asList("updateError", "5000", INagaListener.ErrorType.HTTP_ERROR.getType(), 404),
                request(5000L));

        // Binds port 0 to get a free port and closes it, so the later connection is refused and
        // the check fails with CHECK_VERSION_IOEXCEPTION.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("naga.check.url", "https://127.0.0.1:" + closedPort + "/file/FMCheckNewFiles?");
        assertEquals(Arrays.<Object>asList("updateError", "5000", INagaListener.ErrorType.SDK_ERROR.getType(),
                INagaListener.SdkError.CHECK_VERSION_IOEXCEPTION.getType()), request(5000L));

        // answers that the replacement server never gives
        final AtomicReference<String> body = new AtomicReference<>();
        // A plain HTTP server on loopback answers every request with status 200 and whatever body
        // holds, so each case below fully controls the check response.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        try {
            System.setProperty("naga.check.url", "http://127.0.0.1:" + fake.getAddress().getPort() + "/?");
            // Each case maps a body to its expected error type and code. Code -10004 reports its
            // subcode, and other nonzero codes report themselves. A non-JSON body and an empty
            // data object give the two JSON exception codes.
            Object[][] cases = {
                    {"{\"code\":-10004,\"subcode\":7}", INagaListener.ErrorType.SERVER_ERROR, 7},
                    {"{\"code\":-3}", INagaListener.ErrorType.SERVER_ERROR, -3},
                    {"no json", INagaListener.ErrorType.SDK_ERROR, INagaListener.SdkError.CHECK_VERSION_JSONEXCEPTION.getType()},
                    {"{\"code\":0,\"data\":{}}", INagaListener.ErrorType.SDK_ERROR,
                            INagaListener.SdkError.PARSE_CHECKNEWFILES_RSP_JSONEXCEPTION.getType()},
            };
            for (Object[] c : cases) {
                body.set((String) c[0]);
                // The body doubles as the assertion message, so a failing case names itself.
                assertEquals((String) c[0], Arrays.<Object>asList("updateError", "5000",
                        ((INagaListener.ErrorType) c[1]).getType(), c[2]), request(5000L));
            }
        } finally {
            fake.stop(0);
        }
        // a parse error ends the check, so the next request goes through
        System.setProperty("naga.check.url", server.checkUrl());
        NagaSdk.getInstance().requestFiles(5000L, listener);
        assertEquals("updateSuccess", listener.awaitEnd().get(0));

        // With no network, the request is refused at once with NETWORK_UNAVAILABLE.
        setNetwork(null);
        assertEquals(Arrays.<Object>asList("updateError", "5000", INagaListener.ErrorType.SDK_ERROR.getType(),
                INagaListener.SdkError.NETWORK_UNAVAILABLE.getType()), request(5000L));
    }
}
