package com.sellarex.KicauBurungKolibri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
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
 * the dialogs that were showing.</li>
 * <li>{@link #tapRow}, {@link #rowMenu} (the items a long press on a row shows), {@link #select} (a context item),
 * {@link #contextItem}(screen, group, position), {@link #optionsMenu} (created and prepared), {@link #clickMenu},
 * {@link #click} (a view by id), {@link #answerPermissions} (the user's answer to the last request): each idles
 * afterwards. {@link #text}: a TextView's text by id. {@link #tagFiles}: the tags every file carries.</li>
 * </ul>
 */
public class ScreenTestSupport {
    static final int TRACK_MILLIS = 30000;
    private static final String P = "com.sellarex.KicauBurungKolibri.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int startId;

    public ScreenTestSupport() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioService.class.getName(), audio);
        services.put(AudioCacheService.class.getName(), cache);
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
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
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            String action = intent.getAction();
            if ((action == null || action.endsWith(".action.START"))
                    && (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName()))) {
                continue; // bindService records its intent among the started ones: a bind starts nothing
            }
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) ReflectionHelpers.loadClass(
                        getClass().getClassLoader(), name)).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            }
        }
    }

    /** The device's part: every file (an asset track included) carries these tags. */
    void tagFiles(String artist, String album, String year) {
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "tagged");
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] values = {artist, album, year};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged"), keys[i], values[i]);
        }
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        idle();
        return controller;
    }

    /**
     * Closes the screens still open and destroys the services (call it in @After): their receivers stay registered
     * in LocalBroadcastManager, a singleton that outlives the test, and would answer the next tests' broadcasts.
     */
    void close() {
        for (ActivityController<? extends Activity> controller : screens) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A configuration change; the managed dialogs that were showing are shown again, as the framework restores them. */
    <T extends Activity> T recreate(ActivityController<T> controller) {
        List<Integer> showing = new ArrayList<>();
        for (int id = 0; id < 10; id++) {
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
            }
        }
        controller.recreate();
        for (int id : showing) {
            controller.get().showDialog(id);
        }
        idle();
        return controller.get();
    }

    void tapRow(Activity screen, int position) {
        row(screen, position).performClick();
        idle();
    }

    /** The items of the row's context menu, as a long press builds them. */
    List<MenuItem> rowMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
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
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return select(screen, item);
    }

    Menu optionsMenu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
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

    /** The user answers the screen's last permission request; the answer arrives as the framework delivers it. */
    void answerPermissions(Activity screen, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        idle();
    }

    String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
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
            if (dialog != null) {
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
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    private View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
