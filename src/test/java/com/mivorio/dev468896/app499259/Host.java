/*
 * Emulates the device around the app under Robolectric. Static maps keep one ServiceController per
 * service class, the live ServiceConnections with the component each bound, and media durations by
 * source. forgetEarlierRuns() clears all of these, plus the LocalBroadcastManager singleton,
 * whenever Robolectric's application changes, so every public entry point calls it first. settle()
 * and runUntil() pump the main looper and hand each started intent to start(), which creates the
 * service if needed and calls onStartCommand with a growing start id. destroyStopped() then ends
 * services that stopped themselves and have no bound client. The nested shadows replace
 * ContextImpl's bind and unbind and Activity.showDialog, and serve() runs an HTTP server over
 * stubs/server.
 */
package com.mivorio.dev468896.app499259;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part, and no more, for the app running under Robolectric: it creates the services that
 * the app starts or binds (one instance each, as Android keeps them, until one that stopped itself is
 * destroyed), hands their binders to the ServiceConnections, delivers started intents (PendingIntents
 * sent to services arrive as started intents), gives MediaPlayer the media info a decoder would, grants
 * permissions a run asks for, and serves the stand-in servers of stubs/server on localhost (the
 * content's URLs point at it). Tests and the run command use it.
 */
public final class Host {

    /** The port the content's localhost URLs name. */
    public static final int PORT = 8468;

    /**
     * Keyed by class name. An entry exists exactly while the service runs in this test: added on
     * first use, removed only by destroyStopped() or a new application.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Identity keys, so two connection objects that are equal() are still tracked and unbound
     * separately.
     */
    private static final Map<ServiceConnection, ComponentName> connections = new IdentityHashMap<>();
    /**
     * Milliseconds by source string as given to media(); cleared with each new application, so
     * every test registers its own.
     */
    private static final Map<String, Integer> durations = new HashMap<>();
    /**
     * Null while not serving. It is static, so one server serves every test in the class loader
     * that started it.
     */
    private static HttpServer server;
    /**
     * Never reset, so start ids keep growing across tests, one per delivered intent.
     */
    private static int startId;
    /**
     * The application the maps above belong to; compared by identity in forgetEarlierRuns().
     */
    private static Application application;

    private Host() {
    }

    /** Called by Robolectric's shadow of ContextImpl below: binds the host's own service instance. */
    @Implements(className = "android.app.ContextImpl")
    public static class Device extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
            // Only explicit intents bind here; an implicit one, or a class that is not a Service,
            // gets false as if nothing matched.
            final ComponentName name = intent.getComponent();
            if (name == null || !serviceExists(name.getClassName())) {
                return false;
            }
            // onBind runs at once on the service, which is created first if needed, but the client
            // only hears about it later on the main looper.
            final IBinder binder = service(name.getClassName()).onBind(intent);
            connections.put(connection, name);
            // Posted rather than called, so onServiceConnected arrives after bindService returns,
            // in the next looper idle, as it does on a device.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // An unbind before the posted callback runs removes the entry, and the client
                    // then never gets connected.
                    if (connections.containsKey(connection)) {
                        connection.onServiceConnected(name, binder);
                    }
                }
            });
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            // Unbinding a connection twice, or one never bound, throws as Android does; remove
            // also makes isBound() false for destroyStopped().
            if (connections.remove(connection) == null) {
                throw new IllegalArgumentException("Service not registered: " + connection);
            }
        }
    }

    /**
     * Android's showDialog prepares a kept dialog again on every show (onPrepareDialog); Robolectric's
     * prepares it only when it creates it.
     */
    @Implements(Activity.class)
    public static class Screen extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Null until the dialog was first created; in that case super.showDialog creates and
            // prepares it itself.
            Dialog kept = getDialogById(id);
            if (kept != null) {
                try {
                    // onPrepareDialog is protected on Activity, so it is reached by reflection and
                    // invoked on the real activity behind this shadow.
                    Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                    prepare.setAccessible(true);
                    prepare.invoke(realActivity, id, kept, args);
                } catch (ReflectiveOperationException e) {
                    // A reflection failure becomes an unchecked exception that fails the test.
                    throw new IllegalStateException(e);
                }
            }
            // Preparation runs before the show, so the dialog is up to date when it appears.
            return super.showDialog(id, args);
        }
    }

    /**
     * A new test has a new application: the services of the last one are gone, and so are their
     * local receivers (a test reaches the host before it registers its own).
     */
    private static void forgetEarlierRuns() {
        // Identity comparison: Robolectric's new application per test is what marks a new run.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            connections.clear();
            durations.clear();
            // A new process: the app's LocalBroadcastManager starts without the last run's receivers.
            setField(LocalBroadcastManager.class, null, "mInstance", null);
        }
    }

    private static boolean serviceExists(String className) {
        try {
            // Loads the class and accepts it only if it is a Service subclass; unknown names give
            // false instead of an exception.
            return Service.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The running instance of a service, created on first use as Android creates it. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    @SuppressWarnings("unchecked")
    private static Service service(String className) {
        // Called first so a controller from an earlier test's application is never handed out.
        forgetEarlierRuns();
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate, so the service is ready before its first start or bind.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /** Whether a service runs: created in this run and not destroyed since. */
    public static boolean isRunning(Class<? extends Service> type) {
        // Only looks at the map, so, unlike service(), it never creates the service it asks about.
        return services.containsKey(type.getName());
    }

    /**
     * Runs the main looper and delivers every started intent to its service, waiting for the
     * IntentServices' worker threads, until nothing is left to do.
     */
    public static void settle() {
        forgetEarlierRuns();
        Application app = RuntimeEnvironment.getApplication();
        // At most 1000 rounds, so services that keep starting each other cannot hang a test; after
        // that it returns without destroying stopped services.
        for (int round = 0; round < 1000; round++) {
            ShadowLooper.idleMainLooper();
            // Takes the oldest started intent still undelivered; each is handed out once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Finishing needs both: no intent pending and no worker that still had work.
                if (!waitForWorkers()) {
                    // One more idle runs callbacks the workers' last messages posted, such as
                    // broadcasts, before stopped services are destroyed.
                    ShadowLooper.idleMainLooper();
                    destroyStopped();
                    return;
                }
                // A worker ran, so its results may have posted to the main looper or started
                // services; loop again.
                continue;
            }
            start(intent);
        }
    }

    /** Delivers a started intent to its service, created first where none runs, as Android does. */
    private static void start(Intent intent) {
        ComponentName name = intent.getComponent();
        // Intents for unknown or non-service components are dropped, as there is nothing to start.
        if (name == null || !serviceExists(name.getClassName())) {
            return;
        }
        // Done first, so a service that stopped itself gets a new instance instead of the
        // destroyed one.
        destroyStopped();
        // A new start undoes a stopSelf() of a service that a bound client kept alive.
        setField(ShadowService.class, shadowOf(service(name.getClassName())), "selfStopped", false);
        // Delivered with flags 0 and the next start id: the first intent of the run gets 1, the
        // next 2, and so on.
        services.get(name.getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Android destroys a started service that stopped itself once no client is bound to it; here an
     * IntentService's worker first finishes what it holds. The next start creates a new instance.
     */
    private static void destroyStopped() {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            Service service = entry.getValue().get();
            // Only self-stopped services with no bound client are destroyed; a bound one stays
            // until it is unbound and a later pass runs.
            if (shadowOf(service).isStoppedBySelf() && !isBound(entry.getKey())) {
                if (service instanceof IntentService) {
                    // The worker's queue is drained first, so intents already handed to it finish
                    // before onDestroy.
                    shadowOf(workerLooper((IntentService) service)).idle();
                }
                entry.getValue().destroy();
                // Removed through the iterator, so the loop can keep going over the map safely.
                it.remove();
            }
        }
    }

    private static boolean isBound(String className) {
        // Any connection to that class keeps it bound, however many clients there are.
        for (ComponentName name : connections.values()) {
            if (name.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper and delivers started intents without waiting for the IntentServices'
     * workers, until the condition holds (at most 10 s): a device's main thread runs on while a
     * worker downloads, so a test can act during a transfer (e.g. a cancel on a /slow/ path).
     */
    public static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        forgetEarlierRuns();
        Application app = RuntimeEnvironment.getApplication();
        // Real time, not looper time: it sleeps 10 ms between polls so the workers' threads can
        // progress, and gives up after 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            // Every pending started intent is delivered before the condition is checked, including
            // ones started by the last idle.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            // The condition is checked after the looper idles and intents are delivered, so
            // callbacks that change state have run.
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // An unreached condition fails the test, instead of letting later assertions read a
        // half-finished state.
        throw new AssertionError("condition not reached in 10 s");
    }

    /** Waits for each IntentService's worker looper to finish what it holds; true if any had work. */
    private static boolean waitForWorkers() {
        boolean worked = false;
        // Iterates a copy: idling a worker can create services and would otherwise change the map
        // during the loop.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            Service service = controller.get();
            if (!(service instanceof IntentService)) {
                continue;
            }
            Looper looper = workerLooper((IntentService) service);
            // A null looper or an idle one counts as no work, so the result is only true when a
            // queue really held messages.
            if (looper != null && !shadowOf(looper).isIdle()) {
                shadowOf(looper).idle();
                worked = true;
            }
        }
        return worked;
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // mServiceLooper is IntentService's private field for its worker looper, so it is read
            // by reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * With a null target this sets a static field, as forgetEarlierRuns() does.
     */
    private static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a broadcast through the app's LocalBroadcastManager and delivers it. */
    public static void broadcast(Intent intent) {
        forgetEarlierRuns();
        // The manager is fetched after forgetEarlierRuns(), so a new application gets a new
        // manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // Local broadcasts are dispatched through the main looper, so settling delivers them and
        // whatever they start.
        settle();
    }

    /** Grants permissions, as the user does in the system's dialog. */
    public static void grant(String... permissions) {
        // Grants on the current application only, so a later test starts without these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The intent the home screen starts a screen with: its MAIN/LAUNCHER entry in the manifest. */
    public static Intent launcher(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        // Limited to the app's own package, so only its own MAIN/LAUNCHER activities can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // The intent is given the matched class, so it starts exactly that activity.
                return main.setClassName(app, info.activityInfo.name);
            }
        }
        // A screen without a launcher entry fails the test here.
        throw new AssertionError("no launcher entry for " + screen.getName());
    }

    /** The duration a decoder would find for a data source (a path, URL or asset). */
    public static void media(String source, int durationMillis) {
        forgetEarlierRuns();
        // A later call for the same source replaces the earlier duration.
        durations.put(source, durationMillis);
    }

    /** Sets up the decoder's part for MediaPlayer: media info for every data source. */
    public static void decoder() {
        // A test's first call: the app's receivers register after the last run's are dropped.
        forgetEarlierRuns();
        // The provider reads durations at the time MediaPlayer asks, so media() calls made after
        // decoder() still count.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // DataSource has no readable toString: each known source is compared as a DataSource.
                for (Map.Entry<String, Integer> entry : durations.entrySet()) {
                    // Each registered string is turned into a DataSource and compared by equals(),
                    // e.g. an episode URL registered with 2000 gives 2000 ms.
                    if (DataSource.toDataSource(entry.getKey()).equals(source)) {
                        return new ShadowMediaPlayer.MediaInfo(entry.getValue(), 0);
                    }
                }
                // Sources that were never registered report 60000 ms, so any source can still be
                // prepared.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
    }

    /** The tags a decoder would read for MediaMetadataRetriever from a data source (a URL or an asset's descriptor). */
    public static void tags(DataSource source, String title, String artist, String album, String year) {
        // The four tags are registered for the same source; the retriever returns them only for an
        // equal DataSource.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Serves the stand-in servers of stubs/server on localhost:PORT (once per run). */
    public static synchronized void serve() throws IOException {
        // Once per JVM run: later calls, from any test, return at once.
        if (server != null) {
            return;
        }
        final File root = new File("stubs/server");
        try {
            // Binds localhost only, with backlog 0, which leaves the queue length to the system
            // default.
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (java.net.BindException e) {
            // Served already by this run's earlier sandbox (another class loader holds that server).
            return;
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // "/slow/" is a prefix that changes only the pacing, not which file is served.
            boolean slow = path.startsWith("/slow/");
            // substring(5) drops "/slow" and keeps the slash, e.g. "/slow/cache/tone.wav" serves
            // root/cache/tone.wav.
            File file = new File(root, slow ? path.substring(5) : path);
            // Missing files and paths that resolve outside the root, such as through "..", both
            // get 404 with no body (length -1).
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The type comes from the extension, which is how a refused text/html response is
            // produced.
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            byte[] body = Files.readAllBytes(file.toPath());
            // The full length is sent in the headers, so the client knows the size before the
            // first byte.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow path sends in small pieces, so a test can act while a transfer runs.
                int step = slow ? 1024 : body.length;
                // A slow path sends 1024-byte pieces with 50 ms after each, so an n KB file takes
                // about n × 50 ms; other paths send everything in one write.
                for (int i = 0; i < body.length; i += step) {
                    out.write(body, i, Math.min(step, body.length - i));
                    out.flush();
                    if (slow) {
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The client went away: a cancelled download.
            }
            // Always closed, also after a write failed, so the exchange never stays open.
            exchange.close();
        });
        server.start();
    }

    /** Stops serving, as when the outside server is down; serve() starts it again. */
    public static synchronized void stopServing() {
        if (server != null) {
            // Stops with no grace period, and the null lets serve() bind again.
            server.stop(0);
            server = null;
        }
    }

    private static String contentType(String name) {
        // Checked by extension only; anything else becomes application/octet-stream.
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    /** Reads a whole stream, for tests that compare file contents. */
    public static byte[] read(InputStream in) throws IOException {
        // The stream passed in is always closed, also when a read fails.
        try (InputStream input = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; the 8192-byte buffer
            // never yields 0.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
