/*
 * Plays each part of the game screen from the launcher through the GameScreens helpers: matches
 * and misses, the score and overtime of mode 0, turns in mode 1, combo bonuses and carried time in
 * mode 2, the result buttons, pausing, recreation, the cheat flag and the clock text. Delayed
 * work, such as turning back a missed pair, runs only when a test moves the main looper on with
 * wait, tap or tick. The board is read again through MemoryBoard.getCurrent after each screen
 * change, since each start or restore makes a new one current.
 */
package com.rennenia.memorythings.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.memorythings.R;

import game.lib.base.util.AppSettings;
import game.lib.memory.board.MemoryBoard;
import game.lib.memory.score.ScoreStore;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Each job of the game screen, played from the launcher.
 */
public class GameJobsTest extends GameScreens {

	/**
	 * ARGB colours: the player on turn is expected to have a red label, the other a white one.
	 */
	private static final int RED = 0xffff0000;
	private static final int WHITE = 0xffffffff;

	private static void wait(int millis) {
		// Moves the paused main-looper clock on by millis and runs what falls due, such as the
		// 1000 ms turn-back of a missed pair.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private int resultBackground(GameActivity activity) {
		return resourceOf(activity.findViewById(R.id.layout_result_back).getBackground());
	}

	@Test
	public void onePlayerMatchesMissesAndClearsTheBoard() {
		// Reset first, so the later check sees this game's points and not a higher score kept from
		// before.
		ScoreStore.getInstance(app).setBestScore(1, 0);
		GameActivity activity = play(0);

		int second = matchPair();
		int first = partnerOf(second);
		assertNotNull(cards()[second].imageView.getDrawable());
		// The face is still drawn right after the match; the pair is expected hidden only once
		// this wait has run.
		wait(300);
		assertEquals(View.INVISIBLE, cards()[first].imageView.getVisibility());
		assertEquals(View.INVISIBLE, cards()[second].imageView.getVisibility());
		assertEquals("10 ", text(activity, R.id.text2_1));
		assertEquals("10 ", text(activity, R.id.text2_2));

		int missed = missPair();
		assertNotNull(cards()[missed].imageView.getDrawable());
		// TURN_BACK_DELAY is 1000 ms, so the posted Runnable turns the missed pair face down
		// within this wait.
		wait(1000);
		assertNull(cards()[missed].imageView.getDrawable());

		clearBoard();
		assertTrue(shown(activity, R.id.game_result_toast));
		assertEquals(R.drawable.level_complete, resultBackground(activity));
		// 10 before the miss, 10 after it, then 20 for each of the four combos; whole seconds
		// left on top.
		int points = 100 + seconds(text(activity, R.id.result_text3));
		assertEquals("Points: " + points + " ", text(activity, R.id.result_text1));
		// Mode 0 keeps its best score in the slot of the level number, here 1.
		assertEquals(points, ScoreStore.getInstance(app).getBestScore(1));
	}

	@Test
	public void onePlayerLosesAPointEveryTenSecondsOfOvertime() throws Exception {
		play(0);
		// One tick sleeps at least 250 ms, which takes -9.8 s past -10 s and costs the first
		// overtime point.
		GameActivity activity = restartAt(-9800);
		tick();
		assertTrue(text(activity, R.id.text3_1).startsWith("-00:1"));
		assertEquals("-1 ", text(activity, R.id.text2_1));
		// The same ten seconds cost no second point.
		tick();
		assertEquals("-1 ", text(activity, R.id.text2_1));
	}

	@Test
	public void twoPlayersTakeTurnsAndTheResultNamesTheWinner() {
		GameActivity activity = play(1);
		TextView label1 = activity.findViewById(R.id.text1_1);
		TextView label2 = activity.findViewById(R.id.text1_2);
		// Player one is on turn at the start.
		assertEquals(RED, label1.getCurrentTextColor());

		// In mode 1 a miss flips playerTwoOnTurn, so the red label moves to player two.
		missPair();
		assertEquals(WHITE, label1.getCurrentTextColor());
		assertEquals(RED, label2.getCurrentTextColor());
		// Waits out the turn-back, since selectCard ignores every tap while undo is set.
		wait(1000);
		matchPair();
		// A match keeps the turn, so player two stays red and takes the 10 points.
		assertEquals(RED, label2.getCurrentTextColor());
		assertEquals("10 ", text(activity, R.id.text2_2));

		clearBoard();
		assertEquals("Player 1: 0 ", text(activity, R.id.result_text1));
		// Player two made every match: 10 at stage 1, then stages 2 to 6 for five pairs at 20
		// each, 10 + 100 = 110.
		assertEquals("Player 2: 110 ", text(activity, R.id.result_text2));
		assertEquals("Player 2: wins  ", text(activity, R.id.result_text4));
	}

