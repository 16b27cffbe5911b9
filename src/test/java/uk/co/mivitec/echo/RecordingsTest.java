/*
 * Exercises RecordingsActivity as MainActivity's menu opens it for a result, with three takes in
 * the save folder and the middle one current. Each test checks rows in the list, presses an action
 * button and answers any dialog. It then hands the activity's result back to the main screen, to
 * see that the current take and the stored curFile follow a play, rename or delete. The export
 * tests write a WAV file under Downloads and read its header and little-endian samples back,
 * waiting on saveTask, which runs the export in the background.
 */
package uk.co.mivitec.echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestAudio.class)
public class RecordingsTest {

    private static final short[] TAKE = {1000, 2000, -3000, 500};

    private final Application app = RuntimeEnvironment.getApplication();
    private File save;
    private File older;
    private File current;
    private File newer;
    private MainActivity main;
    private Intent opened;
    private RecordingsActivity recordings;
    private ListView list;

    /** Three saved takes, the middle one current on the main screen, which opens Recordings. */
    @Before
    public void setUp() throws Exception {
        TestAudio.gate = null;
        TestAudio.played();
        save = new File(app.getFilesDir(), "save");
        save.mkdirs();
        // Modification times 100 s apart fix the newest-first order of the rows.
        older = saveTake("older", 1000000000000L);
        current = saveTake("current", 1000000100000L);
        newer = saveTake("newer", 1000000200000L);
        // Stored before the main screen starts, so that it loads this take as current.
        app.getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE).edit().putString("curFile", current.getPath()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_recordings));
        // The intent the main screen sent, holding the current take's URI, is used to start
        // Recordings as the system would.
        opened = shadowOf(main).peekNextStartedActivityForResult().intent;
        recordings = Robolectric.buildActivity(RecordingsActivity.class, opened).setup().get();
        list = recordings.findViewById(R.id.list);
    }

    private File saveTake(String name, long modified) throws IOException {
        File file = new File(save, name + ".pcm");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (short s : TAKE) {
                out.writeShort(s);
            }
        }
        file.setLastModified(modified);
        return file;
    }

    private void check(int position) {
        // Clicking an item with the adapter's own view checks that row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void click(int button) {
        recordings.findViewById(button).performClick();
        // Idles the main looper so the click's dialogs and toasts are in place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm() {
        // Only the latest dialog is answered, so each step must leave the intended dialog on top.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands what Recordings returned back to the main screen, as the system does. */
    private Uri returnToMain() {
        assertTrue(recordings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recordings).getResultCode());
        Intent result = shadowOf(recordings).getResultIntent();
        // receiveResult passes the result to the main screen as a returning activity would; the
        // returned URI lets a test check which take came back.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result);
        return result.getData();
    }

    private String row(int position) {
        // Rows show the file name without .pcm.
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void listsTheTakesNewestFirstWithTheActionsDisabledUntilARowIsChecked() {
        // The main screen opened Recordings with a file URI of its current take.
        assertEquals(Uri.fromFile(current), opened.getData());
        assertEquals(3, list.getCount());
        assertEquals("newer", row(0));
        assertEquals("current", row(1));
        assertEquals("older", row(2));
        // Any checked row enables all four of play, rename, export and delete.
        int[] actions = {R.id.recording_play_btn, R.id.recording_rename_btn, R.id.recording_save_btn,
                R.id.recording_delete_btn};
        for (int id : actions) {
            assertFalse(recordings.findViewById(id).isEnabled());
        }
        check(2);
        for (int id : actions) {
            assertTrue(recordings.findViewById(id).isEnabled());
        }
    }

    @Test
    public void playReturnsTheCheckedTakeWhichBecomesCurrentAndSaved() throws Exception {
        check(0);
        // Play finishes Recordings with the checked take, and the main screen makes it current,
        // stores it in curFile and marks it saved.
        click(R.id.recording_play_btn);

        assertEquals(Uri.fromFile(newer), returnToMain());
        assertEquals(newer.getPath(), app.getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE).getString("curFile", null));
        assertEquals(newer, TestAudio.controller(main).getCurrentFile());
        assertTrue(TestAudio.controller(main).isCurrentFileSaved());
        // Replay then plays its samples unchanged.
        main.findViewById(R.id.replayButton).performClick();
        TestAudio.controller(main).waitForStop();
        assertArrayEquals(TAKE, TestAudio.played());
    }

    private String rename(int position, String name) {
        check(position);
        click(R.id.recording_rename_btn);
        EditText field = (EditText) shadowOf(dialog()).getView();
        // Returns the name the dialog showed before it is replaced, so a test can check that the
        // field starts with the take's name.
        String shown = field.getText().toString();
        field.setText(name);
        confirm();
        return shown;
    }

    @Test
    public void renameMovesTheFileAndRowAndTheCurrentTakeFollows() throws Exception {
        // Renaming the current take moves current.pcm to mine.pcm and keeps the row in its place.
        assertEquals("current", rename(1, "mine"));

        File renamed = new File(save, "mine.pcm");
        assertTrue(renamed.exists());
        assertFalse(current.exists());
        assertEquals("mine", row(1));

        int toasts = ShadowToast.shownToastCount();
        // Renaming to the same name leaves nothing to report: no toast appears.
        rename(1, "mine");
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A name already used in save is refused with its own toast.
        rename(1, "newer");
        assertEquals("Sorry, a recording with that name already exists", ShadowToast.getTextOfLatestToast());
        // A blank name and one with a slash both fail to rename.
        for (String refused : new String[]{" ", "no/such"}) {
            rename(1, refused);
            assertEquals("Sorry, the recording could not be renamed!", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(3, save.list().length);
        assertTrue(renamed.exists() && newer.exists());

        // Back finishes with the renamed file, so the main screen's current take follows the
        // rename.
        recordings.onBackPressed();
        assertEquals(Uri.fromFile(renamed), returnToMain());
        assertEquals(renamed, TestAudio.controller(main).getCurrentFile());
    }

    @Test
    public void deleteAfterConfirmingRemovesTheTakeAndClearsTheCurrentOne() throws Exception {
        check(1);
        click(R.id.recording_delete_btn);
        // Delete asks first; the file goes only once the positive button is pressed.
        assertEquals("Delete recording?", shadowOf(dialog()).getTitle());
        confirm();

        assertFalse(current.exists());
        assertEquals(2, list.getCount());
        assertEquals("older", row(1));
        // With the checked row gone, the action buttons are disabled again.
        assertFalse(recordings.findViewById(R.id.recording_delete_btn).isEnabled());

        recordings.onBackPressed();
        // Because the current take was deleted, Recordings returns no URI, and the main screen
        // clears its take, the stored curFile and the star.
        assertNull(returnToMain());
        assertNull(TestAudio.controller(main).getCurrentFile());
        assertNull(app.getSharedPreferences("EchoPreferences", Context.MODE_PRIVATE).getString("curFile", null));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.star).getVisibility());
    }

    @Test
    public void upReturnsTheCurrentTake() throws Exception {
        // The Up item finishes with the unchanged current take.
        assertTrue(shadowOf(recordings).clickMenuItem(android.R.id.home));

        assertEquals(Uri.fromFile(current), returnToMain());
        assertEquals(current, TestAudio.controller(main).getCurrentFile());
    }

    /** Exports the checked take through the save dialog; option 1 is the echo. */
    private File export(int option) throws Exception {
        // The export dialog acts on the checked row's take.
        click(R.id.recording_save_btn);
        assertEquals(app.getString(R.string.dialog_save), shadowOf(dialog()).getTitle());
        ListView options = dialog().getListView();
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        confirm();
        // saveTask stays null when no export was started; otherwise the test waits up to ten
        // seconds and idles so the result toast is shown.
        if (recordings.saveTask != null) {
            recordings.saveTask.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The export takes the take's name with .wav, in an Echo folder under Downloads.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Echo/current.wav");
    }

    private static short[] wavSamples(File wav) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            // A WAV header is 44 bytes with little-endian sizes: bytes 4 to 7 hold the file length
            // minus 8, and bytes 40 to 43 the sample data length. For the four-sample take the
            // file is 52 bytes, so they read 44 and 8; readInt is big-endian, hence reverseBytes.
            assertEquals(Integer.reverseBytes((int) wav.length() - 8), readAt(in, 4));
            assertEquals(Integer.reverseBytes((int) wav.length() - 44), readAt(in, 40));
            short[] samples = new short[(int) (wav.length() - 44) / 2];
            for (int i = 0; i < samples.length; i++) {
                // Samples are stored little-endian, so each big-endian readShort is byte-swapped.
                samples[i] = Short.reverseBytes(in.readShort());
            }
            return samples;
        }
    }

    private static int readAt(RandomAccessFile in, int position) throws IOException {
        in.seek(position);
        return in.readInt();
    }

    @Test
    public void exportWritesAWavToDownloadsWithOrWithoutTheEcho() throws Exception {
        // Storage must read as mounted and the write permission must be granted before an export
        // goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        check(1);

        // Option 0 writes the take's samples unchanged.
        File wav = export(0);
        assertArrayEquals(TAKE, wavSamples(wav));
        assertEquals("File saved to: " + wav.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // A second export to the same name asks before overwriting; confirming starts a new
        // saveTask, which is waited on before the file is read.
        export(1);
        assertEquals("Existing file", shadowOf(dialog()).getTitle());
        confirm();
        recordings.saveTask.get(10, TimeUnit.SECONDS);
        // The overwritten file now holds the echoed samples.
        assertTrue(TestAudio.isEcho(TAKE, wavSamples(wav), 22050, 0.4f));
    }

    @Test
    public void exportRefusesWithoutStorageOrPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        check(1);
        click(R.id.recording_save_btn);
        // The storage state is not set to mounted here, so confirming the dialog ends in the
        // not-available toast.
        confirm();
        assertEquals("Sorry, the external storage is not available - can't save",
                ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, the save button requests it.
        click(R.id.recording_save_btn);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(recordings).getLastRequestedPermission().requestedPermissions);
        // A denial then raises the missing-permission alert.
        recordings.onRequestPermissionsResult(shadowOf(recordings).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Missing required permission", shadowOf(dialog()).getTitle());
    }
}
