/*
 * Calls must come in order: setOutputFile and prepare while INITIALIZING, start once READY, then
 * stop. Any call out of order moves state to ERROR, and a failed constructor leaves it there.
 * start hands reading to a background thread that appends each filled buffer to the file and
 * counts the bytes in payloadSize. stop ends that loop through the volatile state, joins the
 * thread, then fills in the two size fields.
 */
package ci.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records PCM from AudioRecord into a WAV file: a RIFF/WAVE header for the format the recorder was
 * built with, then the samples. The header's sizes are written once the recording stops.
 * Only uncompressed recording is done, whatever the first constructor argument says.
 */
public class WavAudioRecorder {

	public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	private AudioRecord audioRecorder;
	/**
	 * Volatile because the recording thread polls it to know when to leave its loop.
	 */
	private volatile State state;
	private String filePath;
	private RandomAccessFile randomAccessWriter;
	private Thread recordingThread;
	private byte[] buffer;
	private short nChannels, bSamples;
	private int sRate, payloadSize;

	public WavAudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		try {
			// Any encoding other than 16-bit PCM is taken as 8 bits, and any channel setting other
			// than the two mono constants as two channels.
			bSamples = (short) (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8);
			nChannels = (short) (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO || channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
			sRate = sampleRate;
			// The buffer is exactly the minimum size AudioRecord reports, so each read returns at
			// most that many bytes.
			int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			audioRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
			if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioRecord initialization failed");
			}
			buffer = new byte[bufferSize];
			state = State.INITIALIZING;
		} catch (Exception e) {
			Log.e("WavAudioRecorder", "Unable to initialize the recorder", e);
			state = State.ERROR;
		}
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(String path) {
		if (state == State.INITIALIZING) {
			filePath = path;
		}
	}

	/**
	 * Opens the output file and writes the header with zero sizes.
	 */
	public void prepare() {
		// A missing output path counts as an out-of-order call.
		if (state != State.INITIALIZING || filePath == null) {
			state = State.ERROR;
			return;
		}
		try {
			randomAccessWriter = new RandomAccessFile(filePath, "rw");
			randomAccessWriter.setLength(0);
			randomAccessWriter.writeBytes("RIFF");
			// RIFF size, left zero until stop writes it at offset 4.
			randomAccessWriter.writeInt(0);
			randomAccessWriter.writeBytes("WAVE");
			randomAccessWriter.writeBytes("fmt ");
			// RandomAccessFile writes big-endian, so every number is byte-reversed into the
			// little-endian order WAV uses; 16 is the fmt chunk length and format 1 is PCM.
			randomAccessWriter.writeInt(Integer.reverseBytes(16));
			randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
			randomAccessWriter.writeShort(Short.reverseBytes(nChannels));
			randomAccessWriter.writeInt(Integer.reverseBytes(sRate));
			// Byte rate, then block align: at 44100 Hz, mono, 16 bits this is 44100*1*16/8 = 88200
			// bytes a second and 2 bytes a frame.
			randomAccessWriter.writeInt(Integer.reverseBytes(sRate * nChannels * bSamples / 8));
			randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels * bSamples / 8)));
			randomAccessWriter.writeShort(Short.reverseBytes(bSamples));
			randomAccessWriter.writeBytes("data");
			// Data size, written by stop at offset 40; the header is 44 bytes long, so samples
			// start right after it.
			randomAccessWriter.writeInt(0);
			payloadSize = 0;
			state = State.READY;
		} catch (IOException e) {
			Log.e("WavAudioRecorder", "Unable to open " + filePath, e);
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY) {
			state = State.ERROR;
			return;
		}
		audioRecorder.startRecording();
		state = State.RECORDING;
		recordingThread = new Thread(new Runnable() {
			public void run() {
				while (state == State.RECORDING) {
					int read = audioRecorder.read(buffer, 0, buffer.length);
					if (read > 0) {
						try {
							randomAccessWriter.write(buffer, 0, read);
							payloadSize += read;
						} catch (IOException e) {
							Log.e("WavAudioRecorder", "Unable to write " + filePath, e);
						}
					}
				}
			}
		});
		recordingThread.start();
	}

	/**
	 * Ends the recording and writes the RIFF and data sizes into the header.
	 */
	public void stop() {
		if (state != State.RECORDING) {
			state = State.ERROR;
			return;
		}
		// Setting STOPPED first ends the thread's loop. Joining before touching the file means no
		// write follows close, and payloadSize is final when it is read.
		state = State.STOPPED;
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecorder.stop();
		try {
			randomAccessWriter.seek(4);
			// The RIFF size counts everything after its own field: the 36 remaining header bytes
			// plus the samples, so 88200 bytes of samples give 88236.
			randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
			randomAccessWriter.seek(40);
			randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
			randomAccessWriter.close();
		} catch (IOException e) {
			Log.e("WavAudioRecorder", "Unable to finish " + filePath, e);
			state = State.ERROR;
		}
	}

	public void release() {
		if (state == State.RECORDING) {
			stop();
		}
		if (audioRecorder != null) {
			audioRecorder.release();
		}
	}
}
