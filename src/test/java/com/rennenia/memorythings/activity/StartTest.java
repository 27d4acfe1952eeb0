package com.rennenia.memorythings.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.rennenia.memorythings.R;

import org.junit.Test;

/**
 * The app starts at its launcher, and each mode's button opens its game.
 */
public class StartTest extends GameScreens {

	@Test
	public void eachModeOpensItsBoardFromTheLauncher() {
		for (int mode = 0; mode < 3; mode++) {
			GameActivity activity = play(mode);

			TableLayout grid = (TableLayout) activity.findViewById(R.id.game_board_grid);
			// Level 1 is 3 columns by 4 rows.
			assertEquals(4, grid.getChildCount());
			for (int row = 0; row < 4; row++) {
				assertEquals(3, ((TableRow) grid.getChildAt(row)).getChildCount());
			}
			// Only the two players' mode has no clock.
			assertEquals(mode == 1 ? View.INVISIBLE : View.VISIBLE,
					activity.findViewById(R.id.text3_1).getVisibility());
		}
	}
}
