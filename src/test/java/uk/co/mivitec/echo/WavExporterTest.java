/*
 * Tests WavExporter.saveWav, which turns a raw PCM file into a WAV file and reports progress
 * through a callback. pcm writes a take of numbered 16-bit samples into a temporary folder. The
 * first test parses the 44-byte header as little-endian and checks each field and the last sample.
 * The other two make the export fail, once by removing its folder and once by interrupting the
 * thread, and expect a false result and no output file.
 */
package uk.co.mivitec.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.effect.EchoConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WavExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * DataOutputStream writes each short as two big-endian bytes, so n samples give 2n bytes, with
     * sample i holding the value i.
     */
    private File pcm(int samples) throws Exception {
        File file = folder.newFile("take.pcm");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < samples; i++) {
                out.writeShort(i);
            }
        }
        return file;
    }

    @Test
    public void theHeaderDescribes44100HzMono16BitAndItsSizesMatchTheData() throws Exception {
        File wav = new File(folder.getRoot(), "take.wav");
        List<Integer> progress = new ArrayList<>();

        // progress::add records every reported value; the EchoConfig's first argument is false,
        // and the data is checked to come through with its values unchanged.
        assertTrue(new WavExporter().saveWav(progress::add, pcm(1000), wav, new EchoConfig(false, 0.4f, 0.5f)));

        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 1000 samples of 2 bytes give 2000 data bytes after a 44-byte header.
        assertEquals(44 + 2000, wav.length());
        byte[] id = new byte[4];
        String[] ids = {"RIFF", "WAVE", "fmt ", "data"};
        // These are the offsets of the four chunk tags in the 44-byte header.
        int[] at = {0, 8, 12, 36};
        for (int i = 0; i < ids.length; i++) {
            header.position(at[i]);
            header.get(id);
            assertEquals(ids[i], new String(id, "US-ASCII"));
        }
        // The RIFF size counts everything after its own 8 bytes: 2044 - 8 = 2036.
        assertEquals(2036, header.getInt(4));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        // The byte rate is the sample rate times the block align: 44100 * 2 = 88200.
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals(2000, header.getInt(40));
        // Reading 999 back in little-endian shows that the big-endian input was rewritten in WAV
        // byte order.
        assertEquals(999, header.getShort(44 + 2 * 999));
        // The last progress report must be 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void anExportWhoseFolderIsRemovedBeforeItsSizesAreWrittenFails() throws Exception {
        File dir = folder.newFolder("Echo");
        File wav = new File(dir, "take.wav");

        // Deleting the output and its folder from the progress callback makes the later writes
        // fail, and saveWav must then return false and leave no file.
        boolean saved = new WavExporter().saveWav(p -> {
            wav.delete();
            dir.delete();
        }, pcm(1000), wav, new EchoConfig(false, 0.4f, 0.5f));

        assertFalse(saved);
        assertFalse(wav.exists());
    }

    @Test
    public void aCancelledExportDeletesItsPartialFile() throws Exception {
        File wav = new File(folder.getRoot(), "take.wav");

        // The interrupt flag is set before the call, so the export meets a cancelled thread; here
        // the EchoConfig's first argument is true.
        Thread.currentThread().interrupt();
        boolean saved = new WavExporter().saveWav(p -> { }, pcm(1000), wav, new EchoConfig(true, 0.4f, 0.5f));

        // Thread.interrupted both reads and clears the flag, so the exporter must leave it set,
        // and the thread goes on uninterrupted afterwards.
        assertTrue(Thread.interrupted());
        assertFalse(saved);
        assertFalse(wav.exists());
    }
}
