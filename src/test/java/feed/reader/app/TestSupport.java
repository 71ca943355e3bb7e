package feed.reader.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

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

    /**
     * Lets the screen run for a while as a device would: the main looper advances and the window is
     * measured, laid out and drawn, so animations (a drawer closing) finish.
     */
    public static void settle(Activity activity, int millis) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < millis / 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, WIDTH, HEIGHT);
            decor.draw(canvas);
        }
    }

    /**
     * Lets the screen run, as settle does, until the condition holds (work on background threads
     * finishes on its own) or ten seconds have passed; returns whether it holds.
     */
    public static boolean await(Activity activity, BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            settle(activity, 20);
        }
        return condition.getAsBoolean();
    }

    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    /** The texts of the shown text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static Context app() {
        return MyApplication.getInstance();
    }
}
