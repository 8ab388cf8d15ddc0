package me.quavorix.voipmessages;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared test set-up: fresh singletons per test, a config.json, and waiting for background work. */
final class TestEnv {
    private TestEnv() { }

    /** Drops the process-wide singletons a previous test left, and returns the application. */
    static Application reset() {
        settle();
        set(Store.class, "instance", null);
        set(Config.class, "cached", null);
        Pdu.invalidate();
        Sim.recheck();
        Pdu.visible = 0;
        Sync.resumed.clear();
        Sync.voipError = null;
        Sync.gvError = null;
        Sync.gvSignedOut = false;
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Waits, as await does, until the work an earlier test left running has ended, in the shared
     * pool and on the app's named threads, so none of it builds the fresh singletons with that
     * test's application.
     */
    private static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MainActivity.bg;
        Set<String> named = Set.of("recover-sends", "sim-sync", "poll", "relay", "sim-read");
        await(() -> pool.getTaskCount() == pool.getCompletedTaskCount()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> named.contains(t.getName())));
    }

    /** Writes config.json into the files dir and drops the cached parse. */
    static void config(String json) {
        try {
            Application app = RuntimeEnvironment.getApplication();
            Files.write(new File(app.getFilesDir(), "config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        set(Config.class, "cached", null);
    }

    /** Runs the main looper and waits until the condition holds (at most 20 s). */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Waits until the shared background pool has finished every task it was given and stayed
     * so for a while, running the main looper meanwhile (a task may post work that starts more).
     */
    static void idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MainActivity.bg;
        int[] quiet = {0};
        await(() -> {
            boolean done = pool.getActiveCount() == 0 && pool.getTaskCount() == pool.getCompletedTaskCount();
            quiet[0] = done ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        });
    }

    /** A message row, unsaved. */
    static Store.Msg msg(long id, String did, String contact, String dir, String sender, String body,
                         String status, long ts) {
        Store.Msg m = new Store.Msg();
        m.id = id; m.did = did; m.contact = contact; m.direction = dir; m.sender = sender;
        m.body = body; m.status = status; m.ts = ts;
        return m;
    }

    /** Serves bytes of one type at path on 127.0.0.1, on a port of its own, until stopped. */
    static com.sun.net.httpserver.HttpServer serve(String path, String mime, byte[] bytes) throws java.io.IOException {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, ex -> {
            ex.getResponseHeaders().add("Content-Type", mime);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return server;
    }

    /** A private field of a screen or service, read for the test. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Every view under root, depth first. */
    static List<View> views(View root) {
        ArrayList<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /** The texts of every TextView under root, depth first. */
    static List<String> texts(View root) {
        return views(root).stream().filter(v -> v instanceof TextView)
                .map(v -> ((TextView) v).getText().toString()).toList();
    }

    /** The view showing exactly this text; a row's click listener sits on its parent. */
    static TextView text(View root, String s) {
        for (View v : views(root))
            if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        throw new AssertionError("no view shows " + s);
    }

    static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