	@Test
	public void againstTheClockCombosAddTimeAndTheScoreCarriesOn() throws Exception {
		ScoreStore.getInstance(app).setBestScore(0, 0);
		GameActivity activity = play(2);

		matchPair();
		ImageView combo = (ImageView) activity.findViewById(R.id.combo_image);
		int first = firstInPlay();
		tap(cards()[first].imageView);
		// Not idled: the blink runs through as soon as the main looper does.
		cards()[partnerOf(first)].imageView.performClick();
		// The second pair in a row is stage 2, the first combo, so combo_2 is shown with its
		// animation running.
		assertNotNull(combo.getAnimation());
		assertEquals(R.drawable.combo_2, resourceOf(combo.getDrawable()));
		// Level 1 gives 36 s; only the combo's 5 s bonus puts the clock above that.
		assertTrue(seconds(text(activity, R.id.text3_1)) > 36);

		clearBoard();
		// 110 is the pair points alone: 10 for the first pair and 20 for each of the five combos.
		assertEquals("Total: 110 ", text(activity, R.id.result_text3));
		assertEquals(110, ScoreStore.getInstance(app).getBestScore(0));
		// The clock's time left at the result, which level 2 is expected to add to its own.
		int timeLeft = timer(activity).getTimeLeft();

		tap(activity.findViewById(R.id.button_result_next));
		activity = next(activity);
		assertEquals(2, MemoryBoard.getCurrent().getLevel());
		assertEquals("110 ", text(activity, R.id.text2_2));
		// 16 cards give 48 s, and the time left comes on top.
		assertEquals(48000 + timeLeft, timer(activity).getTimeLeft(), 1000);
	}

	@Test
	public void againstTheClockRunningOutLosesTheLevel() throws Exception {
		play(2);
		// 200 ms is less than the 250 ms that tick sleeps, so the first tick runs the clock out.
		GameActivity activity = restartAt(200);
		tick();
		assertTrue(shown(activity, R.id.game_result_toast));
		assertEquals(R.drawable.level_failed, resultBackground(activity));
		// A lost level shows neither the next-level nor the replay button.
		assertFalse(shown(activity, R.id.button_result_next));
		assertFalse(shown(activity, R.id.button_result_reverse));
	}

	@Test
	public void resultButtonsReplayGoOnOrLeave() {
		GameActivity activity = play(0);
		clearBoard();
		// Replay is expected to deal level 1 again, 3 by 4 for 12 cards, with the score back at 0.
		tap(activity.findViewById(R.id.button_result_reverse));
		activity = next(activity);
		assertEquals(1, MemoryBoard.getCurrent().getLevel());
		assertEquals(12, MemoryBoard.getCurrent().getCardsLeft());
		assertEquals("0 ", text(activity, R.id.text2_1));

		// Up to the last level of a small screen.
		for (int level = 2; level <= 8; level++) {
			clearBoard();
			tap(activity.findViewById(R.id.button_result_next));
			activity = next(activity);
			assertEquals(level, MemoryBoard.getCurrent().getLevel());
		}
		clearBoard();
		assertFalse(shown(activity, R.id.button_result_next));
		tap(activity.findViewById(R.id.button_result_exit));
		assertBackAtModes(activity);

		// A won level in mode 2 asks before leaving, on Back as on Exit.
		activity = play(2);
		clearBoard();
		activity.onBackPressed();
		assertTrue(shown(activity, R.id.game_ask_toast));
		// No leaves the result up, so its Exit button can be tried next.
		tap(activity.findViewById(R.id.toastNo));
		tap(activity.findViewById(R.id.button_result_exit));
		assertTrue(shown(activity, R.id.game_ask_toast));
		tap(activity.findViewById(R.id.toastYes));
		assertBackAtModes(activity);
	}

