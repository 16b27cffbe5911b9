/*
 * Pairs an audio file with a saved flag that only moves from false to true, and builds a
 * timestamped name from the file's last-modified time.
 */
package app.recording;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An audio file that can be saved.
 */
public class EchoFile {

    private File file;

    private boolean saved;

    public EchoFile(File file, boolean saved) {
        this.file = file;
        this.saved = saved;
    }

    public String formatFileName(String prefix, String suffix) {
        Date createdTime = new Date(this.file.lastModified());
        // A new formatter is built on each call and uses the default time zone, so two files
        // modified within the same second get the same name.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return prefix + sf.format(createdTime) + suffix;
    }

    public File getFile() {
        return file;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void markSaved() {
        this.saved = true;
    }

    @Override
    public String toString() {
        return "EchoFile{" +
                "file=" + file.getAbsolutePath() +
                ", saved=" + saved +
                '}';
    }

}
