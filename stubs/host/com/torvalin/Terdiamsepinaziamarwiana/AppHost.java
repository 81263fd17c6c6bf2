/*
 * Stand-in for the Android system's part that runs an app's services, for the start command and the tests.
 * Robolectric plays the device, but it runs no service an app starts and connects no binding by itself.
 * AppHost does that part: one instance per service class, created when first needed; each started
 * intent goes to onStartCommand (an IntentService's to onHandleIntent, on the caller's thread); bindService
 * calls get the real service's binder; drain() runs the main looper until started services, posted work
 * and background tasks are done. It also opens the launcher activity and acts on it as a user would.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a device's service host and user on top of Robolectric. Services live in one map for the
 * whole run. Start intents found by drain() are delivered to them directly, and bindings get
 * binders collected once in the constructor. The view, menu and seek-bar actions call the app's
 * handlers, then drain() lets the resulting work finish.
 */
public final class AppHost {
    static final String PREFIX = "com.torvalin.Terdiamsepinaziamarwiana.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final java.util.List<Intent> bindIntents = new java.util.ArrayList<>();
    private int startId;
    private final Map<String, Integer> durations = new java.util.concurrent.ConcurrentHashMap<>();
    ActivityController<Audio583242> controller;
    private int shownToasts;

    public AppHost() {
        // A new process: no local receivers are left from an earlier run's services.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media"); // in place of Robolectric's SQLite one
        // The device's media player: it knows each source's length from the WAV header the source carries.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            final String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
            try {
                final java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44);
                new java.io.FileInputStream(fd).getChannel().read(header, offset);
                durations.put(key, wavDuration(header.array(), -1));
            } catch (java.io.IOException e) {
                durations.put(key, -1);
            }
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            final String name = sourceName(source);
            final Integer known = durations.get(name);
            final int duration = known != null ? known : sourceDuration(name);
            // Only WAV sources get media info; any other format gives none, unlike Android's
            // player, which also reads formats such as MP3.
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 100);
        });
        // The device's external storage is mounted (Robolectric's default says removed).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The bound services: each intent form the app binds with gets the service's own binder.
        for (Class<? extends Service> cls : java.util.List.of(AudioService.class, AudioCacheService.class)) {
            for (String action : new String[] { null, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY" }) {
                final Intent intent = new Intent(action, null, app, cls);
                if (action == null || action.endsWith(".START")) {
                    bindIntents.add(intent);
                }
                // onBind runs here for every intent form, at construction, before any client
                // binds; Android calls it only when a client first binds with that intent.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, cls), service(cls).onBind(intent));
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Each service is built once and kept. One that stops itself is neither destroyed nor
        // rebuilt, so its fields carry over to the next start, unlike Android, which calls
        // onDestroy and creates a new instance.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** A WAV header's duration in ms: from the data size, or (a stream with no length) 24 hours; -1 if not WAV. */
    static int wavDuration(byte[] header, long contentLength) {
        final java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        if (header.length < 44 || buffer.getInt(0) != 0x46464952 || buffer.getInt(28) <= 0) {
            return -1;
        }
        final long riff = buffer.getInt(4) & 0xffffffffL;
        final long data = contentLength > 0 ? contentLength - 44 : riff >= 0xfffffff0L ? -1 : riff - 36;
        return data < 0 ? 24 * 3600 * 1000 : (int) (data * 1000 / buffer.getInt(28));
    }

    private static String sourceName(DataSource source) {
        try {
            final java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int sourceDuration(String source) {
        final byte[] header = new byte[44];
        try {
            if (source.startsWith("http")) {
                final java.net.HttpURLConnection connection =
                        (java.net.HttpURLConnection) new java.net.URL(source).openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (device media player)");
                try (java.io.InputStream in = connection.getInputStream()) {
                    return new java.io.DataInputStream(in).read(header) == 44
                            ? wavDuration(header, connection.getContentLengthLong()) : -1;
                } finally {
                    connection.disconnect();
                }
            }
            try (java.io.InputStream in = new java.io.FileInputStream(source.replaceFirst("^file://", ""))) {
                return in.read(header) == 44 ? wavDuration(header, -1) : -1;
            }
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /** Opens the launcher activity as the launcher would, then lets the app settle. */
    public Audio583242 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio583242.class,
                intent != null ? intent : new Intent(Intent.ACTION_MAIN)).setup();
        drain();
        return controller.get();
    }

    public Audio583242 activity() {
        return controller.get();
    }

    /** Closes the screen as the back key would. */
    public void close() {
        controller.pause().stop().destroy();
        drain();
    }

    /** Rotates the screen: the activity is recreated with its saved state. */
    public Audio583242 recreate() {
        controller.recreate();
        drain();
        return controller.get();
    }

    /** Runs started services and posted work until nothing is left; background tasks get up to 5 s. */
    public void drain() {
        final long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
                quietSince = System.currentTimeMillis();
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else {
                if (backgroundBusy() && System.currentTimeMillis() - start < 5000) {
                    quietSince = System.currentTimeMillis();
                }
                sleep(20);
            }
        }
    }

    /** True while an AsyncTask runs or waits: its result is posted to the main looper when it ends. */
    private static boolean backgroundBusy() {
        final java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getCompletedTaskCount() < pool.getTaskCount();
    }

    /** Lets time pass on the device's clock (posted and delayed work runs), then drains. */
    public void advance(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            drain();
        }
    }

    private void deliver(Intent intent) {
        final ComponentName component = intent.getComponent();
        // Robolectric records a bindService call as a started service too; a binding starts nothing.
        if (component == null || bindIntents.stream().anyMatch(intent::filterEquals)) {
            return;
        }
        final Class<?> cls;
        try {
            cls = Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        if (!Service.class.isAssignableFrom(cls)) {
            return;
        }
        @SuppressWarnings("unchecked")
        final Service service = service((Class<? extends Service>) cls);
        if (service instanceof IntentService) {
            try {
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // onHandleIntent runs on the caller's thread and the service is not stopped
                // afterwards. Android runs it on the IntentService's worker thread, one intent at
                // a time, and stops the service once its queue is empty.
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        } else {
            // Flags are always 0 and the returned mode is ignored, so no sticky restart or
            // redelivery happens as it can on Android.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Taps the view with the given id name (R.id). */
    public void click(String idName) {
        final View view = view(idName);
        // performClick fires the listener even on a disabled view, which a real tap would not
        // reach.
        if (view == null || !view.performClick()) {
            throw new IllegalArgumentException("nothing to click: " + idName);
        }
        drain();
    }

    /** Taps row n of the track list. */
    public void tap(int row) {
        row(row).performClick();
        drain();
    }

    /** Chooses an options menu item by its id name, if the menu shows it. */
    public void menu(String idName) {
        final android.view.Menu menu = shownMenu();
        final MenuItem item = menu != null ? menu.findItem(id(idName)) : null;
        if (item == null || !item.isVisible()) {
            throw new IllegalArgumentException("the menu shows no " + idName);
        }
        shadowOf(activity()).clickMenuItem(id(idName));
        drain();
    }

    /** Long-presses row n, then chooses the context menu entry of the given group. */
    public void context(int row, int group) {
        choose(row, group);
        drain();
    }

    /** Chooses row n's context menu entry of the given group; what it starts or posts waits for drain(). */
    void choose(int row, int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Calling onContextItemSelected directly skips the item's own click listener and
                // intent, which Android tries first.
                activity().onContextItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("no context entry " + group + " on row " + row);
    }

    /** The context menu entries of row n, as "group:title" lines. */
    public String contextEntries(int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(row).createContextMenu(menu);
        final StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            entries.append(menu.getItem(i).getGroupId()).append(':').append(menu.getItem(i).getTitle()).append('\n');
        }
        return entries.toString();
    }

    /** Drags the seek bar's thumb to the given position, as a finger would. */
    public void seek(int position) {
        final SeekBar bar = (SeekBar) view("seekbar");
        final int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        final float x = bar.getPaddingLeft() + width * (float) position / Math.max(1, bar.getMax());
        final float y = bar.getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        drain();
    }

    /** What the screen shows: title, rows, controls, menu, the latest toast and any dialog. */
    public String screen() {
        final Audio583242 activity = activity();
        final StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getSupportActionBar() != null
                ? activity.getSupportActionBar().getTitle() : activity.getTitle()).append('\n');
        final android.support.v7.widget.RecyclerView recycler = (android.support.v7.widget.RecyclerView) view("recycler");
        for (int i = 0; recycler.getAdapter() != null && i < recycler.getAdapter().getItemCount(); i++) {
            final android.support.v7.widget.RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            out.append("row ").append(i).append(holder == null ? ": (off screen)"
                    : (holder.itemView.isActivated() ? " *" : holder.itemView.isSelected() ? " >" : "  ") + texts(holder.itemView))
                    .append('\n');
        }
        out.append("track_title: ").append(texts(view("track_title"))).append('\n');
        out.append("time: ").append(texts(view("time_current")))
                .append(view("time_current") != null && view("time_current").getVisibility() != View.VISIBLE ? " (hidden)" : "")
                .append(" /").append(texts(view("time_total")));
        final SeekBar bar = (SeekBar) view("seekbar");
        if (bar != null) {
            out.append("  seekbar ").append(bar.getProgress()).append('/').append(bar.getMax());
        }
        out.append('\n').append("buttons:");
        for (String name : new String[] { "prev", "play", "pause", "next", "indicator_shuffle", "indicator_repeat" }) {
            final View button = view(name);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                out.append(' ').append(name);
                if (button instanceof android.widget.ImageView) {
                    out.append(drawable((android.widget.ImageView) button));
                }
            }
        }
        out.append('\n');
        final android.view.Menu menu = shownMenu();
        if (menu != null) {
            out.append("menu:").append(menuText(menu)).append('\n');
        }
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > shownToasts) { // shown since the last screen
            out.append("toast: ").append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append('\n');
        }
        shownToasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        return out.toString();
    }

    /** The screen, checked to show each of the parts (for the tests). */
    public String shows(String... parts) {
        final String screen = screen();
        for (String part : parts) {
            if (!screen.contains(part)) {
                throw new AssertionError(part + " not in\n" + screen);
            }
        }
        return screen;
    }

    /** The options menu as the user opens it (prepared again), or null before it is made. */
    private android.view.Menu shownMenu() {
        final android.view.Menu menu = shadowOf(activity()).getOptionsMenu();
        if (menu != null) {
            activity().onPrepareOptionsMenu(menu);
        }
        return menu;
    }

    private String menuText(android.view.Menu menu) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                out.append(" [").append(item.getTitle()).append(item.isChecked() ? " (checked)" : "");
                if (item.hasSubMenu()) {
                    out.append(':').append(menuText(item.getSubMenu()));
                }
                out.append(']');
            }
        }
        return out.toString();
    }

    private String drawable(android.widget.ImageView image) {
        String text = "";
        if (image.getDrawable() != null) {
            final int res = shadowOf(image.getDrawable()).getCreatedFromResId();
            text = res > 0 ? "(" + app.getResources().getResourceEntryName(res) : "(";
        }
        if (image.getColorFilter() instanceof android.graphics.PorterDuffColorFilter) {
            text += String.format(" #%08x", ((android.graphics.PorterDuffColorFilter) image.getColorFilter()).getColor());
        }
        return text.isEmpty() ? "" : text + ")";
    }

    /** The shown texts of a view and its children, joined by " | ". */
    static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE && !(view instanceof android.widget.TextView)) {
            return "";
        }
        if (view instanceof android.widget.TextView) {
            return " " + ((android.widget.TextView) view).getText();
        }
        final StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View child = group.getChildAt(i);
                final String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
                if (!text.trim().isEmpty()) {
                    out.append(out.length() > 0 ? " |" : "").append(text);
                }
            }
        }
        return out.toString();
    }

    /** Row n as the user touches it: scrolled into sight and laid out at its position. */
    View row(int row) {
        final android.support.v7.widget.RecyclerView recycler = (android.support.v7.widget.RecyclerView) view("recycler");
        android.support.v7.widget.RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(row);
        final boolean onList = recycler.getAdapter() != null && row < recycler.getAdapter().getItemCount();
        for (int frame = 0; onList && frame < 20 && (holder == null || holder.getAdapterPosition() != row
                || recycler.isLayoutRequested()); frame++) {
            if (holder == null) {
                recycler.scrollToPosition(row); // as the user scrolls the row into sight
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            holder = recycler.findViewHolderForAdapterPosition(row);
        }
        if (holder == null) {
            throw new IllegalArgumentException("no row " + row);
        }
        return holder.itemView;
    }

    View view(String idName) {
        return activity().findViewById(id(idName));
    }

    int id(String idName) {
        return app.getResources().getIdentifier(idName, "id", app.getPackageName());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
