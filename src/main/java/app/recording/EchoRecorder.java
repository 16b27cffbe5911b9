/*
 * Records one take at a time into temporary PCM files in the base directory, keeps one current
 * file, and plays it back through effect players. playersByFile maps each file to its live
 * players. A file leaves the map when its last player stops, or when it is released with no
 * players. handleFinishedFile then moves it into the save directory if it was marked saved, or
 * deletes it unless it is still current. Starting a recording happens inline, while stopping runs
 * on a background thread that makes the new file current. waitForStop blocks on that thread and on
 * all players.
 */
package app.recording;

import android.media.AudioFormat;
import android.util.Log;

import app.effect.EchoConfig;
import app.effect.EchoEffect;
import app.effect.EchoPlayer;
import app.effect.EffectStage;
import app.effect.SingleSampleDelay;
import app.events.MessageBus;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App AudioRecorder.
 *
 */
public class EchoRecorder implements Recorder {

    private static final String TAG = "g.b";

    private final File baseDir;

    /**
     * Engine for the latest startRecording; it stays set after stopping, and the stop thread reads
     * its state.
     */
    private app.recorder.Recorder recorder;

    /**
     * Written under this instance's lock; unlocked readers copy it into a local first so the value
     * can't change between the null check and its use.
     */
    private EchoFile currentFile;

    /**
     * EchoFile keeps Object's equals and hashCode, so keys match by identity: a second EchoFile
     * for the same path is a separate entry. Guarded by its own monitor, apart from the instance
     * lock.
     */
    private final Map<EchoFile, List<EchoPlayer>> playersByFile;

    private File saveDir;

    /**
     * Set true in startRecording and set false by the stop thread only after the new file is
     * current and any playback has started.
     */
    private volatile boolean recording;

    private int sampleRate;

    private int audioFormat;

    private EchoConfig config;

    /**
     * Handed to setCurrentFile once a stop finishes in the READY_FOR_PLAYBACK state.
     */
    private File recordingFile;

    /**
     * Latest stop thread; waitForStop polls whether it is alive.
     */
    private Thread stopThread;

