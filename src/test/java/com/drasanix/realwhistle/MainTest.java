/*
 * Drives the Main activity under Robolectric with a fake microphone and media decoder. It checks
 * that a loud steady input starts a whistle sound and quiet ends it, that the bars, keys, buttons
 * and menu act as expected, and that leaving the screen stops listening. The static level is read
 * by the microphone source on the recording thread, so tests set it through blow, which sleeps and
 * then idles the main looper so posted updates land before the asserts. Each test ends by clearing
 * started and waiting, so the listening loop ends before the next test.
 */
package com.drasanix.realwhistle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTypeface;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The page that every rate path must open, compared with the data of the started intent.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=com.drasanix.realwhistle";
	/**
	 * The asset path, which the typeface shadow reports as the family name of every styled label.
	 */
	static final String FONT = "fonts/berlin-sans-fb-demi-bold.ttf";
	/** Every sample of the next microphone blocks; a constant block puts all its energy in bin 0. */
	static volatile short level;
	/**
	 * Set by the create listener so that the media info provider, which receives only the source,
	 * can reach the player being prepared.
	 */
	static ShadowMediaPlayer created;
	ActivityController<Main> app;
	Main main;

	@Before
	public void start() {
		// Reset because the field is static: a loud level left over from an earlier test would
		// make the new screen play at once.
		level = 0;
		// The microphone: one block each 16 ms, as a device gives it.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				// Paces reads like a device; an interrupt is swallowed, so the read still returns
				// a full block.
				try { Thread.sleep(16); } catch (InterruptedException e) { }
				for (int i = 0; i < size; i++) buf[offset + i] = level;
				return size;
			}
		});
		// The device's decoder: each sound can be played, and once a player has its sound, a call
		// in the wrong state throws.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			created.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
			// A duration of 1000 ms and a preparation delay of 0, so preparing finishes at once.
			return new MediaInfo(1000, 0);
		});
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.drasanix.realwhistle");
		// Confirms that the manifest's launcher entry is Main before the screen is built from that
		// intent.
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		// setup runs create, start and resume, so listening has already begun when each test body
		// runs.
		app = Robolectric.buildActivity(Main.class, launch).setup();
		main = app.get();
	}

	@After
	public void stopListening() throws InterruptedException {
		main.started = false;
		// 50 ms covers more than one 16 ms read, so the loop sees started is false and exits.
		Thread.sleep(50);
	}

	/** Feeds blocks of the given level long enough for several readings. */
	void blow(int sample) throws InterruptedException {
		level = (short) sample;
		// Each round waits for about three blocks and then runs the work they posted, so readings
		// and sound changes are visible to the asserts.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(60);
			idle();
		}
	}

	static String font(TextView view) {
		// For a typeface made from an asset, the shadow's family name is the asset path.
		return ((ShadowTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsListeningWithItsScreen() {
		assertEquals("Stop", main.startStopButton.getText().toString());
		assertTrue(main.started);
		assertEquals("Pitch", main.pitch_cim.getText().toString());
		assertEquals("Volume", main.vol_cim.getText().toString());
		assertEquals(FONT, font(main.pitch_cim));
		assertEquals(FONT, font(main.vol_cim));
		assertEquals(3, main.pitch.getProgress());
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The stream starts at half its maximum, rounded down by integer division, and the bar
		// mirrors it.
		assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(max / 2, main.vol.getProgress());
	}

	@Test
	public void blowingPlaysTheWhistleAndQuietReleasesIt() throws InterruptedException {
		blow(0);
		// Silence creates no player at all.
		assertNull(main.alap);
		assertEquals("0.0", main.tv.getText().toString());
		// 5760/32768 in every sample: bin 0 is 22.5, and the average times 1000 is 1500 exactly.
		blow(5760);
		assertEquals("1500.0", main.tv.getText().toString());
		assertEquals(State.STARTED, shadowOf(main.alap).getState());
		assertEquals(R.raw.alap_f, shadowOf(main.alap).getSourceResId());
		// One step quieter reads just under 1500, so the threshold lies between the two levels,
		// and the player is dropped to null.
		blow(5759);
		assertNull(main.alap);
	}

	@Test
	public void pitchChoosesTheNextBlowsSound() throws InterruptedException {
		blow(0);
		// The bar is moved while silent, so the next blow creates a new player with the chosen
		// sound: progress 6 picks alap_h and 0 picks alap_c.
		main.pitch.setProgress(6);
		blow(10000);
		assertEquals(R.raw.alap_h, shadowOf(main.alap).getSourceResId());
		blow(0);
		main.pitch.setProgress(0);
		blow(10000);
		assertEquals(R.raw.alap_c, shadowOf(main.alap).getSourceResId());
	}

	@Test
	public void volumeBarAndKeysSetTheMusicVolume() {
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		main.vol.setProgress(1);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The key is consumed, and a second press from 0 stays at 0; both the bar and the stream
		// are clamped.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		assertEquals(0, main.vol.getProgress());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		main.vol.setProgress(max - 1);
		// The same holds at the top: two presses up from max - 1 stop at max.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals(max, main.vol.getProgress());
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void startStopButtonStopsAndStartsAnew() throws InterruptedException {
		blow(10000);
		main.startStopButton.performClick();
		assertFalse(main.started);
		assertEquals("Start", main.startStopButton.getText().toString());
		assertNull(main.alap);
		Thread.sleep(50); // the old loop ends within a block; the tasks run one after another
		main.startStopButton.performClick();
		assertEquals("Stop", main.startStopButton.getText().toString());
		// A fresh start blanks the display until the first new reading arrives.
		assertEquals(" ", main.tv.getText().toString());
		blow(0);
		assertEquals("0.0", main.tv.getText().toString());
		main.startStopButton.performClick();
		Thread.sleep(50);
		// Passing through the lifecycle while stopped must not start listening again.
		app.pause().stop().restart().start().resume();
		assertFalse(main.started);
	}

	@Test
	public void menuOpensHelpRateAndListensAgainOnBack() throws InterruptedException {
		// Stopping first shows that the menu's back button is what restarts listening.
		main.startStopButton.performClick();
		Thread.sleep(50);
		main.whistle.performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.d_rate).performClick();
		// getNextStartedActivity consumes the intent, so the help check below sees only its own.
		assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
		menu.findViewById(R.id.d_back).performClick();
		assertTrue(main.started);
		assertEquals("Stop", main.startStopButton.getText().toString());
		assertFalse(menu.isShowing());

		main.whistle.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.d_help).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Help.class.getName(), help.getComponent().getClassName());
	}

	@Test
	public void helpShowsItsTextAndBackStartsMain() {
		// The help screen is built alone; its back key finishes it and starts Main explicitly.
		Help screen = Robolectric.buildActivity(Help.class).setup().get();
		assertEquals("-HELP-", screen.cim.getText().toString());
		assertTrue(screen.text.getText().toString().startsWith("Welcome to Real Whistle!"));
		assertEquals(FONT, font(screen.cim));
		assertEquals(FONT, font(screen.text));
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(screen.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rateButtonStopsAndAsks() throws InterruptedException {
		blow(10000);
		// Rating stops listening and sets the player to null before the dialog is shown.
		main.mrate.performClick();
		assertFalse(main.started);
		assertNull(main.alap);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate app", shadowOf(rate).getTitle().toString());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
		// Lets the stopped loop end before the negative button starts listening again.
		Thread.sleep(50);
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Stop", main.startStopButton.getText().toString());
		blow(0);
		assertEquals("0.0", main.tv.getText().toString());
	}

	@Test
	public void backAndHomeKeysStopAndFinish() throws InterruptedException {
		blow(10000);
		app.pause().stop(); // leaving through Home or recents
		assertFalse(main.started);
		assertNull(main.alap);
		Thread.sleep(50);
		// Coming back resumes listening, so a loud input plays again.
		app.restart().start().resume();
		assertEquals("Stop", main.startStopButton.getText().toString());
		blow(10000);
		assertEquals(State.STARTED, shadowOf(main.alap).getState());
		// Back is consumed, stops everything and finishes the screen.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertFalse(main.started);
		assertNull(main.alap);
		assertTrue(main.isFinishing());

		Main other = Robolectric.buildActivity(Main.class).setup().get();
		// A second, fresh screen shows that the Home key also stops listening and finishes.
		assertTrue(other.onKeyDown(KeyEvent.KEYCODE_HOME, null));
		assertFalse(other.started);
		assertTrue(other.isFinishing());
	}

	@Test
	public void isOnlineFollowsTheActiveNetwork() {
		assertTrue(main.isOnline());
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isOnline must report false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(main.isOnline());
	}
}
