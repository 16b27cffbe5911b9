package app.recording;

import app.effect.EchoConfig;
import app.effect.EchoPlayer;

import java.io.File;

/**
 * Interface for an app's recorder.
 *
 */
public interface Recorder {

    /**
     * Delete the old/extraneous files.
     */
    void cleanupOldFiles();

    /**
     * Check if we are currently active e.g. recording (not that there might still be playbacks
     * active).
     */
    boolean isRecording();

    /**
     * Stop recording.
     * @param playback whether to continue playback or not.
     */
    void stopRecording(boolean playback);

    /**
     * Release the current file. Once we do this we won't play it back again and will potential
     * delete it.
     */
    void releaseCurrentFile();

    /**
     * Set the current file.
     *
     * @param file the file to make current.
     */
    void setCurrentFile(File file);

    /**
     * Handle the update in player state.
     */
    void onPlayerStopped(EchoPlayer player);

    /**
     * Wait for everything to stop.
     */
    void waitForStop();

    /**
     * Check if the current running recording has been saved.
     *
     * @return whether saved.
     */
    boolean isCurrentFileSaved();

    /**
     * Mark the current file as saved.
     */
    boolean saveCurrentFile();

    /**
     * Stop both recording & playing.
     */
    void stopAll();

    /**
     * Start recording process.
     */
    boolean startRecording();

    /**
     * The file that playback would use. EchoRecorder returns null when no file is current. The
     * returned path can change once the file is saved, because saving moves it into the save
     * directory.
     */
    File getCurrentFile();

    /**
     * Start playing back the current file.
     */
    void startPlaying();

    /**
     * Set the current audio configuration.
     * @param config be set
     */
    void setConfig(EchoConfig config);
}
