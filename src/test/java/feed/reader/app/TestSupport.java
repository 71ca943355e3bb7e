package feed.reader.app;

import android.content.Context;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import feed.reader.app.database.ReaderDatabase;

/**
 * What the tests share: a fresh database for each test, the scheduled jobs run as the job
 * service runs them, and a local server for feed files.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The database singleton outlives a Robolectric test; each test starts from its own file. */
    public static void resetDatabase() throws Exception {
        ReaderDatabase.getInstance(MyApplication.getInstance()).close();
        for (String name : new String[]{"instance", "database"}) {
            Field field = ReaderDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs each job request waiting in android-job's store the way its platform service does. */
    public static void runPendingJobs() {
        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            if (!request.isPeriodic()) {
                new JobProxy.Common(service, new JobCat("test"), request.getJobId()).executeJobRequest(request, null);
            }
        }
    }

    /** A server on this machine answering each path with the bytes put for it; other paths get 404. */
    public static class FeedServer implements AutoCloseable {
        private final HttpServer server;
        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        public FeedServer() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
        }

        public String put(String path, byte[] body) {
            files.put(path, body);
            return url(path);
        }

        /** Serves a file of src/test/resources/feeds. */
        public String putResource(String path, String resource) throws IOException {
            try (InputStream in = TestSupport.class.getResourceAsStream("/feeds/" + resource)) {
                return put(path, in.readAllBytes());
            }
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    public static Context app() {
        return MyApplication.getInstance();
    }
}