    /**
     * Matches the ".pcm" suffix that createNextFile gives every recording.
     */
    private FilenameFilter pcmFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String fileName) {
            return fileName.endsWith(".pcm");
        }
    };

    /**
     * Recording and playback share a fixed 44100 Hz sample rate and 16-bit PCM. The constructor
     * throws if the save directory can't be set up, for example when a plain file named "save"
     * already exists.
     */
    public EchoRecorder(File baseDir, EchoConfig config, File currentFile) {
        sampleRate = 44100;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        this.baseDir = baseDir;
        this.saveDir = new File(baseDir, "save");
        if (!ensureDirectory(this.saveDir)) {
            throw new IllegalStateException("Directory structure could not be set up for recording!");
        }

        this.config = config;

        this.playersByFile = new HashMap<EchoFile, List<EchoPlayer>>();
        if (currentFile != null) {
            setCurrentFile(currentFile);
        }
    }

    @Override
    public void cleanupOldFiles() {
        Log.d(TAG, "Cleaning up old files");
        // Only files directly in the base directory are listed, so files already moved into the
        // save directory are kept.
        for (File file : this.baseDir.listFiles(pcmFilter)) {

            // Everything but current recording
            EchoFile current = currentFile;
            // Compared by path, so the current file survives even though the map keys it by
            // identity.
            if (current == null || !file.equals(current.getFile())) {
                try {
                    if (!file.delete()) {
                        Log.e(TAG, "File not deleted: " + file);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "cleanup failed for file: " + file);
                }
            }
        }
    }

    @Override
    public synchronized boolean isRecording() {
        return this.recording;
    }

    @Override
    public synchronized void stopRecording(final boolean playback) {
        Log.d(TAG, "Stop recording, playback now: " + playback);

        // The blocking stop runs on its own thread so this synchronized method returns at once.
        // The thread's call to setCurrentFile waits for that lock, and clearing recording at its
        // end keeps isRecording true until the file is current and playback has begun.
        if (this.recording) {
            stopThread = new Thread(new Runnable() {
                public void run() {
                    if (recorder != null && recorder.getState() == app.recorder.Recorder.RecordingState.RECORDING) {
                        Log.d(TAG, "stopRecording updating curFile: " + recordingFile.getAbsolutePath());

                        recorder.stop();
                        // Polls every 50 ms; an interrupt only leads to another state check.
                        while (recorder.getState() == app.recorder.Recorder.RecordingState.RECORDING) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                // ignore - check the state again
                            }
                        }

                        // check that before setting the current files, the recorder was in clean state
                        if (recorder.getState() == app.recorder.Recorder.RecordingState.READY_FOR_PLAYBACK) {
                            // Otherwise the new file never becomes current, so a later
                            // cleanupOldFiles deletes it.
                            setCurrentFile(recordingFile);
                            if (playback) {
                                startPlaying();
                            }
                        } else {
                            Log.e(TAG, "error occurred stopping recorder - can't playback file: " + recorder.getState());
                            MessageBus.getInstance().broadcast("Error saving file - your recording has not been saved");
                        }
                    }
                    // if recorder is null somehow, just treat as if stopped successfully

                    recording = false;
                }
            });
            stopThread.start();
        }
    }

    @Override
    public synchronized void releaseCurrentFile() {
        // currentFile is cleared before the release, so handleFinishedFile no longer treats the
        // file as current and can save or delete it.
        EchoFile fileUsed = currentFile;
        currentFile = null;

        if (fileUsed != null) {
            releaseFile(fileUsed);
        }
    }

    @Override
    public synchronized void setCurrentFile(File file) {
        // Setting the same path again changes nothing, which keeps the existing EchoFile, its
        // saved flag and its players.
        if (currentFile == null || !file.equals(currentFile.getFile())) {
            // Saved status comes only from location: a file directly inside the save directory
            // counts as saved.
            boolean saved = isInDirectory(saveDir, file);

            EchoFile newCurrentFile = new EchoFile(file, saved);
            EchoFile previousFile = currentFile;
            currentFile = newCurrentFile;

            synchronized (playersByFile) {
                // Store a new set container
                if (!playersByFile.containsKey(newCurrentFile)) {
                    playersByFile.put(newCurrentFile, new ArrayList<EchoPlayer>());
                }
                if (previousFile != null) {
                    // The previous file is released after the swap, so it is no longer current.
                    // With no players it is saved or deleted here; otherwise its last
                    // onPlayerStopped does it.
                    releaseFile(previousFile);
                }
            }
            // Wakes waitForStop, which waits on this same monitor.
            notifyAll();
        }
    }

    @Override
    public void onPlayerStopped(EchoPlayer player) {
        // This is the same EchoFile object that startPlaying registered, which the identity-keyed
        // lookup needs.
        EchoFile file = player.getRecording();
        Log.d(TAG, "Stopped player for file: " + file);

        synchronized (playersByFile) {
            List<EchoPlayer> players = playersByFile.get(file);
            players.remove(player);
            // When the last player goes, the file is settled right away: moved if saved, deleted
            // if unsaved and no longer current, kept if still current.
            if (players.isEmpty()) {
                playersByFile.remove(file);
                handleFinishedFile(file);
            }
        }
    }

    @Override
    public synchronized void waitForStop() {
        // Basic for now.
        while (true) {
            Log.i(TAG, "Waiting for stop");
            // Allow the recording thread to stop before continuing.
            while(stopThread != null && stopThread.isAlive()){
                try {
                    Log.i(TAG, "Stop recording thread is active");
                    // Unlike sleep, wait releases this instance's lock, which lets the stop thread
                    // get into the synchronized setCurrentFile and finish.
                    wait(20);
                } catch (InterruptedException e) {
                    Log.i(TAG, "Thread interrupted waiting for recorder to stop");
                }
            }
            Log.i(TAG, "Recording thread stopped");

            // Players report through onPlayerStopped, which takes only the playersByFile lock, so
            // sleeping here while holding the instance lock still lets the map empty. An interrupt
            // gives up waiting.
            while (hasActivePlayers()) {
                Log.d(TAG, "Has active players");
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.i(TAG, "Thread interrupted waiting for players to end");
                    break;
                }
            }
            Log.i(TAG, "leaving waiting for stop");
            break;
        }
    }

    @Override
    public boolean isCurrentFileSaved() {
        EchoFile current = currentFile;
        return current != null && current.isSaved();
    }

    @Override
    public synchronized boolean saveCurrentFile() {
        // Returns false when there is no current file or it is already saved. With players still
        // active, the move waits until the last one stops and handleFinishedFile sees the flag.
        if (currentFile != null && !currentFile.isSaved()) {
            currentFile.markSaved();

            synchronized (playersByFile) {
                List<EchoPlayer> players = playersByFile.get(currentFile);
                if (players == null || players.isEmpty()) {
                    // Move the file now rather than when the next lot of processing happens.
                    saveFile(currentFile);
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public void stopAll() {
        Log.d(TAG, "Stop all");
        // The stop runs in the background, so recording may still be finishing when the players
        // are stopped.
        stopRecording(false);
        stopAllPlayers();
    }

    private void stopAllPlayers() {
        synchronized (playersByFile) {
            for (List<EchoPlayer> playerSet : playersByFile.values()) {
                for (EchoPlayer player : playerSet) {
                    player.stop();
                }
            }
        }
    }

    /**
     * Moving the file to the save directory first makes this a no-op for it on any later call.
     */
    private void handleFinishedFile(EchoFile file) {
        // Files already in the save directory are left alone.
        if (!isInDirectory(saveDir, file.getFile())) {
            if (file.isSaved()) {
                saveFile(file);
            // Don't wipe the current file when we are playing nothing back
            } else if (!file.equals(currentFile)) {
                deleteFile(file);
            }
        }
    }

    private void releaseFile(EchoFile file) {
        synchronized (playersByFile) {
            List<EchoPlayer> playerSet = playersByFile.get(file);
            // A file with players stays mapped, and its last onPlayerStopped handles it. A missing
            // entry means its players have ended while it was current, which kept it: handle it now.
            if (playerSet == null || playerSet.isEmpty()) {
                playersByFile.remove(file);
                handleFinishedFile(file);
            }
        }
    }

    private void deleteFile(EchoFile file) {
        Log.d(TAG, "Deleting file: " + file);
        // A failed delete is only logged; the file then stays until cleanupOldFiles removes it.
        if (!file.getFile().delete()) {
            Log.e(TAG, "File not deleted: " + file);
        }
    }

    private File createNextFile() throws IOException {
        // createTempFile gives a unique "echo-...pcm" name in the base directory, so takes never
        // overwrite each other and pcmFilter finds them.
        File file = File.createTempFile("echo-", ".pcm", baseDir);
        Log.i(TAG, "Created next file: " + file);
        return file;
    }

    /**
     * An entry with an empty list counts as idle.
     */
    private boolean hasActivePlayers() {
        synchronized (playersByFile) {
            for (List<EchoPlayer> playerSet : playersByFile.values()) {
                if (!playerSet.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    /*
     * Check if child has parent as it's parent.
     */
    private boolean isInDirectory(File parent, File child) {
        // Only the direct parent counts, and File.equals compares path strings, so a relative and
        // an absolute form of the same directory don't match.
        return child.getParentFile().equals(parent);
    }

    /*
     * Move the file into the save directory under a name built from its modification time.
     */
    private boolean saveFile(EchoFile file) {
        File oldFileLoc = file.getFile();
        File newFileLoc = new File(saveDir, file.formatFileName("echo-", ".pcm"));

        Log.d(TAG, "Saving file: " + file + " to new location: " + newFileLoc);

        // On success the EchoFile is updated in place, so it remains the same map key and current
        // object. On failure the file stays where it was but remains flagged saved.
        if (oldFileLoc.renameTo(newFileLoc)) {
            file.setFile(newFileLoc);
            Log.d(TAG, "File saved, now: " + file);
            return true;
        } else {
            Log.e(TAG, "Failed to rename file: " + oldFileLoc + " to " + newFileLoc);
            return false;
        }
    }

    /**
     * Check a directory exists, create it if required.
     *
     */
    private boolean ensureDirectory(File dir) {
        Log.d(TAG, "Setting up dir: " + dir.getAbsolutePath());
        boolean success = false;
        if (dir.exists() && dir.isDirectory()) {
            Log.d(TAG, "Dir already exists: " + dir.getAbsolutePath());
            success = true;
        } else if (!dir.exists()) {
            Log.d(TAG, "Dir doesn't exist - creating it: " + dir.getAbsolutePath());
            // mkdir creates only the last level, so the base directory must already exist.
            success = dir.mkdir();
            Log.d(TAG, "Dir created successfully: " + success);
        }

        return success;
    }

    @Override
    public synchronized boolean startRecording() {
        // Refused while the flag is still set, which includes the time the stop thread is
        // finishing.
        if (!recording) {
            try {
                recordingFile = createNextFile();
            } catch (IOException e) {
                Log.e(TAG, "Exception creating next file", e);
                MessageBus.getInstance().broadcast("Error recording! (Check your free space & try restarting Echo)");
                return false;
            }

            recording = true;
            recorder = new app.recorder.Recorder(recordingFile, sampleRate, AudioFormat.CHANNEL_IN_MONO, audioFormat);
            recorder.start();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized File getCurrentFile() {
        // The returned path changes once saveFile moves the file.
        return currentFile == null ? null : currentFile.getFile();
    }

    /** Start playing back the current file. */
    @Override
    public void startPlaying() {
        EchoFile playFile = currentFile;
        if (playFile != null) {
            Log.d(TAG, "startPlaying from curFile: " + playFile.getFile().getAbsolutePath());

            EffectStage toApply = null;

            // Instantiate the player's effect based on config.
            EchoConfig config = this.config;
            // The config is read once here, so each player keeps the effect it started with.
            if (config.isEnabled()) {
                toApply = new EchoEffect(this.sampleRate, config.getDelay(), config.getDecay());
            } else {
                toApply = new SingleSampleDelay();
            }

            // The player gets this recorder so it can report back through onPlayerStopped.
            EchoPlayer player = new EchoPlayer(this, playFile, sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioFormat, toApply);

            synchronized (playersByFile) {
                if (!playersByFile.containsKey(playFile)) {
                    // new set for this file
                    playersByFile.put(playFile, new ArrayList<EchoPlayer>());
                }

                List<EchoPlayer> fileSpecificPlayers = playersByFile.get(playFile);
                fileSpecificPlayers.add(player);
            }
            // Started once registered, so a player that ends at once still finds itself listed.
            player.start();
        }
    }

    @Override
    public synchronized void setConfig(EchoConfig config) {
        Log.d(TAG, "Setting echo config: " + config);
        // Affects only players started after this call.
        this.config = config;
    }

}
