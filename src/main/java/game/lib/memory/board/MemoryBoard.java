package game.lib.memory.board;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules of one memory game. Mode 0: one player against the clock. Mode 1: two players take
 * turns, with no clock. Mode 2: levels against one clock; combos add time, and score and time left
 * carry on to the next level.
 */
public class MemoryBoard {

	public interface Listener {
		void onCardShown(int index);

		void onCardTurned(int index, boolean show);

		void onPairMatched(int first, int second);

		void onCombo(int timeBonus);

		void onScoreChanged(int playerOneScore, int playerTwoScore, boolean playerTwoOnTurn,
				int cardsLeft);

		void onGameOver();
	}

	public class Card {
		public ImageView imageView;
		private final int cardId;
		private boolean matched;

		/**
		 * A card that is no longer in play counts as matched.
		 */
		public Card(int cardId, boolean inPlay) {
			this.cardId = cardId;
			matched = !inPlay;
		}

		public boolean isMatched() {
			return matched;
		}

		public int getCardId() {
			return cardId;
		}

		public void hide() {
			imageView.setVisibility(View.INVISIBLE);
		}

		/**
		 * The face lies over the card back, which is the view's background.
		 */
		public void showFace() {
			Resources resources = imageView.getResources();
			imageView.setImageResource(resources.getIdentifier("face_" + cardId, "drawable",
					imageView.getContext().getPackageName()));
		}

		public void setFaceUp(boolean faceUp) {
			if (faceUp) {
				showFace();
			} else {
				imageView.setImageDrawable(null);
			}
		}
	}

	public static final int COMBO_TIME_BONUS = 5000;

	private static final int POINTS = 10;
	private static final int COMBO_POINTS = 20;
	private static final int TIME_PER_CARD = 3000;
	private static final int TURN_BACK_DELAY = 1000;

	// Columns x rows of each level. Up to level 8 a board holds at most 63 cards, the size of one
	// saved mask; levels 9 and 10, on large screens only, hold 64 or more.
	private static final int[][] LEVELS = { { 3, 4 }, { 4, 4 }, { 4, 5 }, { 4, 6 }, { 5, 6 },
			{ 6, 6 }, { 6, 8 }, { 7, 8 }, { 8, 8 }, { 8, 9 } };
	private static final int LAST_LEVEL = 8;
	private static final int LAST_LEVEL_LARGE = 10;

	private static MemoryBoard current;

	private final byte mode;
	private final boolean largeScreen;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;
	private int level;
	private Card[] cards;
	private int cardsLeft;
	private int playerOneScore;
	private int playerTwoScore;
	private boolean playerTwoOnTurn;
	private int stage;
	private int firstIndex = -1;
	private boolean undo;
	private int result = -1;
	private int carriedTime;

	private MemoryBoard(byte mode, int level, boolean largeScreen) {
		this.mode = mode;
		this.level = level;
		this.largeScreen = largeScreen;
	}

	/**
	 * A new game at level 1, dealt and made current.
	 */
	public static MemoryBoard start(byte mode, boolean largeScreen) {
		current = new MemoryBoard(mode, 1, largeScreen);
		current.deal();
		return current;
	}

	public static MemoryBoard getCurrent() {
		return current;
	}

	/**
	 * A saved game, made current; its cards come from setCards. The saved cards come back face
	 * down, so a missed pair that waited (undo) has nothing left to turn back.
	 */
	public static MemoryBoard restore(byte mode, int level, int stage, boolean undo,
			boolean largeScreen, int playerOne, int playerTwo) {
		current = new MemoryBoard(mode, level, largeScreen);
		current.stage = stage;
		current.playerOneScore = playerOne;
		current.playerTwoScore = playerTwo;
		return current;
	}

