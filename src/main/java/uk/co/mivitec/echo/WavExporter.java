/*
 * Exports a raw 16-bit mono recording as a 44100 Hz PCM WAV file, passing every sample through
 * either an echo stage or a single-sample delay, chosen from the config. saveWav first writes a
 * 44-byte header with zeroed size fields, then appends the processed samples, then drains the tail
 * the stage still holds once input ends. Only then are the RIFF and data sizes patched into the
 * header, since the sample count is unknown until the end. Interrupting the thread sets the
 * cancelled flag, which stops both loops and deletes the partial file.
 */
package uk.co.mivitec.echo;

import android.util.Log;

import app.effect.EchoConfig;
import app.effect.EchoEffect;
import app.effect.EffectStage;
import app.effect.SingleSampleDelay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavExporter {

	private static final String TAG = "uk.co.mivitec.echo.a";

	/**
	 * Only ever set to true here, and only when the exporting thread is found interrupted.
	 */
	private boolean cancelled = false;
	
	/**
	 * Overwrites the two placeholder size fields at byte offsets 4 and 40 that writeWavHeader left
	 * as zero.
	 */
	private void writeDataSizes(File audio, int sampleBytes)
			throws IOException {
		RandomAccessFile file = new RandomAccessFile(audio, "rws");
		try {
			// Only need to update chunk sizes
			file.seek(4);
			// RIFF chunk size excludes the first 8 header bytes, e.g. 2000 data bytes gives 2000 +
			// 36 = 2036; reverseBytes makes the big-endian writeInt emit little-endian.
			file.writeInt(Integer.reverseBytes(sampleBytes + 44 - 8));

			file.seek(40);
			file.writeInt(Integer.reverseBytes(sampleBytes));
		} finally {
			file.close();
		}
	}
	
	private void writeWavHeader(File audio, int sampleRate, short channels,
			short bitsPerSample) throws IOException {
		// Mode "rws" makes every write, including file metadata, go synchronously to storage.
		RandomAccessFile file = new RandomAccessFile(audio, "rws");
		try {
			// Wipe the file
			file.setLength(0);

			file.writeBytes("RIFF");
			// Placeholder, filled in by writeDataSizes once the sample count is known.
			file.writeInt(0); // Chunk Size
			file.writeBytes("WAVE"); // Format
		 
			// - First Chunk
			file.writeBytes("fmt "); // First Chunk Id
			file.writeInt(Integer.reverseBytes(16)); // First Chunk size (16 for PCM)
			file.writeShort(Short.reverseBytes((short) 1)); // Audio Format (1 = PCM)
			file.writeShort(Short.reverseBytes(channels)); // Number of channels
			file.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
			// For 44100 Hz, 16 bits, 1 channel: 44100 * 16 * 1 / 8 = 88200 bytes per second; block
			// align below is 2.
			file.writeInt(Integer.reverseBytes(sampleRate * bitsPerSample * channels / 8)); // Byte rate
			file.writeShort(Short.reverseBytes((short) (channels * bitsPerSample / 8))); // Block Align
			file.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample

			// - Second Chunk
			file.writeBytes("data"); // Second Chunk ID
			file.writeInt(0); // Data size
		} finally {
			file.close();
		}
	}

	public boolean saveWav(RecordingsActivity.ProgressListener listener, File tempAudio,
			File saveLocation, EchoConfig config) {

		EffectStage effects;
		// Sample rate is always 44100, audio is mono and always 16 bit.
		if (config.isEnabled()) {
			effects = new EchoEffect(44100, config.getDelay(),
					config.getDecay());
		} else {
			effects = new SingleSampleDelay();
		}

		try {
			// The header must exist before the data stream opens in append mode, so samples land
			// after byte 44.
			writeWavHeader(saveLocation, 44100, (short) 1, (short) 16);
		} catch (IOException e) {
			Log.e(TAG, "Exception writing wav header", e);
			return false;
		}

		DataInputStream in = null;
		long writtenBytes = 0;
		long estimatedFileSize = effects.addTailBytes(tempAudio.length());
		// One progress step per 1/200 of the estimate; below 200 the step is 0, so every sample
		// triggers onProgress.
		long update = estimatedFileSize / 200;
		int updateCount = 0;
		long nextUpdate = update;
		Log.i(TAG, "Original file size: " + tempAudio.length()
				+ " estimated saved file size: " + estimatedFileSize);
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(saveLocation, true)));
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(
					tempAudio)));
			while (in.available() > 0 && !cancelled) {
				// Thread.interrupted clears the flag, so it is set again to keep the interrupt
				// visible to callers.
				if (Thread.interrupted()) {
					Thread.currentThread().interrupt();
					cancelled = true;
					break;
				}
				// readShort reads big-endian, so the temp file is expected in that byte order.
				effects.write(in.readShort());
				while (effects.hasSamples(true)) {
					// WAV samples are little-endian; writtenBytes counts samples, not bytes.
					out.writeShort(Short.reverseBytes(effects.read()));
					writtenBytes++;
					if (writtenBytes >= nextUpdate) {
						nextUpdate += update;
						listener.onProgress(++updateCount);
					}
				}
			}
			in.close();

			// There's a tail of samples after the input data due to the
			// echo delay so keep processing after the input file has
			// ended, until we stop producing samples.
			while (effects.hasSamples(false) && !cancelled) {
				if (Thread.interrupted()) {
					Thread.currentThread().interrupt();
					cancelled = true;
					break;
				}
				out.writeShort(Short.reverseBytes(effects.read()));
				writtenBytes++;
				if (writtenBytes >= nextUpdate) {
					nextUpdate += update;
					listener.onProgress(++updateCount);
				}
			}
			out.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception - file to save not found: ", e);
			return false;
		} catch (IOException e) {
			Log.e(TAG, "Exception copying file: ", e);
			return false;
		} finally {
			// Reached on exception paths too, so streams still get closed; closing twice is
			// harmless.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		// If we were cancelled go no further
		if (cancelled) {
			Log.i(TAG, "Attempting to delete partial copy: " + saveLocation.getAbsolutePath());
			boolean deleted = saveLocation.delete();
			Log.i(TAG, "Deleting partial save file - delete successful: "
					+ deleted);
			return false;
		}

		// Update the sizes in the wav header
		try {
			// Each 16-bit mono sample is 2 bytes, e.g. 1000 samples gives 2000 data bytes.
			writeDataSizes(saveLocation, (int) writtenBytes * 2);
		} catch (IOException e) {
			Log.e(TAG, "Exception updating wav file header "
					+ "- will attempt to delete the file", e);
			// A header with zero sizes would misdescribe the data, so the file is removed.
			boolean deleted = saveLocation.delete();
			Log.i(TAG, "Deleting partial save file - delete successful: "
					+ deleted);
			return false;
		}
		Log.i(TAG, "File save successful - actual file size: "
				+ writtenBytes * 2 + " with header: " + saveLocation.length());
		return true;
	}
}
