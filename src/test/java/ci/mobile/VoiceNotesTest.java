/*
 * Tests recording voice notes on AddItem and playing them back on SelectedItem. For recording, a
 * fake microphone feeds a fixed byte array through ShadowAudioRecord, and record() waits until
 * every byte has been read before tapping stop. The tests then check the WAV file on disk and the
 * comma-separated slot string saved with the item. For playback, itemWithRecordings writes
 * placeholder files, stores an item and opens SelectedItem. Durations or errors are registered per
 * file path with ShadowMediaPlayer, and every player the screen creates is captured so its state
 * can be asserted.
 */
package ci.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Voice notes: recording on AddItem's Description page, playing them back on SelectedItem. */
public class VoiceNotesTest extends AppTestBase {

	/**
	 * Players in creation order, so the last element is the one made by the most recent tap. JUnit
	 * makes a new instance for each test, so the list starts empty every time.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void listenForPlayers() {
		// The listener is registered before each test, so players created by tapping play are
		// already captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** The microphone gives these samples once, then nothing; returns how many it has given. */
	static int[] microphone(byte[] samples) {
		// A one-element array, so the anonymous source can update the count and the caller can
		// read it. Access is synchronized on it because record() polls the count while the reads
		// may run on another thread.
		final int[] given = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				synchronized (given) {
					// Once every byte has been given, n is 0, so later reads return nothing. For
					// 6000 samples and reads of 4096: the first read gives 4096, the second 1904,
					// then 0.
					int n = Math.min(size, samples.length - given[0]);
					System.arraycopy(samples, given[0], data, offset, n);
					given[0] += n;
					return n;
				}
			}
		});
		return given;
	}

	static void record(AddItem add, int recordButton, int[] given, int total) throws InterruptedException {
		tap(add.findViewById(recordButton));
		assertEquals(View.VISIBLE, add.findViewById(R.id.stopRecordingLayout).getVisibility());
		// Waits at most 500 × 10 ms, about five seconds, for the microphone to be drained. If that
		// time runs out, stop is still tapped and the byte comparisons later fail.
		for (int i = 0; i < 500; i++) {
			synchronized (given) {
				if (given[0] == total) break;
			}
			Thread.sleep(10);
		}
		tap(add.findViewById(R.id.stop));
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void recordingWritesAWavFileThatIsSavedWithTheItem() throws Exception {
		byte[] samples = new byte[6000];
		// Multiplying by 7 and truncating to a byte gives a varying pattern, so a dropped or
		// reordered byte changes the data compared below.
		for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i * 7);
		int[] given = microphone(samples);
		AddItem add = Robolectric.buildActivity(AddItem.class).setup().get();
		// The swipe moves the pager to its Description page, where the recording buttons are; the
		// title check confirms the page.
		swipe(add.findViewById(R.id.content), -200);
		assertEquals("Description", text(add.findViewById(R.id.title)));

		record(add, R.id.rec1Record, given, samples.length);
		String name = text(add.findViewById(R.id.pathText));
		assertTrue(name, name.matches("audio-\\d+_rec01\\.mp3"));
		assertEquals(View.GONE, add.findViewById(R.id.stopRecordingLayout).getVisibility());
		assertEquals(name, text(add.findViewById(R.id.rec1Field)));
		assertEquals(View.GONE, add.findViewById(R.id.rec1Record).getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.rec1Delete).getVisibility());

		byte[] wav = Files.readAllBytes(new File(SDCardMgr.getDataDir_Audios(), name).toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		// The RIFF chunk size is the 36 header bytes after this field plus the data: 36 + 6000 =
		// 6036 here.
		assertEquals(36 + samples.length, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		assertEquals(16, header.getInt(16));
		assertEquals(1, header.getShort(20)); // PCM
		assertEquals(2, header.getShort(22)); // stereo
		assertEquals(8000, header.getInt(24));
		// Byte rate is sample rate × channels × bytes per sample: 8000 × 2 × 2 = 32000. Block
		// align 4 is 2 channels × 2 bytes, and 16 is bits per sample.
		assertEquals(8000 * 2 * 2, header.getInt(28));
		assertEquals(4, header.getShort(32));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(wav, 36, 4));
		// The data chunk length must equal the sample count, and the bytes after the 44-byte
		// header must be the samples unchanged.
		assertEquals(samples.length, header.getInt(40));
		assertArrayEquals(samples, Arrays.copyOfRange(wav, 44, wav.length));

		((TextView) add.findViewById(R.id.nameField)).setText("Headset");
		((TextView) add.findViewById(R.id.htsField)).setText("8518.30");
		tap(add.findViewById(R.id.done));
		Item saved = Globals.dbHelper.getItemsList().get(0);
		// Recordings are saved as three comma-separated slots, with an empty slot written as
		// "null".
		assertEquals(name + ",null,null", saved.recordings);

		// Reopening the item in edit mode must load slot 1 back and leave the empty slot 2 blank.
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddItem.class).putExtra("edit", true).putExtra("id", saved.id);
		AddItem editing = Robolectric.buildActivity(AddItem.class, edit).setup().get();
		assertEquals(name, text(editing.findViewById(R.id.rec1Field)));
		assertEquals("", text(editing.findViewById(R.id.rec2Field)));
	}

	@Test
	public void deleteRemovesTheRecordingAndClearsItsSlot() throws Exception {
		int[] given = microphone(new byte[400]);
		AddItem add = Robolectric.buildActivity(AddItem.class).setup().get();
		// Uses the second slot to check that delete acts on its own slot's file and buttons.
		record(add, R.id.rec2Record, given, 400);
		File file = new File(SDCardMgr.getDataDir_Audios(), text(add.findViewById(R.id.rec2Field)));
		assertTrue(file.exists());

		tap(add.findViewById(R.id.rec2Delete));
		assertFalse(file.exists());
		assertEquals("", text(add.findViewById(R.id.rec2Field)));
		assertEquals(View.VISIBLE, add.findViewById(R.id.rec2Record).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.rec2Delete).getVisibility());
	}

	/**
	 * Kept so a test can drive the SelectedItem lifecycle itself, as pause/stop/destroy does
	 * below.
	 */
	ActivityController<SelectedItem> screen;

	/** Opens an item with these recordings, "null" for an empty slot; each named file is written. */
	SelectedItem itemWithRecordings(String recordings) throws IOException {
		SDCardMgr.getSDCardStatusAndCreate();
		// Removing "null," drops the leading empty slots, so "null,first.wav,note.wav" becomes
		// "first.wav,note.wav" and two files are written. Their 100 zero bytes are never decoded,
		// because playback uses the registered MediaInfo.
		for (String fileName : recordings.replace("null,", "").split(",")) {
			Files.write(new File(SDCardMgr.getDataDir_Audios(), fileName).toPath(), new byte[100]);
		}
		Item item = MainTest.item("Headset", "8518.30");
		item.recordings = recordings;
		// The database helper is set before adding the item. Index 0 is then taken as the item
		// just added.
		Globals.dbHelper = ci.mobile.db.DBHelper.getInstance(RuntimeEnvironment.getApplication());
		Globals.dbHelper.addItem(item);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), SelectedItem.class).putExtra("id", Globals.dbHelper.getItemsList().get(0).id);
		screen = Robolectric.buildActivity(SelectedItem.class, open).setup();
		return screen.get();
	}

	static DataSource source(String fileName) {
		// The path must match the one SelectedItem gives the player; otherwise the MediaInfo or
		// exception registered under it would not apply.
		return DataSource.toDataSource(SDCardMgr.getDataDir_Audios() + "/" + fileName);
	}

	@Test
	public void playPlaysTheRecordingUntilItEndsOrIsStopped() throws Exception {
		SelectedItem selected = itemWithRecordings("null,null,note.wav");
		// A duration of 2000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(source("note.wav"), new MediaInfo(2000, 0));

		tap(selected.findViewById(R.id.rec3Play));
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(source("note.wav"), player.getDataSource());
		assertEquals(View.GONE, selected.findViewById(R.id.rec3Play).getVisibility());
		assertEquals(View.VISIBLE, selected.findViewById(R.id.rec3Stop).getVisibility());

		// Advancing the main looper 2100 ms moves past the 2000 ms duration, so the completion
		// callback runs and the buttons swap back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
		assertEquals(View.VISIBLE, selected.findViewById(R.id.rec3Play).getVisibility());
		assertEquals(View.GONE, selected.findViewById(R.id.rec3Stop).getVisibility());

		tap(selected.findViewById(R.id.rec3Play));
		player = players.get(players.size() - 1);
		// Stopping releases the player, which puts the shadow in END, not STOPPED.
		tap(selected.findViewById(R.id.rec3Stop));
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertEquals(View.VISIBLE, selected.findViewById(R.id.rec3Play).getVisibility());
	}

	@Test
	public void playingAnotherRecordingOrLeavingTheScreenStopsThePlayer() throws Exception {
		SelectedItem selected = itemWithRecordings("null,first.wav,note.wav");
		ShadowMediaPlayer.addMediaInfo(source("first.wav"), new MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(source("note.wav"), new MediaInfo(60000, 0));
		tap(selected.findViewById(R.id.rec2Play));
		ShadowMediaPlayer first = players.get(players.size() - 1);
		tap(selected.findViewById(R.id.rec3Play));
		ShadowMediaPlayer second = players.get(players.size() - 1);
		// Starting the third slot must release the second slot's player, so only one plays at a
		// time.
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());

		// Tearing down the screen must release the player that is still playing.
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, second.getState());
	}

	@Test
	public void aFileThatCannotBePlayedShowsTheError() throws Exception {
		SelectedItem selected = itemWithRecordings("null,null,broken.wav");
		// Makes the data-source call for this path throw, which the screen must report in an alert
		// and recover from.
		ShadowMediaPlayer.addException(source("broken.wav"), new IOException("not audio"));

		tap(selected.findViewById(R.id.rec3Play));
		assertEquals("Unable to Play Audio File", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, selected.findViewById(R.id.rec3Play).getVisibility());
		assertEquals(View.GONE, selected.findViewById(R.id.rec3Stop).getVisibility());
	}

	@Test
	public void aRingingCallPausesPlaybackUnlessTheRingerIsSilent() throws Exception {
		SelectedItem selected = itemWithRecordings("null,null,note.wav");
		ShadowMediaPlayer.addMediaInfo(source("note.wav"), new MediaInfo(60000, 0));
		tap(selected.findViewById(R.id.rec3Play));
		ShadowMediaPlayer player = players.get(players.size() - 1);
		AudioManager audio = (AudioManager) selected.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager phone = (TelephonyManager) selected.getSystemService(Context.TELEPHONY_SERVICE);

		// Ring volume 0 counts as silent, so the ringing call below must leave playback running.
		audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// The call goes back to idle first, so the next RINGING is a new state change rather than
		// a repeat.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		// Idling runs the posted call-state callbacks before the state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
	}
}
