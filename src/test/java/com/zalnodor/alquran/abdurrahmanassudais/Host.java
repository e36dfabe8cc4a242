package com.zalnodor.alquran.abdurrahmanassudais;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests and the start example: runs the services the app starts
 * (one instance of each plain service, a new one per intent for IntentServices), hands the bound
 * services' binders to the app, delivers broadcasts by idling the main looper, runs AsyncTasks in
 * place, mounts external storage and gives MediaPlayer media info as a device's decoder would.
 */
final class Host {
    static final int TRACK_MILLIS = 180000;
    static final String PACKAGE = "com.zalnodor.alquran.abdurrahmanassudais.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        bind(AudioService.class, PACKAGE + "audio.action.START");
        bind(AudioCacheService.class, PACKAGE + "AudioCache.action.START");
        // playTrack binds again with its PLAY intent
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    private void bind(Class<? extends Service> c, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, c),
                new ComponentName(app, c), service(c).onBind(null));
    }

    <T extends Service> T service(Class<T> c) {
        ServiceController<? extends Service> controller = services.get(c);
        if (controller == null) services.put(c, controller = Robolectric.buildService(c).create());
        return c.cast(controller.get());
    }

    /**
     * Runs every service intent the app has started, and what those start in turn.
     */
    @SuppressWarnings("unchecked")
    void run() {
        for (int startId = 1; ; ++startId) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            Class<?> c;
            try {
                c = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(c))
                Robolectric.buildIntentService((Class<IntentService>) c, intent).create().handleIntent().destroy();
            else
                service((Class<Service>) c).onStartCommand(intent, 0, startId);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The broadcasts sent so far with this action, oldest first.
     */
    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found.add(i);
        return found;
    }

    /**
     * An HTTP server on 127.0.0.1 answering each path with the given type and body.
     */
    static HttpServer server(String... pathTypeBody) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < pathTypeBody.length; i += 3) {
            String type = pathTypeBody[i + 1];
            byte[] body = pathTypeBody[i + 2].getBytes("UTF-8");
            server.createContext(pathTypeBody[i], exchange -> {
                exchange.getResponseHeaders().add("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
