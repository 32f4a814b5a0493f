/*
 * An audio player screen: it lists the device's audio through a MediaStore cursor, plays the
 * tapped row with one shared MediaPlayer, and moves the seek bar every 500 ms through a handler
 * loop. The play button toggles pause and resume, and next and prev jump 4 seconds. On first
 * launch it scans storage for .mp3 files and saves their paths in preferences. Each later launch
 * loads those paths into a list that accelerometer shakes step through. The fields player, flag,
 * isStarted, i, currentfile and resume are shared state that the click handlers, the sensor
 * callback, startPlay and stopPlay all read and change.
 */
package com.gallevio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements SensorEventListener so that the proximity and accelerometer listeners registered in
 * onCreate call onSensorChanged.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class MainActivity extends ListActivity implements SensorEventListener {

    /**
     * Delay in milliseconds between seek bar refreshes posted by updatePosition.
     */
    private static final int UPDATE_FREQUENCY = 500;
    /**
     * Milliseconds the next and prev buttons jump, 4 seconds.
     */
    private static final int STEP_VALUE = 4000;
    public MediaPlayer player;
    public TextView selectfile;
    public SeekBar seekBar;
    public ImageButton playButton;
    public ImageButton prevButton;
    public ImageButton nextButton;
    public ListView listview;
    public MediaCursorAdapter mediaAdapter;
    public ArrayList<HashMap<String, String>> songList;
    public int size;
    public String filePath;
    public int savedSize;
    /**
     * Filled in onCreate from the saved preference paths and read only by onSensorChanged.
     */
    ArrayList array = new ArrayList();
    /**
     * Set to 1 when the play button pauses; startPlay stops and resets the player only when this
     * is 0, so a paused player keeps its position.
     */
    public int flag = 0; //flag = pause
    /**
     * Progress in ms saved by stopPlay and onDestroy; onResume seeks to it.
     */
    public int resume;
    public int itemsInList;
    /**
     * Shake index into array; startPlay adds one on every call, including calls from list clicks
     * and the play button.
     */
    public int i = 2;
    public String check = null; // Checking weather my app run got first time or not
    private static final int REQUEST_CODE = 1;
    public int flag1 = 0;
    /**
     * Set to false only by stopPlay; startPlay then takes its reset-only branch.
     */
    private boolean isStarted = true; //this variable for pause and play logic
    /**
     * Set from the tapped row's tag; empty until a row is tapped.
     */
    private String currentfile = ""; // store the current file inform of string
    private String nextfile = ""; // my current file inform of string is next
    /**
     * True only while the user drags the seek bar, so progress set by updatePosition does not
     * cause a seek.
     */
    private boolean isMovingSeekBar = false;
    private final Handler handler = new Handler();
    private GoogleApiClient client;
    /**
     * Runs updatePosition, which posts this runnable again, giving a loop every 500 ms until
     * removeCallbacks stops it.
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };
    /* handles the play, next and prev buttons */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all three buttons, told apart by view id.
            switch (v.getId()) {
                case R.id.next:   //next button
                    // For example, at 10000 ms it seeks to 14000, clamped to the duration so it
                    // cannot jump past the end.
                    int seekto = player.getCurrentPosition() + STEP_VALUE;
                    if (seekto > player.getDuration()) {
                        seekto = player.getDuration();
                    }
                    // Playback starts again after the jump even if it was paused.
                    player.pause();
                    player.seekTo(seekto);
                    player.start();
                    break;

                case R.id.prev:    // prev_button
                    // For example, 2500 - 4000 = -1500 is clamped to 0.
                    int seekbackto = player.getCurrentPosition() - STEP_VALUE;
                    if (seekbackto < 0) {
                        seekbackto = 0;
                    }
                    player.pause();
                    player.seekTo(seekbackto);
                    player.start();
                    break;

                case R.id.play:
                    // Pausing also removes the pending seek bar update so the bar stops moving.
                    if (player.isPlaying()) {
                        flag = 1;
                        handler.removeCallbacks(updatePositionRunnable);
                        player.pause();
                        playButton.setImageResource(android.R.drawable.ic_media_play);
                    } else {
                        // A duration of 0 is taken to mean no file is loaded.
                        if (player.getDuration() == 0) {
                            Toast.makeText(getApplicationContext(), "please select a file tp play", Toast.LENGTH_SHORT).show();
                        } else if (isStarted) {
                            startPlay(currentfile);
                            playButton.setImageResource(android.R.drawable.ic_media_pause);
                            updatePosition();
                        } else {
                            startPlay(currentfile);
                        }
                    }
                    break;
            }
        }
    };
    private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The end of a track resets the player and the play icon through stopPlay.
            stopPlay();
        }
    };
    private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false makes MediaPlayer call the completion listener, so errors also end
            // in stopPlay.
            return false;
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            isMovingSeekBar = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {

            isMovingSeekBar = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            if (isMovingSeekBar) {
                // Progress is in milliseconds because startPlay sets the bar's max to the track
                // duration.
                player.seekTo(progress);
                Log.i("onseekbarchangelistner", "onprogresschanged");
            }
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        selectfile = findViewById(R.id.selectedfile);
        seekBar = findViewById(R.id.seekbar);
        playButton = findViewById(R.id.play);
        prevButton = findViewById(R.id.prev);
        nextButton = findViewById(R.id.next);
        listview = findViewById(android.R.id.list);

        /* play mp3 audio files  */
        player = new MediaPlayer();
        player.setOnCompletionListener(onCompletion);
        player.setOnErrorListener(onError);
        seekBar.setOnSeekBarChangeListener(seekBarChanged);

        SharedPreferences prefs = getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        check = prefs.getString("check", null);
        // Runs only while no "check" value is stored. If the scan fails, nothing is written and it
        // runs again on the next launch.
        if (check == null) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            // Each call overwrites songList, so only the result for the last root is kept.
            songList = getPlayList("/storage/");
            songList = getPlayList("/storage/sdcard0");
            songList = getPlayList("/storage/emulated/0/");
            if (songList != null) {
                for (int i = 0; i < songList.size(); i++) {

                    filePath = songList.get(i).get("file_path");
                    // Writes keys path0 to pathN-1, one per scanned file.
                    edit.putString("path" + i, filePath);
                    edit.commit();
                }
                size = songList.size();
                edit.putInt("size", size);
                // Written only when the scan succeeded, so it marks that the paths are stored.
                edit.putString("check", "Initialized");
            }
        }
        edit.commit();
        // Reads 0 when the scan never stored a size.
        savedSize = prefs.getInt("size", 0);
        edit.commit();

        // List indices match the "path" + i keys.
        array.add(0, prefs.getString("path0", null));
        for (int i = 1; i < prefs.getInt("size", 0); i++) {
            array.add(i, prefs.getString("path" + i, null));
        }
        // Reassigns the field to the ListActivity's own list, the view with android.R.id.list.
        listview = getListView();
        SensorManager sManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor pSensor = sManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        Sensor aSensor = sManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sManager.registerListener(this, pSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Fetches all audio on external storage with no filter or sort order.
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, // Get all columns
                null,
                null,
                null);
        if (cursor != null) {
            /* Moves cursors position to first */
            cursor.moveToFirst();
            // Each bound row carries its file path as a tag, which onListItemClick reads.
            mediaAdapter = new MediaCursorAdapter(this, R.layout.listitem, cursor);
            setListAdapter(mediaAdapter);
        }
        playButton.setOnClickListener(onButtonClick);
        nextButton.setOnClickListener(onButtonClick);
        prevButton.setOnClickListener(onButtonClick);
        // The client is connected and disconnected in onStart and onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Returns true when write access is already held or the SDK is below 23. Otherwise it starts
     * the permission request and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This local i hides the shake index field, so the field is left unchanged.
        int i = 0;
        // An interrupted request gives empty arrays.
        if (grantResults.length > 0) {
            i = grantResults[0];
        }

    }

    /**
     * Scans folders recursively and returns one map per file whose name ends in ".mp3", holding
     * "file_path" and "file_name". For example, /storage/x/a.mp3 gives
     * {file_path=/storage/x/a.mp3, file_name=a.mp3}. Any exception at the top level, such as a
     * null file array, makes it return null instead of a partial list.
     */
    ArrayList<HashMap<String, String>> getPlayList(String rootpath) {
        ArrayList<HashMap<String, String>> fileList = new ArrayList<>();
        try {

            File rootFolder =
                    new File(rootpath);
            File[] files = rootFolder.listFiles(); // null for unreadable paths; the catch below then returns null
            for (File file : files) {
                if (file.isDirectory()) {
                    // A subfolder that can't be read (null) is skipped, and the scan goes on.
                    if (getPlayList(file.getAbsolutePath()) != null) {
                        fileList.addAll(getPlayList(file.getAbsolutePath()));
                    } else {
                        continue;
                    }
                } else if (file.getName().endsWith(".mp3")) {
                    HashMap<String, String> song = new HashMap<>();
                    song.put("file_path", file.getAbsolutePath());
                    song.put("file_name", file.getName());
                    fileList.add(song);
                }
            }
            return fileList;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads the last tapped file and seeks to the saved progress. Any IO or state
            // failure is only logged.
            player.setDataSource(currentfile);
            player.seekTo(resume);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void onSensorChanged(SensorEvent event) {

        Sensor mySensor = event.sensor;

        // Any proximity reading stops playback, whatever the distance value, as the end of a song
        // does.
        if (mySensor.getType() == Sensor.TYPE_PROXIMITY) {
            stopPlay();
        } else if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            double x, y;
            // values[0] and values[1] are the x and y axes.
            x = event.values[0];
            y = event.values[1];
            // Accelerometer values are in m/s², and gravity alone gives about 9.81 on an axis, so
            // passing 10 needs a shake. A shake along x plays the entry after i and one along y
            // plays the entry before it; startPlay advances i, so a shake along y then takes i back
            // by two, and once i is 0 it goes back to 2.
            if (x > 10) {
                // With flag 0, startPlay stops and resets the player before loading the new path.
                flag = 0;
                // When i reaches savedSize - 1, it goes back to 2 and no track is started on that
                // shake.
                if (i < savedSize - 1) {
                    // For example, with savedSize 5 and i 2, the shake plays array[3] and i
                    // becomes 3, then plays array[4] and i becomes 4. The next shake resets i to
                    // 2.
                    startPlay((String) array.get(i + 1));
                } else {
                    this.i = 2;
                }
            }
            if (y > 10) {
                flag = 0;
                if (i > 0 && i < savedSize - 1) {
                    // For example, with savedSize 5 and i 3, the shake plays array[2], startPlay
                    // makes i 4, and the subtraction leaves 2.
                    startPlay((String) array.get(i - 1));
                    i -= 2;
                } else {
                    this.i = 2;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The tag is the DATA path set by MediaCursorAdapter.bindView.
        currentfile = (String) view.getTag();
        flag = 0;
        startPlay(currentfile);
        isStarted = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resume = seekBar.getProgress();
        handler.removeCallbacks(updatePositionRunnable);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        // After release the player cannot be used again.
        player.release();
        if (mediaAdapter != null) {
            // Closes the cursor the adapter was built with in onCreate.
            mediaAdapter.getCursor().close();
        }
    }

    /**
     * Loads a file into the shared player and starts it. When flag is 0, it first stops and resets
     * the player, with the branch chosen by isStarted. It then raises the shake index, sets the
     * source, prepares and starts. A bad path or IO failure goes to stopPlay and returns early.
     * Otherwise it sizes the seek bar to the duration in ms, shows the pause icon and starts the
     * position loop.
     */
    private void startPlay(String file) {
        Log.i("Selected", "false");
        if (flag == 0) {
            player.stop();
            selectfile.setText(file);
            if (isStarted) {
                seekBar.setProgress(0);
                player.stop();
                player.reset();
                isStarted = true;
            } else {
                // stopPlay has reset the player, and the stop above puts a reset player into its
                // error state, which only reset leaves.
                player.reset();
            }
        }
        try {
            // The index rises before loading, so a file that fails still moves it on.
            i++;
            player.setDataSource(file);
            // prepare blocks until the file is ready to play.
            player.prepare();
            player.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stopPlay();
            return;
        } catch (IllegalStateException e) {
            // Thrown by setDataSource on a paused player; updatePosition below starts it again.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlay();
            return;
        }
        isStarted = true;
        seekBar.setMax(player.getDuration());
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        updatePosition();
    }

    /**
     * Stops and resets the player, so it needs a new data source. It shows the play icon and ends
     * the position loop. It stores the progress in resume before zeroing the bar, and clears
     * isStarted so the next startPlay takes the reset-only branch.
     */
    private void stopPlay() {
        player.stop();
        player.reset();
        playButton.setImageResource(android.R.drawable.ic_media_play);
        handler.removeCallbacks(updatePositionRunnable);
        resume = seekBar.getProgress();
        seekBar.setProgress(0);
        isStarted = false;
    }

    /**
     * Starts or resumes the player, copies its position in ms to the seek bar, and schedules
     * itself again 500 ms later. Removing the pending callback first keeps at most one update
     * queued.
     */
    private void updatePosition() {
        player.start();
        handler.removeCallbacks(updatePositionRunnable);
        seekBar.setProgress(player.getCurrentPosition());
        handler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
    }
/* used to display audio file details */

    private class MediaCursorAdapter extends SimpleCursorAdapter {

        /**
         * Maps four columns to three view ids; bindView fills the views itself instead.
         */
        public MediaCursorAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID}, new int[]{R.id.displayname, R.id.title, R.id.duration});
        }

        @Override
        public void bindView(View myView, final Context myContext, Cursor myCursor) {
            TextView title = myView.findViewById(R.id.title);
            TextView displayname = myView.findViewById(R.id.displayname);
            TextView duration = myView.findViewById(R.id.duration);
            displayname.setText(myCursor.getString(myCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
            title.setText(myCursor.getString(myCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            // DURATION is in milliseconds. For example, 215000 ms is 215 s, or 3.5833 minutes.
            double milliseconds = Long.parseLong(myCursor.getString(myCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
            double seconds = milliseconds / 1000;
            double minutes = seconds / 60;
            // Shows decimal minutes rounded up to two places, so 3.5833 shows as 3.59, not as
            // minutes and seconds.
            duration.setText("" + new BigDecimal(Double.toString(minutes)).setScale(2, BigDecimal.ROUND_UP).doubleValue());
            String data = myCursor.getString(myCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            // The absolute file path from DATA becomes the row's tag for onListItemClick.
            myView.setTag(data);
        }

        @Override
        public View newView(Context myContext, Cursor myCursor, ViewGroup parent) {
            LayoutInflater mylayoutInflate = LayoutInflater.from(myContext);
            View mylayoutInflaterView = mylayoutInflate.inflate(R.layout.listitem, parent, false);
            // Binds the new row at once, so it shows data as soon as it is inflated.
            bindView(mylayoutInflaterView, myContext, myCursor);
            return mylayoutInflaterView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects the client built in onCreate before recording the view action.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.musicplayer/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.musicplayer/http/host/path")
        );
        // Ends the same view action started in onStart, then disconnects the client.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
