/*
 * The start screen: each button starts a game in the mode of its index, on a board sized for the
 * screen, and hands over to the game screen with the music still playing. startGame makes the new
 * board current before GameActivity starts, so that screen finds it there.
 */
package com.rennenia.memorythings.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.rennenia.applib.activity.AdActivity;
import com.rennenia.memorythings.R;

import game.lib.memory.board.MemoryBoard;

/**
 * The start screen: one button a game mode.
 */
public class ModeSelectionActivity extends AdActivity {

	// Indexed by game mode.
	private static final int[] MODE_BUTTONS = { R.id.button_one_player, R.id.button_two_players,
			R.id.button_against_clock };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_selection);

		for (byte mode = 0; mode < MODE_BUTTONS.length; mode++) {
			// A final copy for each pass, so each listener keeps its own mode, from 0 for the
			// first button to 2 for the last.
			final byte gameMode = mode;
			findViewById(MODE_BUTTONS[mode]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startGame(gameMode);
				}
			});
		}
	}

	private void startGame(byte gameMode) {
		// Large and xlarge screens get the two extra levels.
		int size = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The masked size runs 1 to 4 from small to xlarge, so only 3 and 4 pass, and an undefined
		// size of 0 does not.
		MemoryBoard.start(gameMode, size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		startActivity(new Intent(getApplicationContext(), GameActivity.class));
		// Cleared before finish(), so the onPause that follows leaves the shared player running
		// into the game.
		leavingApp = false;
		finish();
	}
}
