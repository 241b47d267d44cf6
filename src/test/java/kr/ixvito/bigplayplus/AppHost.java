package kr.ixvito.bigplayplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of running the app under Robolectric, as a device would do it: it starts the
 * activities and services the app asks for, answers permission prompts and the write-settings
 * screen as a user who grants them, and runs the main looper while the app's threads work.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities in start order, so the last live one is the front. Reordering moves an entry to
     * the end, and destroyed ones stay listed.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One controller per service class, so a second start reuses it. A stop removes it.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps (browser, store, settings), in the order the app sent them. */
    public final List<Intent> external = new ArrayList<>();

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, so the returned activity is already resumed.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        return c.get();
    }

    /** The activity on top: the last started one that is not finishing. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** The live (not finishing) activity of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (ActivityController<? extends Activity> c : activities) {
            Activity a = c.get();
            if (a.getClass() == cls && !a.isFinishing() && !a.isDestroyed()) return (T) a;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : (T) c.get();
    }

    /** Runs the app for about ms milliseconds of real and looper time. */
    public void settle(long ms) {
        // Each pass advances looper time by 20 ms and sleeps 10 ms of real time, so looper time
        // runs ahead of the clock. The last step runs work posted during the final sleep.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            // An interrupt ends the wait early without failing.
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        step();
    }

    /** Runs until the condition holds, or fails after ms milliseconds. */
    public void until(String what, long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any step, so one that already holds returns without
        // running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    public void step() {
        // Advances the paused main looper by 20 ms so delayed posts come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Stops first: a service stopped and started again (a restart) is destroyed, then made anew.
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(classOf(stop));
            if (c != null) c.destroy();
        }
        // Services started in this step are created before any started activity is set up.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) startActivity(intent);
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            // Activities that called finish() are driven through pause, stop and destroy, as the
            // system would do.
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Runs what those lifecycle calls posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Class<?> classOf(Intent intent) {
        ComponentName cn = intent.getComponent();
        // Implicit intents have no component and give null. Callers then ignore them or record
        // them as external.
        if (cn == null) return null;
        try {
            return Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<?> cls = classOf(intent);
        if (cls == null) return;
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            // Built and created once per class. Later starts only deliver another onStartCommand.
            c = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls, c);
        }
        // The startId passed is the number of services held, not a counter per start.
        c.withIntent(intent).startCommand(0, services.size());
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        // A runtime permission request arrives here as a started activity, matched by its action
        // string.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // The user allows every permission asked for.
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(app).grantPermissions(names);
            // One PERMISSION_GRANTED per name, in the same order as the names.
            int[] results = new int[names.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, answer);
            return;
        }
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
            // The user turns the switch on and comes back.
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
            // Pausing and resuming each live activity matches coming back from the settings
            // screen, so their onResume runs again with the permission held.
            for (ActivityController<? extends Activity> c : activities) {
                if (!c.get().isFinishing() && !c.get().isDestroyed()) c.pause().resume();
            }
            return;
        }
        Class<?> cls = classOf(intent);
        // Only classes in the app's own packages (kr., jp.) are started here. Everything else,
        // implicit intents included, goes to external for tests to inspect.
        if (cls == null || !cls.getName().startsWith("kr.") && !cls.getName().startsWith("jp.")) {
            external.add(intent);
            return;
        }
        // With REORDER_TO_FRONT a live instance is moved to the end and gets onNewIntent and
        // resume instead of a new instance. The return right after the move keeps the loop from
        // going on over the changed list.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (ActivityController<? extends Activity> c : activities) {
                Activity a = c.get();
                if (a.getClass() == cls && !a.isFinishing() && !a.isDestroyed()) {
                    activities.remove(c);
                    activities.add(c);
                    c.newIntent(intent).resume();
                    return;
                }
            }
        }
        Activity top = top();
        // The front activity is paused before the new one starts, as on a device, but not stopped.
        if (top != null && !top.isFinishing()) {
            for (ActivityController<? extends Activity> c : activities) if (c.get() == top) c.pause();
        }
        start((Class<? extends Activity>) cls, intent);
    }

    /**
     * What the system does when a screen started for a result has finished: the result goes to
     * the screen that asked for it, which then comes back to the front.
     */
    public void returnResult(Activity caller, Activity done) {
        // step drives finishing activities to destroy. Waiting for that makes the result code and
        // intent final before they are read.
        until("the screen to close", 5000, done::isDestroyed);
        // done's own start intent is passed as the request this result answers.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == caller && !caller.isFinishing()) c.resume();
        }
        step();
    }

    /** Ends what the test started, screens then services, so nothing of it runs on into the next test. */
    public void close() {
        for (ActivityController<? extends Activity> c : activities) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        step(); // what the screens sent on their way out reaches the services while they run
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /** Draws one frame of the window, with its drawing time as the display gives it, which runs animations. */
    public static void drawFrame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        try {
            // Hidden platform fields reached by reflection. If they are absent, this throws
            // IllegalStateException.
            java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            java.lang.reflect.Field time = info.getType().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(info.get(root), android.os.SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A 1x1 bitmap is enough, since the draw is run for its effects and the pixels are
        // dropped.
        root.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    /** Every shown text of the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so none of its texts are collected.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws java.io.IOException {
        View root = activity.getWindow().getDecorView();
        // A fixed 720x1280 size, measured and laid out exactly, so the PNG does not depend on the
        // emulated display size.
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
