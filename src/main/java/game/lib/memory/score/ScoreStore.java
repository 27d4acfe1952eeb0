package game.lib.memory.score;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Best scores, one slot each. Slot 0 belongs to mode 2; mode 0 uses the level number.
 */
public class ScoreStore {

	private static ScoreStore instance;

	private final SharedPreferences prefs;

	private ScoreStore(Context context) {
		prefs = context.getSharedPreferences("scores", Context.MODE_PRIVATE);
	}

	/**
	 * One store per process, built on the application context so it outlives the screen that
	 * asked first.
	 */
	public static synchronized ScoreStore getInstance(Context context) {
		if (instance == null) {
			instance = new ScoreStore(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 0 when the slot holds no score yet.
	 */
	public int getBestScore(int slot) {
		return prefs.getInt("best_score_" + slot, 0);
	}

	public void setBestScore(int slot, int score) {
		prefs.edit().putInt("best_score_" + slot, score).commit();
	}
}
