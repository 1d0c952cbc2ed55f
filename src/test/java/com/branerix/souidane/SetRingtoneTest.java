/*
 * Tests how the app sets a track as the ringtone, notification or alarm sound. The first part
 * calls SetRingtoneService directly. Each call must produce exactly one RINGTONE_SET or ERROR
 * broadcast, and a successful call leaves a copy of the sound in the matching public directory,
 * registered with the right flags and made the default. The second part drives the activity's
 * context menu. A menu item's group picks the sound type, and its item id picks the track. The
 * tests follow the confirmation, write-settings and storage-permission steps and each refusal
 * toast.
 */
package com.branerix.souidane;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefixes both the broadcast actions and the extra keys of the ringtone service.
     */
    private static final String PREFIX = "com.branerix.souidane.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Runs one request on the test thread, then idles the main looper so the result broadcast is
     * delivered. It also checks that exactly one result arrived and removes it, so the list is
     * empty for the next call.
     */
    private String run(final AudioItem item, final String folder, final int type) {
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void eachTypeIsCopiedRegisteredAndMadeDefault() throws Exception {
        final byte[] wav;
        try (InputStream in = app.getAssets().open("morning_tone.wav")) {
            wav = in.readAllBytes();
        }
        final File local = new File(app.getFilesDir(), "local_tone.wav");
        Files.write(local.toPath(), wav);
        // Port 0 makes the system pick a free port. The handler returns the same WAV bytes for
        // every path, including the query-bearing URL below.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        server.start();
        try {
            final AudioItem[] items = {new AudioItem("morning_tone.wav", "Morning", null, AudioItem.Type.ASSET),
                    new AudioItem(local.getPath(), "Local", null, AudioItem.Type.FILE),
                    new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav?x=1", "Remote", null, AudioItem.Type.URL)};
            final int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
            final String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
            final String[] columns = {AudioColumns.DATA, AudioColumns.TITLE, AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
            // Each pass pairs one source kind with one sound type: asset with ringtone, file with
            // notification, and URL with alarm.
            for (int i = 0; i < 3; i++) {
                assertEquals(PREFIX + "RINGTONE_SET", run(items[i], null, types[i]));
                // The default URI for the type points at the media row that the service created.
                try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]), columns, null, null, null)) {
                    assertTrue(row.moveToFirst());
                    // The copy sits in the standard public directory for its type, for example
                    // DIRECTORY_ALARMS for TYPE_ALARM, and its bytes match the source.
                    assertEquals(dirs[i], new File(row.getString(0)).getParentFile().getName());
                    assertArrayEquals(wav, Files.readAllBytes(new File(row.getString(0)).toPath()));
                    assertEquals(items[i].title, row.getString(1));
                    // Only the flag for this pass's type is set. For the notification pass, the
                    // ringtone, notification and alarm flags read 0, 1, 0.
                    for (int j = 0; j < 3; j++)
                        assertEquals(i == j ? 1 : 0, row.getInt(2 + j));
                }
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetBroadcastsError() {
        assertEquals(PREFIX + "ERROR", run(new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET), "sounds", TYPE_ALARM));
        // A failed copy leaves the default alarm unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    /**
     * Simulates a context-menu choice. The group selects the sound type (1 ringtone, 2
     * notification, 3 alarm, as the toasts below show), and the item id is the track position.
     */
    private static void choose(final Audio157560 screen, final int group, final int position) {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * Clicks a button on the newest dialog and idles the looper so its handler runs.
     */
    private static void answer(final int button) {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A value of -1 in both fields means no request is waiting for a permission result.
     */
    private static void assertNothingPending(final Audio157560 screen) {
        assertEquals(-1, (int)ReflectionHelpers.getField(screen, "pendingRingtoneType"));
        assertEquals(-1, (int)ReflectionHelpers.getField(screen, "pendingTrackIndex"));
    }

    private static void assertToast(final Audio157560 screen, final int id, final Object... args) {
        assertEquals(screen.getString(id, args), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the context menu and reports 1 if the ringtone group (1) is present, otherwise 0.
     */
    private static int ringtoneItems(final Audio157560 screen) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, 0);
        return menu.findGroupIndex(1) < 0 ? 0 : 1;
    }

    /**
     * MODE_ERRORED makes the write-settings check fail, and MODE_ALLOWED makes it pass.
     */
    private void allowWriteSettings(final int mode) {
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static Audio157560 launch(final AppHost host) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Storage must report as mounted before any sound can be set, and the refusal test changes
        // this on purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return (Audio157560)AppStart.launch(host);
    }

    @Test
    public void screenAsksForBothPermissionsThenSetsTheSound() throws Exception {
        final AppHost host = new AppHost();
        final Audio157560 screen = launch(host);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // Asks to set track 1 as the notification sound, which first shows a confirmation dialog.
        choose(screen, 2, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Because the write-settings check fails, confirming opens the system write-settings
        // screen for a result.
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the permission now allowed moves on to the storage
        // request, with request code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting storage clears both pending fields before the service runs.
        assertNothingPending(screen);
        // The service request runs only when the host settles, and that sets the default
        // notification sound.
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
    }

    @Test
    public void screenRefusals() throws Exception {
        final Audio157560 screen = launch(new AppHost());
        // When a rationale is due, an explanation dialog appears first. Declining it leaves
        // nothing pending and requests no permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(screen, 3, 0);
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNothingPending(screen);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position 99 is outside the playlist, so the screen shows a toast instead of acting.
        choose(screen, 2, 99);
        assertToast(screen, R.string.error_could_not_get_selected_item);
        assertEquals(1, ringtoneItems(screen));
        // On a device without a phone, the ringtone group disappears from the menu. Choosing it
        // anyway gives the Wi-Fi toast.
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(0, ringtoneItems(screen));
        choose(screen, 1, 0);
        assertToast(screen, R.string.unable_to_set_ringtone_on_wifi);
        // Without mounted external storage, the toast names the sound type, here the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 3, 0);
        assertToast(screen, R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((Playlist)ReflectionHelpers.getField(screen, "playlist")).getItem(0).type = AudioItem.Type.LIVE_STREAM;
        choose(screen, 2, 0);
        assertToast(screen, R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound));
        ReflectionHelpers.setField(screen, "playlist", null);
        choose(screen, 2, 0);
        assertToast(screen, R.string.error_no_playlist);
        // None of the refused choices started the ringtone service.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
