/*
 * Drives MainActivity under Robolectric with shadowed sensors, the MediaLibrary provider and
 * ShadowMediaPlayer, checking its views, song list, playback controls, sensor handling, saved
 * preferences and lifecycle. setUp adds the sensors and two songs before any launch, so the
 * activity finds them when it starts; each test then launches through launch or launchWithSaved,
 * which keep the controller and activity in fields that the helpers use. Timed work on the main
 * looper, such as seek bar updates, runs only when idle advances its clock. ScanningActivity
 * points the storage scan at a temporary folder so the real scanning code runs on files a test
 * creates.
 */
package com.gallevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private SensorManager sensors;
    /**
     * Kept so lifecycle tests can pause, resume, stop and destroy the same activity after launch.
     */
    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without these, getDefaultSensor gives null for both types, so shake and the proximity
        // event would have no sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MediaLibrary.start();
        // 245000 ms is 4 min 5 s and 60000 ms exactly one minute, which the rounding test relies
        // on.
        MediaLibrary.add("/music/a.mp3", "A", 245000);
        MediaLibrary.add("/music/b.mp3", "B", 60000);
    }

    private MainActivity launch(Class<? extends MainActivity> type) {
        // setup runs create, start, postCreate, resume and visible, so lists and listeners exist
        // when launch returns.
        controller = Robolectric.buildActivity(type).setup();
        return activity = controller.get();
    }

    /** A later launch: "check" is set, so nothing is scanned and path0.. are loaded. */
    private MainActivity launchWithSaved(Class<? extends MainActivity> type, String... paths) {
        SharedPreferences.Editor edit = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < paths.length; i++) {
            edit.putString("path" + i, paths[i]);
        }
        // size must equal the number of pathN keys; with no paths it is 0 and the saved list is
        // empty.
        edit.putInt("size", paths.length).putString("check", "Initialized").commit();
        return launch(type);
    }

    private void tapRow(int position) {
        View row = activity.getListAdapter().getView(position, null, activity.listview);
        // The item click listener gets this row with position and id both equal to position;
        // idle(0) then runs what the click posted.
        activity.listview.performItemClick(row, position, position);
        idle(0);
    }

    private void idle(long millis) {
        // Moves the main looper's clock on by millis and runs every task due by then, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowMediaPlayer player() {
        return shadowOf(activity.player);
    }

    private int icon() {
        // The resource the play button's drawable came from tells the play icon from the pause
        // icon.
        return shadowOf(activity.playButton.getDrawable()).getCreatedFromResId();
    }

    private void shake(float x, float y) {
        // One accelerometer reading with z at 0; the shake test sends x 11 for the next song and y
        // 11 for the previous one.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, 0}).build());
    }

    @Test
    public void launchOpensTheScreen() {
        launch(MainActivity.class);
        // Each field must be the very view in the layout, not an equal one.
        assertSame(activity.findViewById(R.id.selectedfile), activity.selectfile);
        assertSame(activity.findViewById(R.id.seekbar), activity.seekBar);
        assertSame(activity.findViewById(R.id.play), activity.playButton);
        assertSame(activity.findViewById(R.id.prev), activity.prevButton);
        assertSame(activity.findViewById(R.id.next), activity.nextButton);
        assertSame(activity.findViewById(android.R.id.list), activity.listview);
    }

    @Test
    public void songListShowsTheMediaLibraryWithDurationsRoundedUp() {
        launch(MainActivity.class);
        ListAdapter songs = activity.getListAdapter();
        assertEquals(2, songs.getCount());
        View row = songs.getView(0, null, activity.listview);
        assertEquals("a.mp3", ((TextView) row.findViewById(R.id.displayname)).getText().toString());
        assertEquals("A", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // 245000 ms is about 4.083 minutes, rounded up to two decimals as 4.09; 60000 ms is
        // exactly 1 minute and shows as 1.0.
        assertEquals("4.09", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        assertEquals("/music/a.mp3", row.getTag());
        View exact = songs.getView(1, null, activity.listview);
        assertEquals("1.0", ((TextView) exact.findViewById(R.id.duration)).getText().toString());
    }

    /**
     * Maps the last /storage root onto a folder of the test's, so that the real scan runs there;
     * the folder whose path is in unreadable gives null, as listFiles does for one that can't be read.
     */
    public static class ScanningActivity extends MainActivity {
        /**
         * Static because Robolectric builds the activity itself; they keep their values into later
         * tests of this class.
         */
        static String storage;
        static String unreadable;

        @Override
        ArrayList<HashMap<String, String>> getPlayList(String rootpath) {
            if (rootpath.equals(unreadable)) {
                return null;
            }
            // Only that exact root is redirected; getPlayList is called again for each subfolder,
            // so nested paths pass through and unreadable can match one of them.
            return super.getPlayList(rootpath.equals("/storage/emulated/0/") ? storage : rootpath);
        }
    }

    @Test
    public void firstRunAsksForStorageAndSavesTheScannedPaths() throws Exception {
        ScanningActivity.storage = folder.getRoot().getPath();
        File song = folder.newFile("song.mp3");
        // With no "check" preference yet, launch asks for storage permission and scans; the mapped
        // folder holds only song.mp3, saved as size 1 and path0.
        launch(ScanningActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        SharedPreferences prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        assertEquals("Initialized", prefs.getString("check", null));
        assertEquals(1, prefs.getInt("size", 0));
        assertEquals(song.getPath(), prefs.getString("path0", null));
    }

    @Test
    public void laterLaunchLoadsTheSavedPathsWithoutScanning() throws Exception {
        ScanningActivity.storage = folder.getRoot().getPath();
        folder.newFile("new.mp3");
        // new.mp3 waits in the mapped folder; size staying 3 and array holding just the saved
        // paths in order show that no scan ran.
        launchWithSaved(ScanningActivity.class, "/music/0.mp3", "/music/1.mp3", "/music/2.mp3");
        assertEquals(3, context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("size", 0));
        assertEquals(Arrays.asList("/music/0.mp3", "/music/1.mp3", "/music/2.mp3"), activity.array);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void playListFindsMp3FilesInNestedFoldersOnly() throws Exception {
        File top = folder.newFile("top.mp3");
        folder.newFile("cover.jpg");
        folder.newFolder("albums", "one");
        File nested = folder.newFile("albums/one/nested.mp3");
        // An empty saved list keeps launch from scanning, so getPlayList runs only where this test
        // calls it.
        launchWithSaved(ScanningActivity.class);
        ArrayList<HashMap<String, String>> songs = activity.getPlayList(folder.getRoot().getPath());
        // cover.jpg is skipped and the nested song found, so only .mp3 names count and subfolders
        // are walked.
        assertEquals(2, songs.size());
        for (HashMap<String, String> found : songs) {
            File file = new File(found.get("file_path"));
            assertTrue(file.equals(top) || file.equals(nested));
            assertEquals(file.getName(), found.get("file_name"));
        }
        // A folder that doesn't exist gives null, not an empty list.
        assertNull(activity.getPlayList(new File(folder.getRoot(), "missing").getPath()));
        File shelf = folder.newFolder("shelf");
        new File(folder.newFolder("shelf", "x"), "x.mp3").createNewFile();
        new File(folder.newFolder("shelf", "y"), "y.mp3").createNewFile();
        // listFiles order isn't fixed, so whichever subfolder comes first is made unreadable; its
        // null is skipped and the other's song still counts.
        ScanningActivity.unreadable = shelf.listFiles()[0].getPath();
        assertEquals(1, activity.getPlayList(shelf.getPath()).size());
    }

    @Test
    public void tappingARowPlaysItAndTheSeekBarFollows() {
        launch(MainActivity.class);
        tapRow(0);
        assertEquals("/music/a.mp3", activity.selectfile.getText().toString());
        assertTrue(activity.player.isPlaying());
        assertEquals(245000, activity.seekBar.getMax());
        assertEquals(android.R.drawable.ic_media_pause, icon());
        // After 500 ms of looper time the seek bar shows the player's position; its max is already
        // the 245000 ms duration.
        player().setCurrentPosition(7000);
        idle(500);
        assertEquals(7000, activity.seekBar.getProgress());
        // EMULATE makes the shadow act like a real MediaPlayer on calls made in a wrong state, and
        // addException makes setting b.mp3 as the source throw IOException; the player must end
        // IDLE with the play icon.
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/b.mp3"), new IOException());
        tapRow(1);
        idle(500);
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        assertEquals(android.R.drawable.ic_media_play, icon());
    }

    @Test
    public void playButtonPausesAndPlaysAgain() {
        launch(MainActivity.class);
        tapRow(0);
        activity.playButton.performClick();
        assertFalse(activity.player.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon());
        player().setCurrentPosition(7000);
        idle(500);
        // Paused, the position moves but the seek bar stays at 0, so the updates run only while
        // playing.
        assertEquals(0, activity.seekBar.getProgress());
        activity.playButton.performClick();
        assertTrue(activity.player.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon());
    }

    @Test
    public void playButtonWithNoSongAsksForOne() {
        launch(MainActivity.class);
        activity.playButton.performClick();
        assertEquals("please select a file tp play", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.player.isPlaying());
    }

    @Test
    public void nextAndPrevJumpFourSecondsWithinTheSong() {
        launch(MainActivity.class);
        tapRow(1);
        // Each row is start position, button and expected seek in ms for the 60000 ms b.mp3: next
        // adds 4000 but stops at 60000 (58000 gives 60000), prev takes 4000 but stops at 0 (2500
        // gives 0).
        int[][] jumps = {{10000, R.id.next, 14000}, {58000, R.id.next, 60000}, {10000, R.id.prev, 6000}, {2500, R.id.prev, 0}};
        for (int[] jump : jumps) {
            player().setCurrentPosition(jump[0]);
            activity.findViewById(jump[1]).performClick();
            // getPendingSeek is the seek not yet finished; idle(0) finishes it before the next row
            // sets a position.
            assertEquals(jump[2], player().getPendingSeek());
            assertTrue(activity.player.isPlaying());
            idle(0);
        }
    }

    @Test
    public void onlyADragOfTheSeekBarSeeks() {
        launch(MainActivity.class);
        tapRow(0);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(activity.seekBar).getOnSeekBarChangeListener();
        // Between start and stop tracking, setProgress counts as a drag and stopping seeks to
        // 30000; the later setProgress without tracking must leave the player at 30000.
        listener.onStartTrackingTouch(activity.seekBar);
        activity.seekBar.setProgress(30000);
        listener.onStopTrackingTouch(activity.seekBar);
        idle(0);
        assertEquals(30000, activity.player.getCurrentPosition());
        activity.seekBar.setProgress(90000);
        idle(0);
        assertEquals(30000, activity.player.getCurrentPosition());
    }

    @Test
    public void endOfASongStopsAndKeepsThePosition() {
        launch(MainActivity.class);
        tapRow(0);
        player().setCurrentPosition(7000);
        idle(500);
        // After completion the player is IDLE with the play icon and a seek bar at 0, while resume
        // keeps the last position, 7000.
        player().invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        assertEquals(android.R.drawable.ic_media_play, icon());
        assertEquals(0, activity.seekBar.getProgress());
        assertEquals(7000, activity.resume);
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        tapRow(1);
        assertTrue(activity.player.isPlaying());
    }

    @Test
    public void proximityStopsPlayback() {
        launch(MainActivity.class);
        tapRow(0);
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A proximity reading of 5 goes to every listener; playback must end in IDLE, not PAUSED,
        // with the play icon.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[]{5}).build());
        idle(500);
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        assertEquals(android.R.drawable.ic_media_play, icon());
        tapRow(1);
        assertTrue(activity.player.isPlaying());
    }

    @Test
    public void shakePlaysTheNextOrPreviousSavedSongAndWrapsAround() {
        for (int i = 0; i < 5; i++) {
            MediaLibrary.add("/music/" + i + ".mp3", "song " + i, 60000);
        }
        launchWithSaved(MainActivity.class, "/music/0.mp3", "/music/1.mp3", "/music/2.mp3", "/music/3.mp3", "/music/4.mp3");
        shake(11, 0);
        assertEquals("/music/3.mp3", activity.selectfile.getText().toString());
        assertTrue(activity.player.isPlaying());
        shake(11, 0);
        shake(11, 0);
        assertEquals(2, activity.i);
        assertEquals("/music/4.mp3", activity.selectfile.getText().toString());
        String[] back = {"/music/1.mp3", "/music/0.mp3", "/music/0.mp3"};
        for (String expected : back) {
            shake(0, 11);
            assertEquals(expected, activity.selectfile.getText().toString());
        }
        assertEquals(2, activity.i);
    }

    @Test
    public void comingBackSetsTheSongAgainAndAPlayingSongGoesOn() {
        launch(MainActivity.class);
        tapRow(0);
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controller.pause().resume();
        assertTrue(activity.player.isPlaying());
        // SILENT lets completion and the next resume skip state checks; afterwards a.mp3 is set
        // again as the source but not started, so the state is INITIALIZED.
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        player().invokeCompletionListener();
        controller.pause().resume();
        assertEquals(ShadowMediaPlayer.State.INITIALIZED, player().getState());
        assertEquals(DataSource.toDataSource("/music/a.mp3"), player().getDataSource());
        // Destroy must release the player, shown as END, and take the activity off the sensor
        // listeners.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void appIndexingReportsTheMainPageWhileConnected() {
        // Clears log lines from earlier tests so only this launch's AppIndexApi lines are
        // compared.
        ShadowLog.clear();
        launch(MainActivity.class);
        GoogleApiClient client = ReflectionHelpers.getField(activity, "client");
        assertTrue(client.isConnected());
        controller.pause().stop();
        assertFalse(client.isConnected());
        // The stub logs the action's name then its app URI, so the activity must report Main Page
        // with this URI at start and again at stop.
        String uri = "Main Page android-app://com.musicplayer/http/host/path";
        ArrayList<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppIndexApi")) {
            logged.add(item.msg);
        }
        assertEquals(Arrays.asList("start " + uri, "end " + uri), logged);
    }

    @Test
    public void storagePermissionIsAskedForUntilGranted() {
        launchWithSaved(MainActivity.class);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Until the permission is granted the check gives false and a storage request follows;
        // once the app holds it, the check gives true.
        assertFalse(activity.isStoragePermissionGranted());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(activity.isStoragePermissionGranted());
    }
}
