/*
 * One Host is made per test, and its constructor must run before any service is used. It resets
 * the static LocalBroadcastManager instance and the cache registry, creates the two bound
 * services, and registers their binders for both bind intents. service keeps one instance per
 * class, so deliver, run and the tests all reach the same objects. run alternates idling the
 * looper with delivering started intents, skipping recorded binds, for at most 100 rounds.
 */
package com.mivorio.dev601399.app1014738;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, which records bindService and
 * startService calls without running them: it creates each service once, answers binds to the
 * playback and cache services with their own binders, and hands started intents to the services
 * (an IntentService handles each one at once, on the calling thread).
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps one instance per class for the whole test, so state set through one path is seen
     * through every other.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** Robolectric records binds among the started intents too; these are skipped. */
    private final List<Intent> bindIntents = new ArrayList<Intent>();

    Host()
    {
        // A test starts a new process: no receiver or cache map of an earlier test's services is left.
        try
        {
            // Setting the static fields to null means the next LocalBroadcastManager.getInstance
            // builds a new manager, so receivers from an earlier test are gone.
            for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheRegistry")})
            {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        ShadowApplication shadow = shadowOf(app);
        // Each service answers binds made with either form of intent: the START action or the
        // plain component intent.
        for (Class<? extends Service> bound : new Class[]{AudioService.class, AudioCacheService.class})
        {
            Service service = service(bound);
            for (Intent bind : new Intent[]{new Intent("com.mivorio.dev601399.app1014738.audio.action.START", null, app, bound),
                    new Intent(app, bound)})
            {
                bindIntents.add(bind);
                // onBind is called once here, so binds made through Robolectric get this binder.
                shadow.setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(null));
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type);
        if (service == null)
        {
            // create runs onCreate only; commands reach the service through onStartCommand or
            // deliver.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main looper has due within the next milliseconds. */
    static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for background work; fails after 5 s. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Uses a wall-clock deadline because the background threads run in real time, not on the
        // looper's clock.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("Timed out");
            // The sleep gives the background thread time to work, and idle then runs whatever it
            // posted to the main looper.
            Thread.sleep(10);
            idle();
        }
    }

    /** Every data source plays (MediaPlayer is a device stand-in): one second, prepared at once. */
    static void playableMedia()
    {
        // MediaInfo(1000, 0) gives a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A started HTTP server on a free localhost port; stop it with stop(0). */
    static HttpServer server() throws IOException
    {
        // Port 0 lets the system choose a free port, which is later read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        return server;
    }

    /** Serves the body at the path with the content type. */
    static String serve(HttpServer server, String path, String contentType, byte[] body)
    {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The body's length is sent as a fixed Content-Length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** An RSS 2.0 feed with one item per enclosure url. */
    static String feed(String... enclosures)
    {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>");
        // Items are numbered from 1 in their titles and descriptions, so two enclosures give
        // Episode 1 and Episode 2.
        for (int i = 0; i < enclosures.length; i++)
            feed.append("<item><title>Episode ").append(i + 1).append("</title><description>About ").append(i + 1)
                    .append("</description><enclosure url=\"").append(enclosures[i]).append("\" type=\"audio/wav\"/></item>");
        return feed.append("</channel></rss>").toString();
    }

    /** The local broadcasts whose actions are given, recorded from now on. */
    static List<Intent> record(String... actions)
    {
        final List<Intent> received = new ArrayList<Intent>();
        // The receiver stays registered for the rest of the test; the next Host's reset of
        // LocalBroadcastManager drops it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter(actions));
        return received;
    }

    /** A filter for the app's local broadcasts of these actions. */
    static IntentFilter filter(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    void run() throws Exception
    {
        // The 100-round cap ends services that keep starting each other; run returns early as soon
        // as no started intent is left.
        for (int round = 0; round < 100; round++)
        {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            boolean bind = false;
            // filterEquals compares action, data, type, class and categories but not extras, so
            // any started intent that equals a bind intent is treated as a bind and not delivered.
            for (Intent bindIntent : bindIntents)
                bind |= bindIntent.filterEquals(intent);
            if (!bind)
                deliver(intent);
        }
    }

    void deliver(Intent intent) throws Exception
    {
        // The intent must name its component explicitly, because the service class is taken from
        // it.
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        if (service instanceof IntentService)
        {
            // getDeclaredMethod looks only at the runtime class, so that class itself must declare
            // onHandleIntent.
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // Anything onHandleIntent throws comes back wrapped in an InvocationTargetException.
            handle.invoke(service, intent);
        }
        else
            service.onStartCommand(intent, 0, 1);
    }
}
