/*
 * Checks what AdActivity gives each screen, played from the launcher: an interstitial on one Exit
 * tap in three, a 50 dp banner unless ad_free is set, and one looping music player shared across
 * game screens. The interstitial counter and the player are static in AdActivity, so what one test
 * leaves behind can carry into the next.
 */
package com.rennenia.memorythings.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.rennenia.applib.activity.AdActivity;
import com.rennenia.memorythings.R;

import game.lib.base.util.AppSettings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Ads and music, which AdActivity gives both screens.
 */
public class AdActivityTest extends GameScreens {

	/** Wins level 1 of mode 0 and taps Exit; true when an interstitial came first. */
	private boolean exitShowsInterstitial() {
		GameActivity activity = play(0);
		clearBoard();
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.button_result_exit).performClick();
		Dialog loader = ShadowDialog.getLatestDialog();
		// A new latest dialog after the tap is taken as the loader, the sign that an interstitial
		// was requested.
		boolean interstitial = loader != before;
		if (interstitial) {
			assertTrue(loader.isShowing());
			// The next screen waits for the ad's listener, so nothing has started yet.
			assertNull(shadowOf(activity).getNextStartedActivity());
			// The stand-in loads the ad, then it closes.
			idle();
			assertFalse(loader.isShowing());
		}
		assertBackAtModes(activity);
		return interstitial;
	}

	@Test
	public void everyThirdResultTapShowsAnInterstitialFirst() {
		int interstitials = 0;
		// The counter is not reset between tests, so which tap gets the ad is not fixed, but any
		// three counts in a row hold exactly one multiple of three.
		for (int tap = 0; tap < 3; tap++) {
			interstitials += exitShowsInterstitial() ? 1 : 0;
		}
		assertEquals(1, interstitials);
	}

	@Test
	public void adFreeShowsNoBannerAndNoInterstitial() {
		ViewGroup advert = (ViewGroup) play(0).findViewById(R.id.layout_advert);
		// 470 dp high by default: a 50 dp banner.
		assertEquals(Math.round(50 * app.getResources().getDisplayMetrics().density),
				advert.getLayoutParams().height);
		assertTrue(advert.getChildAt(0) instanceof AdView);

		// Written to the default preferences under the key that AppSettings.isAdFree reads.
		AppSettings.putFlag(app, "ad_free", true);
		advert = (ViewGroup) play(0).findViewById(R.id.layout_advert);
		assertEquals(0, advert.getLayoutParams().height);
		assertEquals(0, advert.getChildCount());
		for (int tap = 0; tap < 3; tap++) {
			assertFalse(exitShowsInterstitial());
		}
	}

	private static MediaPlayer music() throws Exception {
		// The field is private and static, so it is read by reflection with a null receiver.
		Field field = AdActivity.class.getDeclaredField("musicPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(null);
	}

	@Test
	public void musicGoesOnAcrossTheGameAndStopsAtTheModes() throws Exception {
		play(0);
		// No media in this host: no music, and nothing fails.
		assertNull(music());

		// A 60 s duration for every data source lets MediaPlayer.create return a player here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		GameActivity activity = play(0);
		MediaPlayer player = music();
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());

		clearBoard();
		ActivityController<GameActivity> left = game;
		tap(activity.findViewById(R.id.button_result_next));
		// The old screen pauses only after the next was asked for; that pause must not stop the
		// player.
		left.pause();
		activity = next(activity);
		assertSame(player, music());
		assertTrue(player.isPlaying());

		// onResume set leavingApp back to true, so this pause does pause the player, and resume
		// starts the same one again.
		game.pause();
		assertFalse(player.isPlaying());
		game.resume();
		assertTrue(player.isPlaying());

		activity.onBackPressed();
		tap(activity.findViewById(R.id.toastExit));
		Robolectric.buildActivity(ModeSelectionActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		// ModeSelectionActivity is not a MusicProvider, so its onResume calls stopMusic, which
		// releases the player and clears the field.
		assertNull(music());
	}
}
