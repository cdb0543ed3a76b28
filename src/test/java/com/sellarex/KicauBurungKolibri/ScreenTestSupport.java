/*
 * Acts as one app process for the screen tests. It creates the real AudioService and
 * AudioCacheService once, points bindService at their binders, and keeps every service in a map
 * keyed by class name, so later intents reach the same instance. idle() is the pump every
 * simulated user action ends with: it alternates between the main looper and the started-service
 * queue until both are empty. Screens opened through open() are recorded so that close() can
 * destroy them together with the services. The constructor and close() both clear the static cache
 * registry, so each test must pair them.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for the four screens' tests. {@code new ScreenTestSupport()} in @Before, {@link #close()} in @After,
 * and {@code @Config(shadows = ScreenTestSupport.ManagedDialogs.class)} on the class (showDialog and removeDialog as
 * the framework runs them).
 * <ul>
 * <li>Set up: every data source decodes as a {@link #TRACK_MILLIS} track that prepares at once; AsyncTasks run their
 * background part at execute() (results wait for the main looper); the real {@link AudioService} ({@link #audio()})
 * answers every bindService, the real {@link AudioCacheService} ({@link #cache()}) those of
 * {@code new Intent(context, AudioCacheService.class)} (with or without AudioCache.action.START); no cache registered.</li>
 * <li>{@link #idle()}: runs the main looper and hands each intent started with startService (or a PendingIntent) to
 * its real service (onStartCommand; an IntentService's worker runs to its end), until nothing is left.</li>
 * <li>{@link #open(Class)}: the screen built with setup(); {@link #recreate}: a configuration change, showing again
 * the dialogs that were showing; {@link #restart}: the screen closed and opened again.</li>
 * <li>{@link #tapRow}, {@link #rowMenu} (the items a long press on a row shows), {@link #select} (a context item),
 * {@link #contextItem}(screen, group, position), {@link #optionsMenu} (created and prepared), {@link #clickMenu},
 * {@link #click} (a view by id), {@link #seekByUser}, {@link #answerPermissions} (the user's answer to the last
 * request), {@link #answerStoragePermission}, {@link #clickLatestDialog}, {@link #confirm}: each idles afterwards.
 * {@link #contextMenuItem}: a context item, not selected; {@link #rowItem}: a row's item by title.</li>
 * <li>{@link #text}: a TextView's text by id; {@link #list}, {@link #firstRow}, {@link #rowTitle};
 * {@link #latestDialog}, {@link #dialogText}; {@link #sharedText}; {@link #defaultSound}.</li>
 * <li>The device's part: {@link #tagFiles} (the tags every file carries), {@link #grantStorage}, {@link #denyStorage},
 * {@link #setCanWriteSettings}, {@link #setNoTelephony}, {@link #serve} (a file from a local server).</li>
 * </ul>
 */
public class ScreenTestSupport {
    /**
     * Every decoded source reports 30000 ms, that is 30 seconds, which tests compare positions and
     * seeks against.
     */
    static final int TRACK_MILLIS = 30000;
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name so an intent's component finds its controller; idle adds a service the
     * first time one is started.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Grows with each startCommand, so every delivery gets a new start id.
     */
    private int startId;
    private HttpServer server;

