/*
 * Drives the main recording screen. The activity sets up the custom action bar, the first-run
 * hint, the low-volume warning, audio focus and the message bus subscription. A retained
 * TaskFragment owns the recorder controller, so it survives activity recreation. The fragment
 * binds the buttons on every resume, and on pause it stops all audio and stores the current file
 * path under "curFile". Changes to the echo preferences push a fresh EchoConfig into the
 * controller. The recordings screen hands back a chosen file that is stored and reloaded into the
 * fragment.
 */
package uk.co.mivitec.echo;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.effect.EchoConfig;
import app.events.MessageBus;
import app.events.MessageListener;
import app.permission.PermissionChecker;
import app.recording.EchoRecorder;
import app.recording.Recorder;

import java.io.File;
import java.util.Arrays;

public class MainActivity extends Activity implements MessageListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Identifies the recordings screen's result in onActivityResult.
     */
    private static final int REQUEST_PLAY_RECORDING = 107;
    /**
     * Permission results carrying any other code are ignored by onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 71892;

    /**
     * Static, so the hint appears once per process rather than once per activity instance; a
     * rotation does not show it again.
     */
    private static boolean hintShown = false;
    private TaskFragment taskFragment;
    /**
     * Kept so onPause can abandon focus with the same listener object that was registered.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * Decay and delay are stored as strings and parsed here. The defaults "0.4f" and "0.5f" parse
     * to 0.4 and 0.5 because parseFloat accepts a trailing f. A non-numeric stored value throws
     * NumberFormatException.
     */
    public static EchoConfig loadEchoConfig(SharedPreferences appPrefs) {
        boolean enabled = appPrefs.getBoolean("echo_effect_enabled", false);
        float decay = Float.parseFloat(appPrefs.getString("echo_decay", "0.4f"));
        float delay = Float.parseFloat(appPrefs.getString("echo_delay", "0.5f"));
        return new EchoConfig(enabled, decay, delay);
    }


    /**
     * Returns true only when the permission is already granted. Otherwise it starts an
     * asynchronous request and returns false, so the caller must not record; the user has to press
     * again after granting.
     */
    private boolean ensureRecordPermission() {
        // Check if the record audio permission has been granted
        if (PermissionChecker.checkPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission is already available
            return true;
        } else {
            // Permission is missing and must be requested.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO_PERMISSION);
            return false;
        }
    }

    /**
     * Runs once, after the first layout pass, because widths and screen positions are only known
     * then.
     */
    private void centerTitle(final View root) {
        final ViewTreeObserver vto = root.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first stops later layout passes from shifting the title
                // again.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int horizontalDistance = metrics.widthPixels;

                ImageView title = root.findViewById(R.id.title);
                int[] actionBarPosition = new int[2];
                title.getLocationOnScreen(actionBarPosition);
                int position = actionBarPosition[0];

                int titleWidth = title.getWidth();

                // Worked example: on a 1080-pixel screen with a 300-pixel title, pos is 390. A
                // title at x=200 gets a translation of 190. The check translation < pos only holds
                // when the title's current x is positive.
                int pos = horizontalDistance / 2 - titleWidth / 2;
                int translation = pos - position;
                if (translation < pos) {
                    title.setTranslationX(translation);
                }
            }
        });
    }

    /**
     * Warns when the music stream is below a quarter of its maximum. With a maximum of 15, a level
     * of 3 gives 0.2 and shows the toast, while 4 gives about 0.27 and does not.
     */
    private void warnIfVolumeLow() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The float cast prevents integer division, which would give 0 for every level below the
        // maximum.
        float frac = cur/(float) max;

        if (frac < 0.25f) {
            Toast.makeText(MainActivity.this, "Your volume is low, you might want to increase the volume", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * The empty click handler means the button only dismisses the dialog.
     */
    private void showPlaybackError() {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage("Sorry but Echo is currently unable to play back audio, you may need to close other media players and restart Echo")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shown once per process. The text follows record_behaviour, where "1" means hold mode, the
     * same rule bindRecordButton uses. Each showing also bumps the numRuns counter in
     * EchoPreferences.
     */
    private void showFirstRunHint() {
        if (!hintShown) {
            hintShown = true;
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            String recordBehaviour = appPrefs.getString("record_behaviour", "1");
            SharedPreferences prefs = getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE);

            String recMsg;
            if (recordBehaviour.equals("1")) {
                recMsg = "Hold to record";
            }
            else {
                recMsg = "Tap to record";
            }
            Toast.makeText(MainActivity.this, recMsg, Toast.LENGTH_LONG).show();

            // With no stored count the default is 1, so the first value written is 2.
            int runs = prefs.getInt("numRuns", 1);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("numRuns", runs+1); // Increment number of runs
            editor.apply();
        }
    }

    /**
     * Called on every resume. It routes the hardware volume keys to the music stream and installs
     * a fresh focus listener. A denied focus request shows the playback error dialog.
     */
    private void acquireAudioFocus() {
        final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // request permanent focus
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only transient and permanent losses are handled; gains and other focus changes
                // are ignored.
                switch(focusChange)
                {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (taskFragment == null) {
                            return;
                        }
                        taskFragment.controller.stopAll();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // A permanent loss gives focus up entirely; it is requested again at the
                        // next onResume.
                        audioManager.abandonAudioFocus(focusListener);
                        // Stop playback
                        if (taskFragment == null) {
                            return;
                        }
                        taskFragment.controller.stopAll();
                        break;
                }
            }
        };
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            showPlaybackError();
        }
    }

    /**
     * Replaces the text title with a custom view that contains R.id.title, which centerTitle later
     * positions. If the theme has no action bar, nothing happens.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.alt_action_bar_title, null);

        actionBar.setCustomView(titleView);
    }

    /**
     * The toast is posted through runOnUiThread, so messages may arrive on any thread.
     */
    @Override
    public void onMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Handles only the recordings screen. An OK result with a Uri selects that file, and an OK
     * result without one clears the current file. Other result codes are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_PLAY_RECORDING:
                if (resultCode == Activity.RESULT_OK)
                {
                    // get the file route here and play it!
                    Uri it = data.getData();
                    if (it != null) {
                        // we got a file from recordings activity, update the current saved one
                        {
                            // The path must be written before reloadRecording, which reads it back
                            // through getSavedFile. apply updates the in-memory preferences at
                            // once, so that read sees the new value.
                            SharedPreferences prefs = getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE);
                            Log.i("Echo", "Updating prefs curFile (after activity return) to: " + it.getPath());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("curFile", it.getPath());
                            editor.apply();

                            taskFragment.reloadRecording();
                        }
                    }
                    else {
                        Log.i("Echo", "Cur file returned null - should clear cur file");
                        SharedPreferences prefs = getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("curFile");
                        editor.apply();

                        // Clears the fragment's current file to match the removed preference.
                        taskFragment.clearRecording();
                    }
                } else {
                    Log.i("Echo", "onActivityResult: " + resultCode);
                }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Echo", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        FragmentManager fm = getFragmentManager();
        // After a configuration change the retained fragment is still registered under this tag
        // and is reused, so its controller and state carry over.
        taskFragment = (TaskFragment) fm.findFragmentByTag("task_fragment");

        // If the Fragment is null
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            fm.beginTransaction().add(R.id.container, taskFragment, "task_fragment").commit();
        }

        // With readAgain false, defaults are written only for preferences that have never been
        // set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        setupActionBar();
        showFirstRunHint();

        warnIfVolumeLow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The custom title view from setupActionBar exists by now, so it can be measured once laid
        // out.
        View root = this.findViewById(R.id.title);
        centerTitle(root);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            final Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_settings) {
            final Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.action_recordings) {
            // start the recordings activity
            final Intent intent = new Intent(this, RecordingsActivity.class);
            // Stops all audio and waits for it to finish before reading the current file, so a
            // recording that has just stopped is what gets passed on. The Uri lets the recordings
            // list scroll to it.
            if (taskFragment != null) {
                taskFragment.controller.stopAll();
                taskFragment.controller.waitForStop();

                File currentFile = taskFragment.controller.getCurrentFile();
                if (currentFile != null) {
                    // setting current recording in intent so recordings can scroll
                    intent.setData(Uri. fromFile(currentFile));
                }
            }
            // The chosen recording comes back in onActivityResult under REQUEST_PLAY_RECORDING.
            startActivityForResult(intent, REQUEST_PLAY_RECORDING);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Log.d("Echo", "onPause()");
        super.onPause();

        // Paired with onResume: focus is given up and bus messages stop while the activity is not
        // in front.
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(focusListener);

        MessageBus.getInstance().removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_RECORD_AUDIO_PERMISSION) {
            return;
        }

        Log.i("Echo", "Record audio permission: " + Arrays.toString(permissions) + ", " + Arrays.toString(grantResults));
        // Only a single granted result counts. An empty array, as when the request is interrupted,
        // takes the denied branch and shows the dialog. A grant only logs; recording does not
        // start until the user presses again.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission has now been granted.
            Log.i("Echo", "RECORD_AUDIO permission has now been granted.");
        } else {
            Log.i("Echo", "RECORD_AUDIO permission was NOT granted.");

            new AlertDialog.Builder(this)
                    .setTitle("Missing required permission")
                    .setMessage("Without the record audio permission it isn't possible to make new recordings. You can enable microphone permissions in the Android settings.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }

    }

    @Override
    public void onResume() {
        Log.i("Echo", "Activity onResume()");
        super.onResume();

        // Focus is requested again on every resume, because onPause abandons it.
        acquireAudioFocus();

        MessageBus.getInstance().addListener(this);
    }

    /**
     * A implementation of fragment which interacts with the audio controller,
     * persist the state across configuration changes, as well as manages the
     * UI buttons for the main activity.
     */
    public static class TaskFragment extends Fragment {

        /**
         * Whether the current file has been starred. It is reset when a new recording starts and
         * drives the star colour.
         */
        private boolean saved = false;

        /**
         * Built once in onCreate; the retained fragment keeps it across activity recreation.
         */
        private Recorder controller;

        /**
         * Held in a field because SharedPreferences keeps only a weak reference to registered
         * listeners, so an unreferenced listener could be collected.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

        /**
         * Only the three echo keys rebuild the config. Other settings, such as the record mode,
         * take effect when onResume rebinds the buttons.
         */
        private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("echo_effect_enabled") ||
                    key.equals("echo_decay") ||
                    key.equals("echo_delay")) {

                EchoConfig conf = loadEchoConfig(sharedPreferences);
                controller.setConfig(conf);
            }
        }

        private Chronometer timer;
        private ImageButton starButton;

        /**
         * The UI changes only when the controller reports that recording started. The star is
         * hidden and saved is cleared, since the new recording is not starred.
         */
        private void startRecording() {
            if (controller.startRecording()) {
                starButton.setVisibility(View.INVISIBLE);
                saved = false;

                startTimer();
            }
        }

        private void startTimer() {
            // Setting the base to now makes the chronometer count from zero.
            timer.setBase(SystemClock.elapsedRealtime());
            timer.setVisibility(View.VISIBLE);
            timer.start();
        }

        private void stopRecording(boolean playImmediately) {
            // Does nothing when not recording, so for example an ACTION_UP after a refused
            // permission changes nothing.
            if (controller.isRecording()) {

                controller.stopRecording(playImmediately);

                stopTimer();

                // A fresh recording is unsaved, so the star shows the base colour.
                starButton.setColorFilter(getResources().getColor(R.color.echo_base));
                starButton.setVisibility(View.VISIBLE);
            }
        }

        private void stopTimer() {
            timer.stop();
            timer.setVisibility(View.INVISIBLE);
        }

        /**
         * Shows the star only when there is a current file, coloured by the saved flag.
         */
        private void updateStarButton() {
            File currentFile = controller.getCurrentFile();
            if (currentFile != null) {
                if (saved) {
                    starButton.setColorFilter(getResources().getColor(R.color.echo_accent));
                } else {
                    starButton.setColorFilter(getResources().getColor(R.color.echo_base));
                }
                starButton.setVisibility(View.VISIBLE);
            } else {
                starButton.setVisibility(View.INVISIBLE);
            }
        }

        public void bindTapRecordButton(final Button recordButton, final boolean playImmediately) {
            // Clearing the touch listener matters because the mode can switch between resumes;
            // without it a hold binding would stay active beside this one.
            recordButton.setOnTouchListener(null);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller.isRecording()) {
                        stopRecording(playImmediately);
                        // The activated state mirrors recording, so the stop button and onResume
                        // can reset it.
                        recordButton.setActivated(false);
                    } else {
                        // Start recording
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (!mainActivity.ensureRecordPermission()) {
                            // Permission is missing and must be requested.
                            return;
                        }

                        // can start recording
                        startRecording();
                        recordButton.setActivated(true);
                    }
                }
            });
        }

        public void bindHoldRecordButton(Button recordButton, final boolean playImmediately) {
            // Clearing the click listener leaves only the hold behaviour when switching from tap
            // mode.
            recordButton.setOnClickListener(null);
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Releasing the finger stops recording, and pressing starts it. Other
                        // actions, such as a cancelled gesture, fall through untouched.
                        case MotionEvent.ACTION_UP:
                            stopRecording(playImmediately);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            MainActivity mainActivity = (MainActivity) getActivity();
                            if (!mainActivity.ensureRecordPermission()) {
                                // Permission is missing and must be requested.
                                break;
                            }

                            startRecording();

                            break;
                    }
                    // Returning false leaves the event to the button's own touch handling as well.
                    return false;
                }
            });
        }

        /**
         * Bind the record button for hold or tap recording, as set in the preferences.
         */
        public void bindRecordButton(View root) {
            Button recordButton = root.findViewById(R.id.recordButton);

            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

            // Defaults to immediate playback when the switch has never been set; the flag is
            // passed on to stopRecording.
            final boolean playImmediately = appPrefs.getBoolean("instant_playback_switch", true);
            String recordBehaviour = appPrefs.getString("record_behaviour", "1");
            if (recordBehaviour.equals("1")) {
                Log.d("Echo", "setting hold to record");
                bindHoldRecordButton(recordButton, playImmediately);
            } else {
                Log.d("Echo", "setting tap to record");
                bindTapRecordButton(recordButton, playImmediately);
            }
        }

        /**
         * Bind the replay button to the players.
         */
        public void bindReplayButton(View root) {
            final Button replayButton = root.findViewById(R.id.replayButton);
            replayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replays whatever the controller holds as its current file.
                    controller.startPlaying();
                }
            });
        }

        public void bindStarButton(View root) {
            final ImageButton star = root.findViewById(R.id.star);
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving is attempted only while unsaved, so repeated taps do not save twice.
                    // On failure the flag stays false and a later tap retries.
                    if (!saved) {
                        boolean success = controller.saveCurrentFile();
                        if (success) {
                            star.setColorFilter(getResources().getColor(R.color.echo_accent));
                            saved = true;
                            Toast.makeText(TaskFragment.this.getActivity(), "Saved to recordings", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(TaskFragment.this.getActivity(), "Sorry! Couldn't save.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        /**
         * Bind the stop button to stop all sounds.
         */
        public void bindStopButton(View root) {
            Button b = root.findViewById(R.id.stopButton);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Execute stop
                    Button recordButton = root.findViewById( R.id.recordButton);
                    // The record button is reset only for tap mode, where activation tracks
                    // recording.
                    if (recordButton.isActivated()) {
                        recordButton.setActivated(false);
                    }
                    controller.stopAll();
                    // A recording just stopped becomes the current file once its thread ends.
                    controller.waitForStop();
                    // Hides the timer, then refreshes the star for whichever file is current after
                    // the wait.
                    stopTimer();
                    updateStarButton();
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            Log.i("Echo", "Fragment onCreate()");
            super.onCreate(savedInstanceState);
            // Keeps this fragment, and so the controller with any recording or playback, alive
            // across activity recreation.
            setRetainInstance(true);


            File path = getActivity().getFilesDir();

            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
            EchoConfig conf = loadEchoConfig(appPrefs);
            // Reopens the last current file if its stored path still exists and is readable.
            File loadedFile = getSavedFile();

            // If construction fails, the error is logged and controller stays unset.
            try {
                controller = new EchoRecorder(path, conf, loadedFile);
                // Old files are cleaned up before the saved state of the current file is read into
                // the flag.
                controller.cleanupOldFiles();
                saved = controller.isCurrentFileSaved();
            }
            catch (Exception e) {
                Log.e("Echo", "Error creating sound manager, can't record", e);
            }

            prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    onPreferenceChanged(sharedPreferences, key);
                }
            };
            // Registered through the default preferences, the same store that loadEchoConfig
            // reads.
            appPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            Log.i("Echo", "Fragment onCreateView()");
            final View root = inflater.inflate(R.layout.fragment_main, container, false);

            timer = root.findViewById(R.id.chronometer);
            // The timer is hidden until a recording starts.
            timer.setVisibility(View.INVISIBLE);
            starButton = root.findViewById(R.id.star);

            // Safe to call here because onCreate has already set up the controller.
            updateStarButton();

            return root;
        }


        @Override
        public void onPause() {
            Log.i("Echo", "Fragment onPause()");
            super.onPause();

            // Everything must finish before storeCurrentFile runs, so the stored path is the
            // completed recording. stopTimer then hides the chronometer.
            controller.stopAll();
            controller.waitForStop();

            storeCurrentFile();

            stopTimer();
        }

        @Override
        public void onResume() {
            Log.i("Echo", "Fragment onResume() - adding listeners");
            super.onResume();

            // Buttons are rebound on every resume, so changes made in the settings screen, such as
            // the record mode or instant playback, apply when returning.
            final View root = getView();
            bindRecordButton(root);
            bindStopButton(root);
            bindReplayButton(root);
            bindStarButton(root);

            Button recordButton = root.findViewById( R.id.recordButton);
            // Any recording was stopped in onPause, so a button left activated from before would
            // be stale.
            if (recordButton.isActivated()) {
                recordButton.setActivated(false);
            }
        }

        /**
         * Returns null when no path is stored, the file is gone, or it cannot be read.
         */
        public File getSavedFile() {
            SharedPreferences prefs = getActivity().getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE);
            String curFile = prefs.getString("curFile", null);

            if (curFile != null) {
                File file = new File(curFile);
                if (file.exists() && file.canRead()) {
                    Log.i("Echo", "Reloading curFile from prefs: " + file.getAbsolutePath());
                    return file;
                }
            }

            return null;
        }

        /**
         * Only writes when there is a current file and never removes the key; a stale path is
         * filtered out later by getSavedFile.
         */
        public void storeCurrentFile() {
            File currentFile = controller.getCurrentFile();
            if (currentFile != null) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE);
                Log.i("Echo", "Updating prefs curFile to: " + currentFile.getAbsolutePath());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("curFile", currentFile.getAbsolutePath());
                editor.apply();
            }
        }

        /**
         * Loads the file whose path was just stored, or releases the current one if that path no
         * longer resolves. The saved flag and star are then refreshed from the controller.
         */
        public void reloadRecording() {
            File file = getSavedFile();
            if (file != null) {
                controller.setCurrentFile(file);
            }
            else {
                controller.releaseCurrentFile();
            }

            saved = controller.isCurrentFileSaved();

            updateStarButton();
        }

        public void clearRecording() {
            // Drops the current file, then refreshes the saved flag and star so the star reflects
            // the cleared state.
            controller.releaseCurrentFile();

            saved = controller.isCurrentFileSaved();

            updateStarButton();
        }
    }
}
