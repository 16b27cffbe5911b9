/*
 * Lists the recordings kept in the app's private "save" directory, newest first, and lets the user
 * return one to the caller, delete it, rename it, or export it as a WAV file into the public
 * Downloads/Echo folder. A file Uri passed in the launch intent becomes selectedFile and marks the
 * matching Recording. Back and home return that file unless the user picks another one. Delete,
 * rename, play and save all act on the ListView's checked position, which indexes the recordings
 * list backing the adapter. Export runs in a SaveTask that drives the shared progressDialog, and
 * only starts once the storage permission is granted.
 */
package uk.co.mivitec.echo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.effect.EchoConfig;
import app.permission.PermissionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordingsActivity extends Activity {

    /**
     * The same list instance is handed to the ArrayAdapter, so a list index equals a row position,
     * and changing the list plus notifyDataSetChanged updates the view.
     */
    private List<Recording> recordings;
    /**
     * File the caller is currently using. It is null when the intent carried none or after that
     * file is deleted, and it follows the file through a rename.
     */
    private File selectedFile = null;
    /**
     * Created once in onCreate, then reset, shown, advanced and dismissed by SaveTask.
     */
    ProgressDialog progressDialog;
    /**
     * Most recently started export; onPause cancels it.
     */
    SaveTask saveTask = null;

    /**
     * Returns true only if write permission is already granted. Otherwise it asks for it with
     * request code 7 and returns false, so the save flow resumes later in
     * onRequestPermissionsResult instead of here.
     */
    private boolean checkStoragePermission() {

        final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

        int permissionCheck = PermissionChecker.checkPermission(this, WRITE_STORAGE_PERMISSION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_STORAGE_PERMISSION}, 7);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks for confirmation, then removes the checked recording from the list and from disk. The
     * position is read before the dialog opens and is reused inside the callback.
     */
    private void deleteRecording() {

        ListView listView = findViewById(R.id.list);

        final int position = listView.getCheckedItemPosition();

        Log.d("EchoRecordings", "Selected position: " + position);

        if (position == ListView.INVALID_POSITION) {
            return;
        }

        final Recording recording = recordings.get(position);

        if (recording == null) {
            Log.e("EchoRecordings", "Weird, the selected file is null, can't delete");
            // Passing INVALID_POSITION clears the checked row, so no button acts on this entry
            // again.
            listView.setItemChecked(ListView.INVALID_POSITION, true);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete recording?");
        builder.setMessage("Delete: " + recording + "? The file will be deleted permanently.");

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int butId) {

                if (butId == AlertDialog.BUTTON_POSITIVE) {

                    // The row is removed before the file delete is tried, so it leaves the list
                    // whatever the delete returns; a failed delete is only logged.
                    Recording deleted = recordings.remove(position);
                    ((ArrayAdapter<Recording>) listView.getAdapter()).notifyDataSetChanged();

                    Log.i("EchoRecordings", "Deleting file: " + deleted);

                    if (!deleted.getFile().delete()) {
                        Log.e("EchoRecordings", "Failed to delete file: " + deleted.getFile());
                    } else {
                        // Clearing selectedFile here makes returnCurrentFile send back an intent
                        // with no data.
                        if (deleted.isSelected()) {
                            /* deleted this file so no longer selected */
                            selectedFile = null;
                        }
                    }

                    /* de-select now the file is deleted */
                    listView.setItemChecked(ListView.INVALID_POSITION, true);
                    // With nothing checked, the buttons stay disabled until another row is
                    // clicked.
                    setButtonsEnabled(false);

                } else {
                    Log.i("EchoRecordings", "User cancelled delete");
                }

            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_delete);

        builder.show();

    }

    /**
     * Finishes with RESULT_OK, carrying selectedFile as a file Uri, or an intent with no data if
     * there is none. Back and the home item both end here, so leaving always reports the current
     * file.
     */
    private void returnCurrentFile() {

        Intent result = new Intent();

        if (selectedFile != null) {
            result.setData(Uri.fromFile(selectedFile));
        }

        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnCurrentFile();
    }

    /**
     * Builds one Recording per entry of getFilesDir()/save, marks the one equal to selectedFile,
     * and sorts by modification time. selectedFile must already be set, which is why onCreate
     * parses the intent first.
     */
    private List<Recording> loadRecordings() {

        List<Recording> result = new ArrayList<RecordingsActivity.Recording>();

        File dir = new File(getFilesDir(), "save");

        for (File f : dir.listFiles()) {
            Recording newOne = new Recording(f);

            result.add(newOne);

            if (f.equals(selectedFile)) {
                newOne.setSelected(true);
            }

        }

        // Comparing rhs to lhs gives descending order. With times 100 (lhs) and 200 (rhs),
        // 200.compareTo(100) is positive, so the older file sorts after the newer one.
        Collections.sort(result, new Comparator<Recording>() {

            @Override
            public int compare(Recording lhs, Recording rhs) {
                Long lhslong = lhs.file.lastModified();
                Long rhslong = rhs.file.lastModified();

                /* latest first */
                return rhslong.compareTo(lhslong);
            }
        });

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);

        setupActionBar();

        Intent intent = getIntent();

        Uri initialFile = intent.getData();

        // Only a Uri that has a path sets selectedFile. File.equals compares path names, so the
        // match in loadRecordings needs the same path form as getFilesDir()/save/name.
        if (initialFile != null) {
            if (initialFile.getPath() != null) {
                selectedFile = new File(initialFile.getPath());
            }
        }

        recordings = loadRecordings();

        // ArrayAdapter shows each row using Recording.toString, that is, the file name without its
        // extension.
        ArrayAdapter<Recording> adapter =
                new ArrayAdapter<RecordingsActivity.Recording>(this,
                                R.layout.recordings_list_item,
                                recordings);

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                Log.i("EchoRecordings", "View selected: " + " position: " + position + " id: " + id);
                // Clicking any row enables all four buttons at once.
                setButtonsEnabled(true);
            }
        });

        Button deleteBtn = findViewById(R.id.recording_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteRecording();
            }
        });
        Button playBtn = findViewById(R.id.recording_play_btn);
        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnSelectedRecording();
            }

        });
        Button renameBtn = findViewById(R.id.recording_rename_btn);
        renameBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                renameRecording();
            }
        });
        Button saveBtn = findViewById(R.id.recording_save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When permission is missing nothing opens here; the dialog is opened from
                // onRequestPermissionsResult after a grant.
                if (checkStoragePermission()) {
                    showSaveDialog();
                }
            }
        });

        // No row is checked yet, so the buttons start disabled.
        setButtonsEnabled(false);

        // A horizontal 0–100 bar. It is cancelable, and the cancel listener that stops the task is
        // attached in startSave.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Saving file");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar's home item leaves the same way as back, returning the current file.
            case android.R.id.home: {
                returnCurrentFile();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing stops any export and hides its dialog. saveTask is not cleared, so it may refer
        // to a task that has already finished.
        if (saveTask != null) {
            Log.i("EchoRecordings", "Cancelling save task");
            saveTask.cancel(true);
        }

        progressDialog.dismiss();
    }

    /**
     * Returns the checked recording rather than selectedFile, then finishes.
     */
    private void returnSelectedRecording() {

        ListView listView = findViewById(R.id.list);
        int position = listView.getCheckedItemPosition();

        Log.d("EchoRecordings", "Selected position: " + position);

        if (position == ListView.INVALID_POSITION) {
            return;
        }

        Uri uri = Uri.fromFile(recordings.get(position).getFile());

        Intent result = new Intent();
        result.setData(uri);

        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Opens a one-line edit box prefilled with the name without its extension. On OK it renames
     * the file, in the same directory, to the typed name plus ".pcm".
     */
    private void renameRecording() {

        ListView listView = findViewById(R.id.list);
        int position = listView.getCheckedItemPosition();

        Log.d("EchoRecordings", "Selected position: " + position);

        if (position == ListView.INVALID_POSITION) {
            return;
        }

        final Recording recording = recordings.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Rename recording");

        final EditText editText = new EditText(this);
        editText.setText(recording.toString());
        editText.setSingleLine();

        builder.setView(editText);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String newName = editText.getEditableText().toString();

                String currentName = recording.getFile().getName();
                // Drops the last four characters. For "take1.pcm" this gives "take1", and an
                // unchanged name does nothing.
                String currentNameNoExt = currentName.substring(0, (currentName.length() - 4));

                if (currentNameNoExt.equals(newName)) {
                    Log.d("EchoRecordings", "Trying to rename to current name!");
                    return;
                }

                File f2 = new File(recording.getFile().getParent(), newName + ".pcm");

                // Checking for the target first means an existing recording with that name is
                // never replaced; the user is told instead.
                if (f2.exists()) {
                    Log.d("EchoRecordings", "Existing file with same name!");
                    Toast.makeText(RecordingsActivity.this,
                            "Sorry, a recording with that name already exists", Toast.LENGTH_SHORT).show();
                } else {

                    // The list is not re-sorted after a rename, since renaming keeps the row where
                    // it is.
                    if (recording.rename(newName)) {
                        ((ArrayAdapter<Recording>) listView.getAdapter()).notifyDataSetChanged();

                        // selectedFile follows the new path, so returnCurrentFile reports a file
                        // that still exists.
                        if (recording.isSelected()) {
                            Log.i("EchoRecordings", "Cur file has changed name: " + recording);
                            selectedFile = recording.getFile();
                        }

                    } else {
                        Toast.makeText(RecordingsActivity.this,
                                "Sorry, the recording could not be renamed!", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();

    }

    /**
     * Lets the exporter report progress. SaveTask implements it and forwards each value through
     * publishProgress, so updates reach the dialog on the UI thread.
     */
    public interface ProgressListener {
        public void onProgress(int progress);
    }

    /**
     * onPreExecute resets and shows the dialog on the UI thread, doInBackground runs the export
     * off it, and onPostExecute dismisses the dialog and reports the Boolean result. It reaches
     * the dialog through the activity field.
     */
    public static class SaveTask extends AsyncTask<Void, Integer, Boolean> implements ProgressListener {

        private RecordingsActivity activity;
        private File source;
        private File destination;
        private EchoConfig settings;

        public SaveTask(RecordingsActivity activity,
                File source,
                File destination,
                EchoConfig echoSettings) {

            this.activity = activity;
            this.source = source;
            this.destination = destination;
            this.settings = echoSettings;

        }

        @Override
        public void onProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            WavExporter writer = new WavExporter();

            // Passes itself as the progress listener. Values are set straight onto a bar whose max
            // is 100.
            return writer.saveWav(this, source, destination, settings);

        }

        @Override
        protected void onPostExecute(Boolean result) {

            activity.progressDialog.dismiss();

            // AsyncTask calls onCancelled rather than this method after cancel, so a cancelled
            // export shows neither toast.
            if (result) {
                Log.i("EchoRecordings", "File has been saved: " + destination);
                Toast.makeText(activity, "File saved to: " + destination.getAbsolutePath(),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "Sorry, the recording could not be saved!",
                    Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            activity.progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            activity.progressDialog.setProgress(0);
            activity.progressDialog.show();
        }
    }

    private boolean isExternalStorageMounted() {

        // True only for the read-write mounted state; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks that storage is mounted, that there is enough space and that the directory exists. It
     * then either starts the export or asks before replacing a file. Every failure sets msg and
     * falls through to the final toast, while the paths that start a save return early.
     */
    private void saveToDownloads(final File source, final boolean applyEffect) {

        String msg = null;

        if (!isExternalStorageMounted()) {
            Log.d("EchoRecordings", "External storage not writable!");
            msg = "Sorry, the external storage is not available - can't save";
        } else {

            File externalDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            long freeBytes = externalDownloads.getUsableSpace();
            // The estimate is the source size plus a 2 MiB margin. For a 5,000,000-byte source,
            // 7,097,152 free bytes are needed.
            long likelyBytes = 1024 * 1024 * 2;

            likelyBytes += source.length();

            if (likelyBytes > freeBytes) {

                Log.i("EchoRecordings", "Insufficient space on external storage, estimated file size: " +
                            likelyBytes + " free space: " + freeBytes);

                msg = "Sorry, not enough free space to save!";

            } else {

                File saveDir = new File(externalDownloads, "Echo");

                boolean result = true;

               // mkdirs runs only when the folder is missing, so result stays true when it already
               // exists.
               if (!saveDir.isDirectory()) {
                    result = saveDir.mkdirs();
               }

               if (result) {

                   final String filename = source.getName();
                   // Replaces the last four characters with ".wav", so "take1.pcm" becomes
                   // "take1.wav".
                   String destFilename = filename.substring(0, (filename.length() - 4)) + ".wav";

                   final File destFile = new File(saveDir, destFilename);

                   if (destFile.exists()) {

                       Log.d("EchoRecordings", "Existing file with same name!");

                       AlertDialog.Builder b = new AlertDialog.Builder(this);
                       b.setTitle("Existing file");
                       b.setMessage("A file with that name already exists, would you like to replace it?");

                       b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               // The old file is deleted before the export starts. If the delete
                               // fails, no task is started.
                               if (destFile.delete()) {

                                   startSave(source, destFile, applyEffect);

                               } else {
                                   Toast.makeText(RecordingsActivity.this,
                                           "Existing file could not be removed - save cancelled",
                                           Toast.LENGTH_LONG).show();
                               }
                            }
                        });

                       b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(RecordingsActivity.this,
                                        "Save cancelled - recording not saved", Toast.LENGTH_LONG).show();
                            }
                        });

                       b.show();

                   } else {
                       /* no dialog to show */
                       startSave(source, destFile, applyEffect);
                   }

                   // The save has either started or been handed to the replace dialog, so the
                   // failure toast below is skipped.
                   return;

               } else {
                   Log.e("EchoRecordings", "Couldn't make external save dir");
                   msg = "Sorry, error accessing external save directory - can't save";
               }
            }
        }

       // msg is set on each path that reaches this line.
       Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Loads the current echo settings from the default preferences, then overrides the enabled
     * flag with the user's choice, so "original" exports with the effect off. Cancelling the
     * progress dialog cancels this task.
     */
    private void startSave(final File source, final File destFile, final boolean applyEffect) {

        EchoConfig echoSettings = MainActivity.loadEchoConfig(
                PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
        echoSettings.setEnabled(applyEffect);

        saveTask = new SaveTask(this, source, destFile, echoSettings);
        saveTask.execute();

        progressDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                saveTask.cancel(true);
            }
        });

    }

    /**
     * Offers an export of the original or of the echo version of the checked recording. The
     * preselected option follows the echo_effect_enabled preference: default false gives index 0.
     */
    private void showSaveDialog() {

        ListView listView = findViewById(R.id.list);
        int position = listView.getCheckedItemPosition();

        Log.d("EchoRecordings", "Selected position: " + position);

        if (position == ListView.INVALID_POSITION) {
            return;
        }

        final Recording recording = recordings.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_save);

        String[] options = new String[] {"Save original recording", "Save with echo effect"};

        int checked = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean defaultOutput = prefs.getBoolean("echo_effect_enabled", false);

        if (defaultOutput) {
            checked = 1;
        }

        // This listener only logs; the choice is read from the dialog's list when OK is pressed.
        builder.setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Log.i("EchoRecordings", "Selected choice: " + which);
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface innerDialog, int which) {

                AlertDialog dialog = (AlertDialog) innerDialog;

                ListView list = dialog.getListView();

                int pressedButton = list.getCheckedItemPosition();

                // Index 1 is "Save with echo effect"; any other position exports the original.
                boolean applyEffect = (pressedButton == 1);

                Log.d("EchoRecordings", "Position: " + pressedButton + " applyEffect: " + applyEffect);

                saveToDownloads(recording.getFile(), applyEffect);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }

    private void setupActionBar() {

        final ActionBar actionBar = getActionBar();

        // getActionBar can return null, for example under a theme without an action bar, so setup
        // is skipped then.
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Enables or disables all four buttons together, since each of them needs a checked row.
     */
    private void setButtonsEnabled(boolean enabled) {

        Button deleteBtn = findViewById(R.id.recording_delete_btn);
        Button renameBtn = findViewById(R.id.recording_rename_btn);
        Button playBtn = findViewById(R.id.recording_play_btn);
        Button saveBtn = findViewById(R.id.recording_save_btn);

        deleteBtn.setEnabled(enabled);
        renameBtn.setEnabled(enabled);
        playBtn.setEnabled(enabled);
        saveBtn.setEnabled(enabled);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {

        // Only request code 7, sent by checkStoragePermission, is handled here.
        if (code != 7) {
            return;
        }

        Log.i("EchoRecordings", "Write external storage permission: " + permissions + ", " + results);

        // A grant means exactly one result and that it is granted. The save dialog then reopens,
        // so the user's earlier tap on save carries on.
        if (results.length == 1 && (results[0] == PackageManager.PERMISSION_GRANTED)) {

            Log.i("EchoRecordings", "WRITE_EXTERNAL_STORAGE permission has now been granted.");

            showSaveDialog();

        } else {
            Log.i("EchoRecordings", "WRITE_EXTERNAL_STORAGE permission was NOT granted.");

            // On refusal, a dialog explains that saving needs the permission; its OK button only
            // closes it.
            new AlertDialog.Builder(this).setTitle("Missing required permission").setMessage("Without permission to " +
                            "write to external storage it isn't possible to save recordings outside of the app. You can enable the " +
                            "storage permissions in the Android settings.").setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                }
                            }
                    ).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Wraps a recording file with a selected flag. The file field is replaced on a successful
     * rename, so getFile and toString show the new name.
     */
    private static class Recording {

        private File file;
        private boolean selected;

        public Recording(File f) {
            this.file = f;
        }

        public File getFile() {
            return file;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Rejects null or blank names, for example "  ". Otherwise it renames to name + ".pcm" in
         * the same directory. It updates file and returns true only when renameTo succeeds;
         * otherwise it logs the reason and returns false.
         */
        public boolean rename(String name) {

            String errMsg = null;

            if ((name == null) || (name.trim().length() == 0)) {
                errMsg = "Can't rename to null/blank: [" + name + "]";
            } else {
                File f2 = new File(file.getParent(), name + ".pcm");
                Log.i("EchoRecordings", "Renaming file from: " + file.getAbsolutePath() + " to: " + f2.getAbsolutePath());

                if (file.renameTo(f2)) {
                    Log.i("EchoRecordings", "Rename successful");
                    /* rename success, update the file ref */
                    this.file = f2;
                    return true;
                } else {
                    errMsg = "Rename failed";
                }
            }

            Log.i("EchoRecordings", errMsg);
            return false;
        }

        public void setSelected(boolean sel) {
            this.selected = sel;
        }

        public String toString() {

            String name = file.getName();

            // Strips the last four characters, for example the ".pcm" extension, so the name must
            // be at least four characters long.
            name = name.substring(0, (name.length() - 4));

            return name;
        }
    }
}
