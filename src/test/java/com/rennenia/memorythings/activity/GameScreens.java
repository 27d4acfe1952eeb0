package com.rennenia.memorythings.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.rennenia.memorythings.R;

import game.lib.memory.board.MemoryBoard;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a player does: from the launcher, through the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameScreens {

	static final int[] MODE_BUTTONS = { R.id.button_one_player, R.id.button_two_players,
			R.id.button_against_clock };

	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<GameActivity> game;

	/** The activity that the manifest makes the launcher. */
	ModeSelectionActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ModeSelectionActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ModeSelectionActivity.class, intent).setup().get();
	}

	GameActivity play(int mode) {
		ModeSelectionActivity launcher = launch();
		launcher.findViewById(MODE_BUTTONS[mode]).performClick();
		return next(launcher);
	}

	/** The game screen that from started, as Android would bring it up. */
	GameActivity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		return game.get();
	}

	static void assertBackAtModes(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(ModeSelectionActivity.class.getName(), intent.getComponent().getClassName());
	}

	/** The game comes back from what onPause saved, as after the process was killed. */
	GameActivity recreate() {
		game.pause();
		game = Robolectric.buildActivity(GameActivity.class).setup();
		return game.get();
	}

	/** Recreates the game with timeLeft ms on its clock, then resumes it. */
	GameActivity restartAt(int timeLeft) {
		game.pause();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("save_state_time", timeLeft).commit();
		game = Robolectric.buildActivity(GameActivity.class).setup();
		tap(game.get().findViewById(R.id.toastResume));
		return game.get();
	}

	static MemoryBoard.Card[] cards() {
		return MemoryBoard.getCurrent().getCards();
	}

	static int firstInPlay() {
		int i = 0;
		while (cards()[i].isMatched()) {
			i++;
		}
		return i;
	}

	static int partnerOf(int first) {
		for (int i = 0; i < cards().length; i++) {
			if (i != first && cards()[i].getCardId() == cards()[first].getCardId()) {
				return i;
			}
		}
		throw new AssertionError("card " + first + " has no partner");
	}

	/** Taps a pair; returns the second card. */
	static int matchPair() {
		int first = firstInPlay();
		int second = partnerOf(first);
		tap(cards()[first].imageView);
		tap(cards()[second].imageView);
		return second;
	}

	/** Taps two cards of different pairs; returns the second. */
	static int missPair() {
		int first = firstInPlay();
		int other = first + 1;
		while (cards()[other].isMatched() || other == partnerOf(first)) {
			other++;
		}
		tap(cards()[first].imageView);
		tap(cards()[other].imageView);
		return other;
	}

	static void clearBoard() {
		while (MemoryBoard.getCurrent().getCardsLeft() > 0) {
			matchPair();
		}
	}

	/** A tap, then whatever it posted at once, such as the ad stand-in's answers. */
	static void tap(View view) {
		view.performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the clock's timer thread tick, then runs what it posted. */
	static void tick() throws InterruptedException {
		Thread.sleep(250);
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static int resourceOf(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static GameActivity.GameTimer timer(GameActivity activity) throws Exception {
		Field field = GameActivity.class.getDeclaredField("gameTimer");
		field.setAccessible(true);
		return (GameActivity.GameTimer) field.get(activity);
	}

	/** Whole seconds of the "mm:ss" clock in text. */
	static int seconds(String text) {
		Matcher clock = Pattern.compile("(\\d\\d):(\\d\\d)").matcher(text);
		clock.find();
		return Integer.parseInt(clock.group(1)) * 60 + Integer.parseInt(clock.group(2));
	}
}