    public ScreenTestSupport() {
        // Every data source decodes as a 30000 ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An inline executor runs doInBackground at execute, while onPostExecute still waits for
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears any registry left by an earlier test before the cache service is created.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioService.class.getName(), audio);
        services.put(AudioCacheService.class.getName(), cache);
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        // Binding AudioService by its component yields this instance's binder, so the screen and
        // the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        // Registered for no action and for START only; a bind with any other action finds no
        // binder.
        for (String action : new String[] {null, P + "AudioCache.action.START"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(cacheName), cacheName, cache.get().onBind(null));
        }
    }

    AudioService audio() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    @SuppressWarnings("unchecked")
    void idle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each round empties the main looper first, so services started by the handlers it ran
            // are already queued.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            String action = intent.getAction();
            // Only a plain or START intent to the two bound services is skipped; any other action
            // reaches onStartCommand.
            if ((action == null || action.endsWith(".action.START"))
                    && (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName()))) {
                continue; // bindService records its intent among the started ones: a bind starts nothing
            }
            ServiceController<? extends Service> controller = services.get(name);
            // Any other service is created on its first intent and reused afterwards, so its state
            // lasts through the test.
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) ReflectionHelpers.loadClass(
                        getClass().getClassLoader(), name)).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                // An IntentService handles intents on its own looper, read from its mServiceLooper
                // field; idling that looper runs onHandleIntent, and the next round delivers what
                // it posted.
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            }
        }
    }

    /** The device's part: every file (an asset track included) carries these tags. */
    void tagFiles(String artist, String album, String year) {
        // Every descriptor maps to one data source key, so the metadata added below applies to any
        // file opened, assets included.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "tagged");
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] values = {artist, album, year};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged"), keys[i], values[i]);
        }
    }

    /** The device's part: the app may write to external storage. */
    void grantStorage() {
        shadowOf(app).grantPermissions(STORAGE);
    }

    /** The device's part: the app may not write to external storage, and whether the screen is to say why it asks. */
    void denyStorage(boolean showRationale) {
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, showRationale);
    }

    /** The device's part: the user allows or refuses the app to change system settings. */
    void setCanWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Settings.System.canWrite reads this app op; the assert confirms the shadow answers as
        // set.
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** The device's part: the screen's device has no phone. */
    void setNoTelephony(Activity screen) {
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    }

    /** A local server (stopped by {@link #close()}) serves the body at the path; returns the path's address. */
    String serve(String path, String contentType, byte[] body) throws IOException {
        // One server serves every path; a later call only adds a context, and registering the same
        // path twice makes createContext throw.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup runs create, start, postCreate, resume and visible; the idle then completes the
        // screen's startup work and the services it started.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        idle();
        return controller;
    }

    /**
     * Closes the screens still open, destroys the services and empties the cache registry (call it in @After): their
     * receivers stay registered in LocalBroadcastManager, a singleton that outlives the test, and would answer the next
     * tests' broadcasts.
     */
    void close() {
        for (ActivityController<? extends Activity> controller : screens) {
            // Skips screens a test already destroyed, for instance through restart.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Runs what the destroys posted before the registry is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        // The cache registry is static too; a new process starts without it.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        if (server != null) {
            server.stop(0);
        }
    }

    /** A configuration change; the managed dialogs that were showing are shown again, as the framework restores them. */
    <T extends Activity> T recreate(ActivityController<T> controller) {
        List<Integer> showing = new ArrayList<>();
        // Only ids 0 to 9 are looked for; a dialog with a higher id is not shown again.
        for (int id = 0; id < 10; id++) {
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
            }
        }
        controller.recreate();
        for (int id : showing) {
            // The new instance shows each dialog through ManagedDialogs, which creates it anew.
            controller.get().showDialog(id);
        }
        idle();
        return controller.get();
    }

    /** The screen closed (its work done) and opened again, in the same process. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> restart(ActivityController<T> controller) {
        // The old controller stays in screens, and close skips it as destroyed.
        controller.pause().stop().destroy();
        idle();
        // A new instance of the same class, so state held only in the activity is lost while
        // services and static state remain.
        return open((Class<T>) controller.get().getClass());
    }

    void tapRow(Activity screen, int position) {
        row(screen, position).performClick();
        idle();
    }

    /** The items of the row's context menu, as a long press builds them. */
    List<MenuItem> rowMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own context menu listener fills this menu, as a long press would.
        row(screen, position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    boolean select(Activity screen, MenuItem item) {
        boolean handled = screen.onContextItemSelected(item);
        idle();
        return handled;
    }

    boolean contextItem(Activity screen, int group, int position) {
        return select(screen, contextMenuItem(group, position));
    }

    /** The context item of the group for the row at the position, to hand to the screen. */
    MenuItem contextMenuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // The item's id carries the row position and its group id the menu group.
        item.setGroupId(group);
        return item;
    }

    /** The item of the row's context menu with this title, null when there is none. */
    MenuItem rowItem(Activity screen, int position, String title) {
        for (MenuItem item : rowMenu(screen, position)) {
            // contentEquals compares the title as any CharSequence, styled text included.
            if (title.contentEquals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    Menu optionsMenu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // Preparing after creating applies the changes onPrepareOptionsMenu makes, so the menu
        // matches what is shown.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void clickMenu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The user moves the seek bar to the position in milliseconds. */
    void seekByUser(Activity screen, int millis) {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes the change count as the user's; the progress value is taken as
        // milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        idle();
    }

    /** The user answers the screen's last permission request; the answer arrives as the framework delivers it. */
    void answerPermissions(Activity screen, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting first means a later permission check by the screen agrees with the answer.
        if (granted) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The answer travels under the key the framework uses for permission results, so the
        // screen's onRequestPermissionsResult receives it.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        idle();
    }

    /** The user answers the storage permission request that the screen made with this request code. */
    void answerStoragePermission(Activity screen, int requestCode, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        answerPermissions(screen, granted);
    }

    /** The dialog shown last, which is still showing. */
    Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog has already been dismissed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Checks the message of the alert dialog shown last and presses its button. */
    void clickLatestDialog(int which, String message) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(which).performClick();
        idle();
    }

    void confirm(String message) {
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE, message);
    }

    /** The text of a view of the dialog, or null when that view is hidden. */
    String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A gone or invisible view reads as null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The text the screen shared last, as plain text. */
    String sharedText() {
        // Takes the next started activity off the queue, so each call consumes one.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The sound set as the default of the type, null when none is. */
    Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** A column of the sound set as the default of the type, which must be set and found. */
    String defaultSound(int type, String column) {
        try (Cursor row = app.getContentResolver().query(defaultSound(type), new String[] {column}, null, null, null)) {
            // Fails the test when the query finds no row.
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The position of the first row that the list shows whole. */
    int firstRow(Activity screen) {
        // Rows only partly on screen are skipped; with none shown whole this returns -1.
        return ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Managed dialogs as the framework runs them: prepared each time they are shown, dismissed when removed
     * (Robolectric's shadow prepares one only when it creates it, and removes it without dismissing it). A screen's
     * test takes {@code @Config(shadows = ScreenTestSupport.ManagedDialogs.class)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            // An existing dialog is prepared before the shadow shows it; a first showing has none
            // yet, and the shadow creates and prepares that one itself.
            if (dialog != null) {
                // onPrepareDialog is protected, so it is reached by reflection on the real
                // activity.
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
            }
            return super.showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // Dismissing first keeps a removed dialog from still counting as showing.
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    private View row(Activity screen, int position) {
        // Only a laid-out row has a view holder; a position off screen gives null and a
        // NullPointerException here.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }
}