	/**
	 * Card ids 1 to pairs, two of each, shuffled. Index = row * columns + column.
	 */
	private void deal() {
		int count = getRowCount() * getColumnCount();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			ids.add(i / 2 + 1);
		}
		Collections.shuffle(ids);
		cards = new Card[count];
		for (int i = 0; i < count; i++) {
			cards[i] = new Card(ids.get(i), true);
		}
		cardsLeft = count;
	}

	public void selectCard(int index) {
		final Card card = cards[index];
		if (result >= 0 || undo || card.isMatched() || index == firstIndex) {
			return;
		}
		if (firstIndex < 0) {
			firstIndex = index;
			listener.onCardShown(index);
			return;
		}
		final int first = firstIndex;
		firstIndex = -1;
		if (cards[first].getCardId() == card.getCardId()) {
			cards[first].matched = true;
			card.matched = true;
			cardsLeft -= 2;
			stage++;
			// A second pair in a row or more is a combo.
			boolean combo = stage >= 2;
			int points = combo ? COMBO_POINTS : POINTS;
			if (playerTwoOnTurn) {
				playerTwoScore += points;
			} else {
				playerOneScore += points;
			}
			listener.onPairMatched(first, index);
			if (combo) {
				listener.onCombo(COMBO_TIME_BONUS);
			}
			notifyScore();
			if (cardsLeft == 0) {
				result = 0;
				listener.onGameOver();
			}
		} else {
			stage = 0;
			listener.onCardShown(index);
			if (mode == 1) {
				playerTwoOnTurn = !playerTwoOnTurn;
			}
			notifyScore();
			// The missed pair stays face up for a moment, and no card can be taken meanwhile.
			undo = true;
			final int second = index;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					undo = false;
					listener.onCardTurned(first, false);
					listener.onCardTurned(second, false);
				}
			}, TURN_BACK_DELAY);
		}
	}

	private void notifyScore() {
		listener.onScoreChanged(playerOneScore, playerTwoScore, playerTwoOnTurn, cardsLeft);
	}

	public void addPoints(int points) {
		playerOneScore += points;
		notifyScore();
	}

	/**
	 * 0 won, 1 lost.
	 */
	public void setResult(int result) {
		this.result = result;
	}

	public boolean hasNextLevel() {
		return level < (largeScreen ? LAST_LEVEL_LARGE : LAST_LEVEL);
	}

	/**
	 * Mode 2 keeps the score and the time carried over; the other modes reset them.
	 */
	public void nextLevel(boolean resetScores) {
		level++;
		if (resetScores) {
			resetScores();
		}
		reset();
	}

	public void restartLevel() {
		resetScores();
		reset();
	}

	private void resetScores() {
		playerOneScore = 0;
		playerTwoScore = 0;
		carriedTime = 0;
	}

	private void reset() {
		handler.removeCallbacksAndMessages(null);
		result = -1;
		stage = 0;
		playerTwoOnTurn = false;
		firstIndex = -1;
		undo = false;
		deal();
	}

	/**
	 * Ends the game: nothing pending reaches the listener, and there is no current board.
	 */
	public void clear() {
		handler.removeCallbacksAndMessages(null);
		undo = false;
		listener = null;
		if (current == this) {
			current = null;
		}
	}

	/**
	 * 3 s a card, plus the time carried over from the level before in mode 2.
	 */
	public int getTimeLimit() {
		return TIME_PER_CARD * cards.length + carriedTime;
	}

	/**
	 * The time to carry over to the next level; never below 0.
	 */
	public void setTimeLeft(int millis) {
		carriedTime = Math.max(0, millis);
	}

	/**
	 * Pairs matched in a row since the last miss.
	 */
	public int getStage() {
		return stage;
	}

	/**
	 * True while a missed pair waits to be turned back.
	 */
	public boolean hasUndo() {
		return undo;
	}

	public byte getMode() {
		return mode;
	}

	public int getLevel() {
		return level;
	}

	public int getRowCount() {
		return LEVELS[level - 1][1];
	}

	public int getColumnCount() {
		return LEVELS[level - 1][0];
	}

	public int getCardsLeft() {
		return cardsLeft;
	}

	public int getPlayerOneScore() {
		return playerOneScore;
	}

	public int getPlayerTwoScore() {
		return playerTwoScore;
	}

	public Card[] getCards() {
		return cards;
	}

	public void setCards(Card[] cards, int cardsLeft) {
		this.cards = cards;
		this.cardsLeft = cardsLeft;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
