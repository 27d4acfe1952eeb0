/*
 * Tests a MemoryBoard's rules under Robolectric by driving it through selectCard, setResult and
 * nextLevel. start() deals a board and attaches a proxy listener that records each callback's
 * method name in calls, which the tests clear and compare. The helpers find card indices by id so
 * tests need not know the shuffled deal.
 */
package game.lib.memory.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the game screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryBoardTest {

	/**
	 * A fresh list for each test, since JUnit builds a new instance per test method.
	 */
	private final List<String> calls = new ArrayList<String>();

	private MemoryBoard start(boolean largeScreen) {
		MemoryBoard board = MemoryBoard.start((byte) 0, largeScreen);
		board.setListener((MemoryBoard.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MemoryBoard.Listener.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				}));
		return board;
	}

	private static int partnerOf(MemoryBoard board, int first) {
		int i = 0;
		// Skips first itself and stops at the other card with its id; a deal without such a card
		// would run past the array.
		while (i == first || board.getCards()[i].getCardId() != board.getCards()[first].getCardId()) {
			i++;
		}
		return i;
	}

	/** The first card in play whose id is not id. */
	private static int inPlayWithout(MemoryBoard board, int id) {
		int i = 0;
		while (board.getCards()[i].isMatched() || board.getCards()[i].getCardId() == id) {
			i++;
		}
		return i;
	}

	@Test
	public void tapsThatCannotTurnACardAreIgnored() {
		MemoryBoard board = start(false);
		int first = 0;
		int second = partnerOf(board, first);
		board.selectCard(first);
		// Tapping the shown card again adds no second onCardShown.
		board.selectCard(first);
		assertEquals(Arrays.asList("onCardShown"), calls);
		board.selectCard(second);
		calls.clear();
		// After the pair first and second, tapping first again brings no callback.
		board.selectCard(first);
		assertEquals(Arrays.asList(), calls);

		// A missed pair: nothing can be taken until it is turned back.
		int third = inPlayWithout(board, 0);
		int other = inPlayWithout(board, board.getCards()[third].getCardId());
		board.selectCard(third);
		board.selectCard(other);
		calls.clear();
		board.selectCard(partnerOf(board, third));
		assertEquals(Arrays.asList(), calls);
		// Only once the main looper runs a second on are both missed cards turned back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("onCardTurned", "onCardTurned"), calls);

		board.setResult(1);
		calls.clear();
		// With a result set, taps are ignored.
		board.selectCard(third);
		assertEquals(Arrays.asList(), calls);
	}

	@Test
	public void levelsUpToEightFitOneSavedMaskAndTheLargeOnesDoNot() {
		for (boolean largeScreen : new boolean[] { false, true }) {
			MemoryBoard board = start(largeScreen);
			while (true) {
				int cards = board.getRowCount() * board.getColumnCount();
				assertEquals(cards, board.getCards().length);
				// Levels up to 8 hold at most 63 cards; larger levels hold 64 or more.
				assertTrue(board.getLevel() <= 8 ? cards <= 63 : cards >= 64);
				if (!board.hasNextLevel()) {
					break;
				}
				board.nextLevel(true);
			}
			assertEquals(largeScreen ? 10 : 8, board.getLevel());
		}
	}

	@Test
	public void aDealHoldsEachIdTwice() {
		MemoryBoard.Card[] cards = start(false).getCards();
		// Sized so ids 1 to cards/2 fit; for 12 cards the array has 7 slots and slot 0 goes
		// unchecked.
		int[] counts = new int[cards.length / 2 + 1];
		for (MemoryBoard.Card card : cards) {
			counts[card.getCardId()]++;
		}
		for (int id = 1; id < counts.length; id++) {
			assertEquals(2, counts[id]);
		}
	}
}