	@Test
	public void pauseStopsTheClockAndExitKeepsTheBestScore() throws Exception {
		ScoreStore.getInstance(app).setBestScore(1, 0);
		GameActivity activity = play(0);
		matchPair();

		activity.onBackPressed();
		assertTrue(shown(activity, R.id.game_board_pause_toast));
		int timeLeft = timer(activity).getTimeLeft();
		// Real time passes while paused; the clock must not count it, checked to within 200 ms
		// below.
		Thread.sleep(300);
		// While paused a tap turns no card, so the face stays undrawn.
		tap(cards()[firstInPlay()].imageView);
		assertNull(cards()[firstInPlay()].imageView.getDrawable());
		tap(activity.findViewById(R.id.toastResume));
		assertFalse(shown(activity, R.id.game_board_pause_toast));
		assertEquals(timeLeft, timer(activity).getTimeLeft(), 200);

		// Losing window focus is expected to pause the game as Back does.
		activity.onWindowFocusChanged(false);
		assertTrue(shown(activity, R.id.game_board_pause_toast));
		tap(activity.findViewById(R.id.toastExit));
		// Exit from the pause saves the 10 points of the one match in slot 1.
		assertEquals(10, ScoreStore.getInstance(app).getBestScore(1));
		assertBackAtModes(activity);

		activity = play(2);
		activity.onBackPressed();
		tap(activity.findViewById(R.id.toastExit));
		assertTrue(shown(activity, R.id.game_ask_toast));
		// In mode 2, leaving mid-level asks first, as it does after a won level.
		tap(activity.findViewById(R.id.toastYes));
		assertBackAtModes(activity);
	}

	@Test
	public void aRecreatedGameComesBackPausedWhereItWas() {
		play(2);
		int second = matchPair();
		int first = partnerOf(second);

		// recreate pauses the old screen, which saves the game, then builds a new one with no
		// intent, so the game can come only from what was saved.
		GameActivity activity = recreate();
		assertEquals(2, MemoryBoard.getCurrent().getMode());
		assertEquals(1, MemoryBoard.getCurrent().getLevel());
		assertEquals("10 ", text(activity, R.id.text2_1));
		assertEquals("10 ", text(activity, R.id.text2_2));
		// Matched cards come back hidden, from the saved cards the restored board gets through
		// setCards.
		assertEquals(View.INVISIBLE, cards()[first].imageView.getVisibility());
		assertEquals(View.INVISIBLE, cards()[second].imageView.getVisibility());
		assertTrue(shown(activity, R.id.game_board_pause_toast));

		tap(activity.findViewById(R.id.toastResume));
		clearBoard();
		activity = recreate();
		assertTrue(shown(activity, R.id.game_result_toast));
		assertEquals(R.drawable.level_complete, resultBackground(activity));

		// A saved flag whose fields were lost cannot be restored: back to the modes, once.
		game.pause();
		// Every saved field goes, but the flag that says a game was saved stays.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
				.putBoolean("saved_state", true).commit();
		game = Robolectric.buildActivity(GameActivity.class).create();
		// With nothing to restore, the screen finishes during create and starts the mode screen,
		// and the flag is cleared, so this happens once.
		assertTrue(game.get().isFinishing());
		assertBackAtModes(game.get());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean("saved_state", true));
		game.destroy();
	}

	@Test
	public void theCheatFlagShowsEveryFace() {
		play(0);
		game.pause();
		// Set while paused, so the resumed screen reads it.
		AppSettings.putFlag(app, "cheatModeTriggerr", true);
		game.resume();
		for (MemoryBoard.Card card : cards()) {
			assertNotNull(card.imageView.getDrawable());
		}
	}

	@Test
	public void theClockReadsAsItsExamples() throws Exception {
		// get() without create, so the timer is only used to format text, never started.
		GameActivity.GameTimer timer = Robolectric.buildActivity(GameActivity.class).get().new GameTimer();
		Field finished = GameActivity.GameTimer.class.getDeclaredField("finished");
		Field remaining = GameActivity.GameTimer.class.getDeclaredField("pausedRemaining");
		finished.setAccessible(true);
		remaining.setAccessible(true);
		// Both private fields are set by reflection, so the text depends only on the millis given
		// below.
		finished.set(timer, true);
		// Examples: 125000 ms is 2 min 5 s, 02:05; -75000 is -01:15; -60000 is exactly one minute,
		// -01:00, with no seconds left over.
		long[] millis = { 125000, -5000, -75000, -60000 };
		String[] texts = { "02:05", "-00:05", "-01:15", "-01:00" };
		for (int i = 0; i < millis.length; i++) {
			remaining.set(timer, millis[i]);
			assertEquals(texts[i], timer.getTimeText());
		}
	}
}
