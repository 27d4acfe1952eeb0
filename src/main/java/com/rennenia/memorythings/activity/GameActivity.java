/*
 * Runs one round of a card-matching memory board on screen. onCreate either unpacks a saved game
 * from shared preferences or takes the current board from MemoryBoard, then builds the views and a
 * grid of card images and starts a countdown. The board reports back through the Listener
 * callbacks, which update the labels, sounds, combo image, timer and result overlay. GameTimer
 * counts down against a wall-clock deadline, and its TickTask refreshes the time text every 100 ms
 * and applies each mode's timeout rule. onPause writes the saved state while inGame is true, and
 * onResume and onDestroy clear the saved_state flag again.
 */
package com.rennenia.memorythings.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennenia.applib.activity.AdActivity;
import com.rennenia.applib.activity.MusicProvider;
import com.rennenia.memorythings.R;

import game.lib.base.util.AppSettings;
import game.lib.memory.board.MemoryBoard;
import game.lib.memory.score.ScoreStore;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends AdActivity implements MusicProvider, MemoryBoard.Listener {

	/**
	 * Fires on the Timer thread every 100 ms but does all its work through runOnUiThread, because
	 * it touches views and the board. Ticks keep arriving while the timer is paused and are then
	 * ignored.
	 */
	private class TickTask extends TimerTask {
		@Override
		public void run() {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// isRunning() is false while paused or finished, so the shown time freezes on
					// the pause overlay and after game over.
					if (gameTimer.isRunning()) {
						timeText.setText(gameTimer.getTimeText());
						timeText.invalidate();
						int timeLeft = gameTimer.getTimeLeft();
						// Mode 2 ends the game in its last 300 ms. onGameOver() stops the timer,
						// so later queued ticks fail isRunning() and do not end it again.
						if (timeLeft < 300) {
							if (gameMode == 2) {

								onGameOver();
							} else if (gameMode == 0) {
								// Division truncates toward zero, so from -10.0 s to -10.9 s
								// secondsLeft is -10. About ten ticks land in that second, and
								// lastTimeBucket lets only the first one take the point. The < 0
								// test keeps bucket 0 free of charge.
								int secondsLeft = timeLeft / 1000;
								// Overtime costs one point every ten seconds
								if (secondsLeft < 0 && lastTimeBucket != secondsLeft
									&& secondsLeft % 10 == 0) {
									boardGame.addPoints(-1);
									lastTimeBucket = secondsLeft;
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Countdown measured against an absolute deadline. While paused or finished it reports the
	 * frozen pausedRemaining instead. start() works only once per instance, and stop() cancels its
	 * Timer for good, so a fresh game needs a new GameTimer, as restoreState() does.
	 */
	class GameTimer {
		/**
		 * Wall-clock millis at which the remaining time reaches zero. Mode 0 keeps counting past
		 * it into negative time.
		 */
		private long deadline = 0;
		/**
		 * Remaining millis captured by pause() and stop(), and read back while paused or finished.
		 */
		private long pausedRemaining;
		private Timer timer = new Timer();
		private boolean started = false;
		private boolean paused = false;
		private boolean finished = false;

		public boolean isRunning() {
			return !finished && !paused;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isFinished() {
			return finished;
		}

		public boolean isPaused() {
			return paused;
		}

		/**
		 * Only moves the running countdown. While paused, getTimeLeft() reads pausedRemaining and
		 * resume() rebuilds the deadline from it.
		 */
		private void addTime(int millis) {
			deadline += millis;
		}

		/**
		 * The first tick runs at once, then every 100 ms. A second call is ignored because started
		 * is never reset.
		 */
		private void start(int millis) {
			if (!started) {
				started = true;
				paused = false;
				deadline = System.currentTimeMillis() + millis;
				timer.scheduleAtFixedRate(new TickTask(), 0, 100);
			}
		}

		/**
		 * Does nothing before start(). In mode 1 the timer is never started, so isRunning() stays
		 * true under the pause overlay.
		 */
		private void pause() {
			if (isStarted() && !paused) {
				pausedRemaining = getTimeLeft();
				paused = true;
				Log.i("TIMER_", "pause_time_left: " + pausedRemaining);
			}
		}

		/**
		 * Rebuilding the deadline from now leaves the paused span out of the countdown.
		 */
		private void resume() {
			if (paused) {
				deadline = System.currentTimeMillis() + pausedRemaining;
				paused = false;
			}
		}

		/**
		 * The snapshot must come before finished is set, since getTimeLeft() reads pausedRemaining
		 * once finished is true. If already paused, it returns the same frozen value.
		 */
		private void stop() {
			pausedRemaining = getTimeLeft();
			finished = true;
			timer.cancel();
			timer.purge();
		}

		/**
		 * Formats as mm:ss with a leading minus once past zero. For example, 125000 ms gives
		 * "02:05", -5000 gives "-00:05", -65000 gives "-01:05" and -600000 gives "-10:00".
		 * Anything between -999 and 999 ms shows "00:00".
		 */
		public String getTimeText() {
			long time = 0;
			if (paused || finished) {
				time = pausedRemaining;
			} else {
				time = deadline - System.currentTimeMillis();
			}
			int allSeconds = (int) (time / 1000);
			// Java's % keeps the sign of the dividend, so secs is negative in overtime and is
			// flipped back for display.
			int secs = allSeconds % 60;
			int minutes = allSeconds / 60;
			String secStr = "";
			if (secs > 9)
				secStr += secs;
			else if (secs < 0) {
				if (secs > -10)
					secStr += "0";
				else
					secStr += "";
				secStr += secs * -1;
			} else
				secStr += "0" + secs;
			String minStr = "";
			if (minutes > 9) {
				minStr += minutes;
			} else if (minutes > 0)
				minStr += "0" + minutes;
			else {
				// Under a minute of overtime, minutes is 0 and only allSeconds carries the sign,
				// which is why the "-0" prefix is chosen from allSeconds.
				if (allSeconds < 0) {
					if (minutes > -10)
						minStr += "-0" + minutes * -1;
					else
						minStr += "" + minutes;
				} else
					minStr += "0" + minutes;
			}
			return minStr + ":" + secStr;
		}

		/**
		 * The int cast of the millis difference goes negative once the deadline has passed.
		 */
		public int getTimeLeft() {
			if (paused || finished) {
				return (int) pausedRemaining;
			} else {
				return (int) (deadline - System.currentTimeMillis());
			}
		}
	}

	private MemoryBoard boardGame;

	/**
	 * Last overtime bucket already charged. The start value 1 can never equal a negative bucket,
	 * and the value is also saved in the high bits of the packed state.
	 */
	private int lastTimeBucket = 1;

	private ScoreStore scoreStore;

	/**
	 * Indexed row * columns + column. The same index is the card view's id, the argument to
	 * selectCard() and the cardID in the listener callbacks.
	 */
	private MemoryBoard.Card cards[];

	private SharedPreferences prefs = null;

	private GameTimer gameTimer;
	private Handler handler;

	/**
	 * What each label/value pair shows depends on the mode. Mode 0 shows points and cards left,
	 * mode 1 shows the two players, and mode 2 shows cards left and then points.
	 */
	private TextView timeText, label1, label2, value1, value2;
	/**
	 * Overlays on the board that are shown and hidden only by visibility.
	 */
	private LinearLayout pauseToast, resultToast, askToast;

	/**
	 * Alpha goes from 1 to 1, so nothing fades. It serves as a 500 ms timer whose start and end
	 * show and hide comboImage.
	 */
	private AlphaAnimation blinkAnimation;
	private ImageView comboImage;
	private SoundPool soundPool;
	/**
	 * Set by the first load-complete callback, whatever its status. Sounds are skipped until then.
	 */
	protected boolean soundReady;
	/**
	 * Taken from a substring test on the locale string. The custom typeface is skipped for
	 * Russian, and for Spanish on a few texts.
	 */
	boolean isRussian;
	boolean isSpanish;
	private int clickSoundId;
	private int correctSoundId;

	/**
	 * Mode 1 has two players and no timer. Mode 2 ends at timeout, gains time from combos and
	 * chains levels. Mode 0 runs into overtime with a point penalty. The value occupies two bits
	 * of the saved state.
	 */
	private byte gameMode = 0;
	private boolean levelFinished;
	private boolean levelWon = false;
	/**
	 * onPause saves state only while this is true. Paths that leave or relaunch the screen clear
	 * it first, so the closing instance writes no saved state.
	 */
	private boolean inGame;
	private Dialog loadingDialog;
	private Typeface typeface;

	/**
	 * Splits the width less 20 px by the columns and 68% of the height by the rows. Under 35
	 * cards, the cell is then cut to a 65:50 height-to-width shape. On a 1080x1920 screen with 6
	 * rows of 4, the cell is 265x217; since 265*65 > 217*50, the width drops to 166. Needs cards
	 * set, because createCardView indexes it.
	 */
	private void buildBoard() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		int rows = boardGame.getRowCount();
		int cols = boardGame.getColumnCount();
		if (rows > 0 && cols > 0) {
			cardWidth = (metrics.widthPixels - 20) / cols;
			cardHeight = (int) (metrics.heightPixels * 0.68f);
			cardHeight = cardHeight / rows;
			if ((rows * cols) < 35) {
				if ((cardWidth * 65) > cardHeight * 50) {
					cardWidth = (int) (0.76923077f * cardHeight);
				} else {
					cardHeight = (int) (1.3f * cardWidth);
				}
			}
			TableLayout tableGameGrid = findViewById(R.id.game_board_grid);
			for (int i = 0; i < rows; i++) {
				tableGameGrid.addView(createRow(i, rows, cols));
			}
		}
	}

	/**
	 * Written by buildBoard() before createRow() reads them for every card view.
	 */
	private int cardWidth;
	private int cardHeight;

	/**
	 * Errors from dismiss() are swallowed. Clearing the field makes later calls do nothing.
	 */
	@Override
	protected void hideLoader() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
				}
			}
			loadingDialog = null;
		}
	}

	@Override
	protected void showLoader() {
		// A transparent, full-screen, non-cancelable dialog. The result-screen paths call
		// hideLoader() before showing askToast.
		loadingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(R.layout.loader);
		loadingDialog.show();
	}

	/**
	 * The timer may already be stopped; stopping twice only cancels the Timer again. inGame is
	 * cleared so this screen's onPause saves nothing.
	 */
	private void returnToModeSelection() {
		gameTimer.stop();
		// restoreState() may fail before it has a board.
		if (boardGame != null)
			boardGame.clear();

		inGame = false;
		Intent intent = new Intent(getApplicationContext(),
				ModeSelectionActivity.class);
		startActivity(intent);
		leavingApp = false;
		finish();

	}

	@Override
	protected boolean isAdsEnabled() {
		return USE_ADMOB;
	}

	@Override
	public int getMusicResource() {
		return R.raw.gameloop3;
	}

	private static final boolean USE_ADMOB = true;

	@Override
	public void onValueChanged(int count, int resid) {

	}

	/**
	 * Converts the screen height to dp and picks 90 dp above 720 dp, 32 dp below 400 dp, and 50 dp
	 * otherwise, then returns pixels. For example, 1920 px at density 3 is 640 dp, which gives 50
	 * dp, or 150 px.
	 */
	private int computeAdHeight() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int dpHeight = Math.round(displayMetrics.heightPixels
				/ displayMetrics.density);
		int height_dp = 0;
		if (dpHeight > 720) {
			height_dp = 90;
		} else {
			if (dpHeight < 400) {
				height_dp = 32;
			} else {
				height_dp = 50;
			}
		}
		return Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, height_dp, displayMetrics));

	}

	@Override
	protected void initAdView() {
		if (USE_ADMOB) {
			View layout = findViewById(R.id.layout_advert);
			if (layout != null) {
				// Ad-free users keep the container's layout height, but the parent setup still
				// runs.
				if (!AppSettings.isAdFree(this)) {
					layout.getLayoutParams().height = computeAdHeight();
				}
			}
			super.initAdView();
		}
	}

	/**
	 * Expects boardGame, gameMode and gameTimer already set, since it reads scores and the time
	 * text. It ends with buildBoard(), so cards must be set too.
	 */
	private void setupViews() {

		typeface = Typeface.createFromAsset(getAssets(), "kabelu.TTF");

		isRussian = getResources().getConfiguration().locale.toString()
				.contains("ru");
		isSpanish = getResources().getConfiguration().locale.toString()
				.contains("es");

		timeText = findViewById(R.id.text3_1);
		if (!isRussian) {
			timeText.setTypeface(typeface);
		}
		// Mode 1 never starts the timer, so its text is hidden.
		timeText.setVisibility((gameMode != 1) ? View.VISIBLE
				: View.INVISIBLE);

		label1 = findViewById(R.id.text1_1);
		label2 = findViewById(R.id.text1_2);
		value1 = findViewById(R.id.text2_1);
		value2 = findViewById(R.id.text2_2);

		if (!isRussian) {
			label1.setTypeface(typeface);
			label2.setTypeface(typeface);
			value1.setTypeface(typeface);
			value2.setTypeface(typeface);
		}

		if (!isRussian) {
			((TextView) findViewById(R.id.text_game_paused))
					.setTypeface(typeface);
		}

		pauseToast = findViewById(R.id.game_board_pause_toast);
		resultToast = findViewById(R.id.game_result_toast);
		askToast = findViewById(R.id.game_ask_toast);
		if (!isRussian) {
			if (!isSpanish) {
				((TextView) askToast.findViewById(R.id.toast_title))
						.setTypeface(typeface);
			}
		}
		if (!isRussian) {
			if (!isSpanish) {
				((TextView) askToast.findViewById(R.id.toast_ask))
						.setTypeface(typeface);
			}
		}

		Button buttonOk = askToast.findViewById(R.id.toastYes);

		if (!isRussian) {
			buttonOk.setTypeface(typeface);
		}

		// Confirm button of the ask overlay. In mode 2 before the level ends, leaving keeps the
		// score as a best score in slot 0. After game over, onGameOver() has already stored it.
		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!levelFinished && gameMode == 2) {
					int score = boardGame.getPlayerOneScore();
					if (scoreStore.getBestScore(0) < score) {
						scoreStore.setBestScore(0, score);
					}
				}

				pauseToast.setVisibility(View.INVISIBLE);
				returnToModeSelection();
				askToast.setVisibility(View.INVISIBLE);
			}

		});
		Button buttonNo = askToast.findViewById(R.id.toastNo);

		if (!isRussian) {
			buttonNo.setTypeface(typeface);
		}

		buttonNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				askToast.setVisibility(View.INVISIBLE);
			}

		});

		// Both ad outcomes go through onAdFailedToLoad, whose code argument is not read. The same
		// choice is repeated directly when no ad is shown. After a win in mode 2 with another
		// level, it asks first instead of leaving.
		findViewById(R.id.button_result_exit).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AdListener listener = new AdListener() {
							@Override
							public void onAdClosed() {
								onAdFailedToLoad(-101);
							}

							@Override
							public void onAdFailedToLoad(int i) {
								if (gameMode == 2
										&& levelWon) {
									if (boardGame.hasNextLevel()) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												hideLoader();
												askToast
														.setVisibility(View.VISIBLE);
												askToast.bringToFront();
											}
										});
									} else {
										returnToModeSelection();
									}
								} else {
									returnToModeSelection();
								}
							}
						};
						boolean adShown = showInterstitialAd(listener);
						if (!adShown) {
							if (gameMode == 2
									&& levelWon) {
								if (boardGame.hasNextLevel()) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hideLoader();
											askToast.setVisibility(View.VISIBLE);
											askToast.bringToFront();
										}
									});
								} else {
									returnToModeSelection();
								}
							} else {
								returnToModeSelection();
							}
						}
					}
				});

		// Restarts the level by relaunching this activity after restartLevel(). After a mode 2 win
		// it shows the ask overlay instead, and in mode 2 the button is hidden anyway.
		Button reverseButton = findViewById(R.id.button_result_reverse);
		reverseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdListener listener = new AdListener() {
					@Override
					public void onAdClosed() {
						onAdFailedToLoad(-101);
					}

					@Override
					public void onAdFailedToLoad(int i) {
						if (gameMode != 2
								|| !levelWon) {
							boardGame.restartLevel();
							inGame = false;
							startActivity(new Intent(getApplicationContext(),
									GameActivity.class));
							leavingApp = false;
							finish();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideLoader();
									askToast.setVisibility(View.VISIBLE);
									askToast.bringToFront();
								}
							});
						}

					}
				};
				boolean adShown = showInterstitialAd(listener);
				if (!adShown) {
					if (gameMode != 2 || !levelWon) {
						boardGame.restartLevel();
						inGame = false;
						startActivity(new Intent(getApplicationContext(),
								GameActivity.class));
						leavingApp = false;
						finish();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoader();
								askToast.setVisibility(View.VISIBLE);
								askToast.bringToFront();
							}
						});
					}

				}
			}
		});
		reverseButton.setVisibility(gameMode == 2 ? View.INVISIBLE
				: View.VISIBLE);

		// Advances the board and relaunches this activity. inGame is cleared first so this
		// instance's onPause writes no saved state for the new one to restore.
		findViewById(R.id.button_result_next).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {

						AdListener listener = new AdListener() {
							@Override
							public void onAdClosed() {

								onAdFailedToLoad(-101);
							}

							@Override
							public void onAdFailedToLoad(int i) {

								boardGame.nextLevel(gameMode != 2);

								inGame = false;
								startActivity(new Intent(getApplicationContext(),
										GameActivity.class));
								leavingApp = false;
								finish();
							}
						};
						boolean adShown = showInterstitialAd(listener);
						if (!adShown) {

							boardGame.nextLevel(gameMode != 2);

							inGame = false;
							startActivity(new Intent(getApplicationContext(),
									GameActivity.class));
							leavingApp = false;
							finish();
						}
					}
				});

		Button buttonResume = findViewById(R.id.toastResume);
		buttonResume.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePauseToast();
			}
		});
		if (!isRussian) {
			buttonResume.setTypeface(typeface);
		}

		// Exit from the pause overlay. Mode 2 asks for confirmation. Mode 0 keeps an unfinished
		// score as the best for the slot numbered by the level. Mode 1 leaves with no score.
		Button buttonExit = findViewById(R.id.toastExit);
		buttonExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (gameMode == 2) {
					askToast.setVisibility(View.VISIBLE);
				} else {

					if (gameMode == 0) {
						if (!levelFinished) {
							int score = boardGame.getPlayerOneScore();
							int savingSlot = boardGame.getLevel();
							if (scoreStore.getBestScore(savingSlot) < score) {
								scoreStore.setBestScore(savingSlot, score);
							}

						}
					}
					returnToModeSelection();
				}
			}
		});
		if (!isRussian) {
			buttonExit.setTypeface(typeface);
		}

		Resources resources = getResources();

		blinkAnimation = new AlphaAnimation(1.0f, 1.0f);
		blinkAnimation.setDuration(500);
		blinkAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				comboImage.setVisibility(View.INVISIBLE);
				comboImage.invalidate();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				comboImage.setVisibility(View.VISIBLE);
				comboImage.invalidate();
			}
		});

		comboImage = findViewById(R.id.combo_image);

		// Fills the labels in the order described at the label fields.
		if (gameMode == 0) {
			label1.setText(resources.getString(R.string.text_points) + " ");
			label2.setText(resources.getString(R.string.text_cards_left) + " ");
			value1.setText(boardGame.getPlayerOneScore() + " ");
			value2.setText(boardGame.getCardsLeft() + " ");
			comboImage.setImageResource(R.drawable.combo);
			timeText.setText(gameTimer.getTimeText());
			timeText.invalidate();
		} else if (gameMode == 1) {
			label1.setText(resources.getString(R.string.text_player1) + " ");
			label2.setText(resources.getString(R.string.text_player2) + " ");
			value1.setText(boardGame.getPlayerOneScore() + " ");
			value2.setText(boardGame.getPlayerTwoScore() + " ");
			label1.setTextColor(Color.RED);
			value1.setTextColor(Color.RED);
			comboImage.setImageResource(R.drawable.combo);
		} else {
			label1.setText(resources.getString(R.string.text_cards_left) + " ");
			label2.setText(resources.getString(R.string.text_points) + " ");
			value1.setText(boardGame.getCardsLeft() + " ");
			value2.setText(boardGame.getPlayerOneScore() + " ");
			comboImage.setImageResource(R.drawable.combo_2);
			timeText.setText(gameTimer.getTimeText());
			timeText.invalidate();
		}
		buildBoard();
	}

	/**
	 * Gets whether this is a large or xlarge screen.
	 */
	private boolean isLargeScreen() {
		boolean isLarge = false;
		Configuration configuration = getResources().getConfiguration();
		try {
			// The low four bits of screenLayout hold the size class. Any reflection error leaves
			// the result false.
			Field field = configuration.getClass().getDeclaredField(
					"screenLayout");
			int i = field.getInt(configuration) & Configuration.SCREENLAYOUT_SIZE_MASK;
			if (i == Configuration.SCREENLAYOUT_SIZE_LARGE
					|| i == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				isLarge = true;
			}
		} catch (Exception e) {
		}
		return isLarge;
	}

	/**
	 * Turns every card face up, matched or not.
	 */
	private void revealAllCards() {
		for (MemoryBoard.Card card : cards) {
			card.showFace();
		}
	}

	/**
	 * Reads the keys written by saveState(). Any exception propagates to onCreate(), which then
	 * leaves the screen. gameTimer must already exist, since it is stopped here.
	 */
	private void restoreState() {

		int pre = prefs.getInt("save_state_game", -1);
		final int player1 = prefs.getInt("save_state_player1", -1);
		final int player2 = prefs.getInt("save_state_player2", -1);

		final int time = prefs.getInt("save_state_time", 0);

		// Unpacks the fields written by saveState()
		// Fields are taken off from the top by shift and subtract, so this order must mirror the
		// bit layout in saveState().
		lastTimeBucket = pre >> 17;
		pre -= lastTimeBucket << 17;

		final int stage = pre >> 9;
		pre -= stage << 9;

		final int level = pre >> 5;
		pre -= level << 5;

		gameMode = (byte) (pre >> 3);
		pre -= gameMode << 3;

		final boolean undo = (pre >> 2) == 1;

		pre -= undo ? 4 : 0;

		levelFinished = (pre >> 1) == 1;

		pre -= levelFinished ? 2 : 0;

		levelWon = pre == 1;

		boardGame = MemoryBoard.restore(gameMode, level, stage, undo, isLargeScreen(),
				player1, player2);
		boardGame.setListener(this);

		// The timer is started and paused at once, so getTimeLeft() stays at about the saved time
		// until the player resumes. Mode 1 never starts it. The timer that onCreate() made is
		// stopped first, as its Timer thread would otherwise run on unused.
		gameTimer.stop();
		gameTimer = new GameTimer();
		if (gameMode != 1) {
			gameTimer.start(time);
			gameTimer.pause();
		}
		Log.i("SAVE_STATE", "restoring_time:" + time);

		// A set bit means the card was unmatched at save time. Its id is read back and it counts
		// in openedCards. A clear bit gives Card(0, false).
		int length = boardGame.getRowCount() * boardGame.getColumnCount();

		cards = new MemoryBoard.Card[length];
		long cardBit = 0x01;
		int idCard;
		int openedCards = 0;

		// Above level 8 the flags span two longs: card i (0 to 62) uses bit i of the first, and
		// card 63 + i uses bit i of the second. For example, card 70 is bit 7 of the second long.
		// saveState() uses the same level test, so both sides must agree.
		if (level > 8) {

			long displayedCards_a = prefs.getLong("save_state_board", 0x00);
			long displayedCards_b = prefs.getLong("save_state_board_part2",
					0x00);
			for (int i = 0, j = 63; i < 63; i++, j++) {

				boolean displayed_a = (displayedCards_a & cardBit) > 0;
				if (displayed_a) {
					openedCards++;
					idCard = prefs.getInt("save_state_idCard_" + i, 0);
				} else
					idCard = 0;
				cards[i] = boardGame.new Card(idCard, displayed_a);
				// Skips the second half past the board's end, for boards under 126 cards.
				if (j < cards.length) {
					boolean displayed_b = (displayedCards_b & cardBit) > 0;
					if (displayed_b) {
						openedCards++;
						idCard = prefs.getInt("save_state_idCard_" + j, 0);
					} else
						idCard = 0;
					cards[j] = boardGame.new Card(idCard, displayed_b);
				}
				cardBit = cardBit << 1;
			}
		} else {
			long displayedCards = prefs.getLong("save_state_board", 0x00);
			for (int i = 0; i < length; i++) {
				boolean displayed = (displayedCards & cardBit) > 0;
				if (displayed) {
					openedCards++;
					idCard = prefs.getInt("save_state_idCard_" + i, 0);
				} else
					idCard = 0;
				cards[i] = boardGame.new Card(idCard, displayed);
				cardBit = cardBit << 1;
			}

		}

		boardGame.setCards(cards, openedCards);

	}

	/**
	 * The overlay shows even when the timer is paused, finished or never started.
	 */
	private void showPauseToast() {

		if (gameTimer.isRunning())
			gameTimer.pause();

		pauseToast.setVisibility(View.VISIBLE);
	}

	private void hidePauseToast() {

		if (gameTimer.isPaused())
			gameTimer.resume();

		pauseToast.setVisibility(View.INVISIBLE);
	}

	/**
	 * Packs the fields as won in bit 0, finished in bit 1, undo in bit 2, mode in bits 3 to 4,
	 * level in bits 5 to 8, stage in bits 9 to 16 and lastTimeBucket from bit 17. Values wider
	 * than their field would overlap the next one. Only unmatched cards get a flag bit and a
	 * stored id.
	 */
	private void saveState() {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("saved_state", true);

		int level = boardGame.getLevel();

		// Packs the flags, mode and level numbers into a single int
		int game_data = 0x00;

		game_data |= levelWon ? 0x01 : 0;
		game_data |= (levelFinished ? 1 : 0) << 1;
		game_data |= (boardGame.hasUndo() ? 1 : 0) << 2;
		game_data |= gameMode << 3;
		game_data |= level << 5;
		game_data |= boardGame.getStage() << 9;
		game_data |= lastTimeBucket << 17;

		editor.putInt("save_state_game", game_data);

		editor.putInt("save_state_player1", boardGame.getPlayerOneScore());
		editor.putInt("save_state_player2", boardGame.getPlayerTwoScore());

		// A paused timer gives its frozen remaining time, so saving from the pause overlay keeps
		// the exact value.
		editor.putInt("save_state_time", gameTimer.getTimeLeft());

		Log.i("SAVE_STATE", "saving_time:" + gameTimer.getTimeLeft());

		long displayedCards_a = 0x00;
		long displayedCards_b = 0x00;
		long cardBit = 0x01;

		if (level > 8) {
			for (int i = 0, j = 63; i < 63; i++, j++) {

				if (!cards[i].isMatched()) {

					displayedCards_a |= cardBit;
					editor.putInt("save_state_idCard_" + i, cards[i].getCardId());
				}
				if (j < cards.length)

					if (!cards[j].isMatched()) {

						displayedCards_b |= cardBit;
						editor.putInt("save_state_idCard_" + j, cards[j].getCardId());
					}
				cardBit = cardBit << 1;
			}

			editor.putLong("save_state_board", displayedCards_a);
			editor.putLong("save_state_board_part2", displayedCards_b);
		} else {
			for (int i = 0; i < cards.length; i++) {

				if (!cards[i].isMatched()) {

					displayedCards_a |= cardBit;
					editor.putInt("save_state_idCard_" + i, cards[i].getCardId());

				}
				cardBit = cardBit << 1;
			}

			editor.putLong("save_state_board", displayedCards_a);

		}
		// commit() writes synchronously, so the state is stored before onPause returns.
		editor.commit();
	}

	/**
	 * A paused timer is left paused and unfinished.
	 */
	private void stopTimerIfRunning() {

		if (gameTimer.isRunning())
			gameTimer.stop();
	}

	/**
	 * Before game over, Back only pauses. Afterwards, a mode 2 win with another level asks first,
	 * and every other case leaves once levelFinished is set.
	 */
	@Override
	public void onBackPressed() {

		if (!gameTimer.isFinished()) {
			showPauseToast();
		} else {
			if (gameMode == 2) {
				if (levelWon) {
					if (boardGame.hasNextLevel()) {
						askToast.setVisibility(View.VISIBLE);
						askToast.bringToFront();
					} else {
						if (levelFinished) {
							returnToModeSelection();
						}
					}
				} else {
					if (levelFinished) {
						returnToModeSelection();
					}
				}
			} else {
				if (levelFinished) {
					returnToModeSelection();
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_game);
		inGame = true;

		scoreStore = ScoreStore.getInstance(getApplicationContext());

		handler = new Handler();
		// Must exist before restoreState(), which stops it and replaces it.
		gameTimer = new GameTimer();

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The flag is cleared right after reading, so a failed restore is not retried on the next
		// start. A failed restore leaves no cards to set up, so this screen ends there.
		if (prefs.getBoolean("saved_state", false)) {
			try {
				restoreState();
			} catch (Exception e) {
				returnToModeSelection();

			}
			prefs.edit().putBoolean("saved_state", false).commit();
			if (isFinishing())
				return;

			setupViews();

			// Runs after setupViews() has built the card views. Cards restored as matched are
			// hidden.
			for (MemoryBoard.Card card : cards) {
				if (card.isMatched()) {
					card.hide();
				}
			}

			// Replays the result screen for a level saved after it ended. onGameOver() recomputes
			// levelWon from the cards left.
			if (levelFinished) {
				gameTimer.stop();
				if (levelWon) {
					boardGame.setResult(0);
				} else {
					boardGame.setResult(1);
				}
				onGameOver();
			} else {
				// A restored unfinished game starts paused behind the overlay.
				showPauseToast();
			}

		} else {

			Log.i("SAVE_STATE", "No_State_to_read");
			boardGame = MemoryBoard.getCurrent();

			boardGame.setListener(this);

			cards = boardGame.getCards();
			gameMode = boardGame.getMode();

			setupViews();

			if (gameMode != 1) {
				// The fresh path counts down from the board's time limit, except in mode 1.
				gameTimer.start(boardGame.getTimeLimit());
			}

		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		soundPool
			.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId,
						int status) {
					soundReady = true;
				}
			});
		correctSoundId = soundPool.load(this, R.raw.thecorrectanswer, 1);
		clickSoundId = soundPool.load(this, R.raw.click, 1);

		// Cleared here so only a flag set while this screen exists reveals the cards in onResume.
		AppSettings.putFlag(getApplicationContext(), "cheatModeTriggerr", false);
	}

	/**
	 * The flag is also cleared in onResume, so a saved game is restored only when onCreate follows
	 * an onPause with no resume or destroy in between.
	 */
	@Override
	protected void onDestroy() {
		if (prefs.getBoolean("saved_state", false)) {
			prefs.edit().putBoolean("saved_state", false).commit();
			Log.i("SAVE_STATE", "State_clear_on_destroy");
		} else {
			Log.i("SAVE_STATE", "no_State_to_clear_on_destroy");
		}
		// A failed restore ends onCreate() before the pool is made.
		if (soundPool != null)
			soundPool.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i("SAVE_STATE", "save_State_on_pause");
		if (inGame)
			saveState();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Resume", "MSG");
		// Set again because the leave paths clear it before finish(), and onPause saves only while
		// it is true.
		inGame = true;

		if (AppSettings.getFlag(getApplicationContext(), "cheatModeTriggerr", 0)) {
			Log.i("Cheat MODE", "MSG");
			AppSettings.putFlag(getApplicationContext(), "cheatModeTriggerr", false);
			revealAllCards();
		}

		prefs.edit().putBoolean("saved_state", false).commit();
		Log.i("SAVE_STATE", "State_clear_on_resume");
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {

		// Losing focus, for example to an ad or a dialog, pauses an unfinished game.
		if (!focus) {
			if (!gameTimer.isFinished()) {
				showPauseToast();
			}
		}
		super.onWindowFocusChanged(focus);

	}

	private View createCardView(final int i) {
		cards[i].imageView = new ImageView(getApplicationContext());

		cards[i].imageView.setBackgroundResource(R.drawable.card);

		cards[i].imageView.setId(i);

		// Taps reach the board only while isRunning() holds, so they are ignored while paused or
		// finished.
		cards[i].imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gameTimer.isRunning()) {
					boardGame.selectCard(v.getId());
				}
			}
		});

		return cards[i].imageView;
	}

	@Override
	protected AdRequest buildBannerRequest() {
		return super.buildBannerRequest();
	}

	@Override
	protected AdRequest buildInterstitialRequest() {
		return super.buildInterstitialRequest();
	}

	@Override
	public void onPairMatched(final int cardID1, final int cardID2) {

		// Shows the second card's face first. The pair is hidden 300 ms later so the player sees
		// the match.
		onCardShown(cardID2);

		if (soundReady) {
			if (AppSettings.isSoundEnabled(getApplicationContext())) {
				soundPool.play(correctSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
			}
		}

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				cards[cardID1].hide();
				cards[cardID2].hide();
			}
		}, 300);
	}

	private TableRow createRow(int row, int amount_rows, int amount_cols) {

		TableRow tableRow = new TableRow(getApplicationContext());

		tableRow.setHorizontalGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		for (int j = 0; j < amount_cols; j++) {
			View icon = createCardView((row * amount_cols) + j);

			tableRow.addView(icon);

			// The view gets layout params only once it has been added to the row, so the size is
			// set after addView().
			icon.getLayoutParams().height = cardHeight;
			icon.getLayoutParams().width = cardWidth;

		}

		return tableRow;
	}

	@Override
	public void onCombo(int timeBonus) {

		// Only mode 2 turns the bonus into extra milliseconds on the deadline. The combo image
		// blinks in every mode.
		if (gameMode == 2) {
			gameTimer.addTime(timeBonus);
			timeText.setText(gameTimer.getTimeText());
			timeText.invalidate();
		}

		comboImage.startAnimation(blinkAnimation);
	}

	@Override
	public void onCardShown(final int cardID) {

		cards[cardID].showFace();

		if (soundReady) {
			if (AppSettings.isSoundEnabled(getApplicationContext())) {
				soundPool.play(clickSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
			}
		}

	}

	/**
	 * Shows the result overlay and stores best scores.
	 */
	@Override
	public void onGameOver() {

		stopTimerIfRunning();

		levelFinished = true;

		// The level counts as won only when no cards are left.
		levelWon = boardGame.getCardsLeft() == 0;

		LinearLayout resultLayout = findViewById(R.id.layout_result_back);
		resultLayout
			.setBackgroundResource(levelWon ? R.drawable.level_complete
					: R.drawable.level_failed);

		resultToast.bringToFront();
		resultToast.setVisibility(View.VISIBLE);
		resultToast.bringToFront();

		Resources resources = getResources();

		boolean hasNext = boardGame.hasNextLevel();
		if (!hasNext)
			findViewById(R.id.button_result_next)
				.setVisibility(View.INVISIBLE);
		if (gameMode == 0) {

			// Mode 0 adds whole seconds left to the score, and overtime adds nothing. For example,
			// a score of 40 with 23.7 s left gives 63.
			int timeLeft = gameTimer.getTimeLeft() / 1000;

			if (timeLeft < 0) {
				timeLeft = 0;
			}
			int points = boardGame.getPlayerOneScore() + timeLeft;

			TextView resultText1 = findViewById(R.id.result_text1);
			resultText1.setText(resources.getString(R.string.text_points) + " "
					+ points + " ");
			if (!isRussian) {
				resultText1.setTypeface(typeface);
			}

			TextView resultText3 = findViewById(R.id.result_text3);
			resultText3.setText(resources.getString(R.string.text_time) + " "
					+ gameTimer.getTimeText() + " ");
			if (!isRussian) {
				resultText3.setTypeface(typeface);
			}

			int savingSlot = boardGame.getLevel();

			if (scoreStore.getBestScore(savingSlot) < points) {
				scoreStore.setBestScore(savingSlot, points);
			}

		} else if (gameMode == 1) {
			int playerOnePoints = boardGame.getPlayerOneScore();
			int playerTwoPoints = boardGame.getPlayerTwoScore();
			TextView resultText1 = findViewById(R.id.result_text1);
			resultText1.setText(resources.getString(R.string.text_player1) + " "
					+ playerOnePoints + " ");
			if (!isRussian) {
				resultText1.setTypeface(typeface);
			}

			TextView resultText2 = findViewById(R.id.result_text2);
			resultText2.setText(resources.getString(R.string.text_player2) + " "
					+ playerTwoPoints + " ");
			if (!isRussian) {
				resultText2.setTypeface(typeface);
			}

			String message = "";
			if (playerOnePoints == playerTwoPoints) {
				message += resources.getString(R.string.text_draw);
			} else {
				message += ((playerOnePoints > playerTwoPoints) ?

				resources.getString(R.string.text_player1) + " "
						: resources.getString(R.string.text_player2) + " ");
				message += resources.getString(R.string.text_win) + " ";
			}

			TextView resultText4 = findViewById(R.id.result_text4);
			resultText4.setText(message + " ");
			if (!isRussian) {
				if (!isSpanish) {
					resultText4.setTypeface(typeface);
				}
			}
			resultText4.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			// Mode 2 keeps one best score in slot 0 and hands the remaining time to the board.
			int points = boardGame.getPlayerOneScore();
			int best_result = scoreStore.getBestScore(0);

			if (!levelWon || !hasNext) {
				findViewById(R.id.button_result_next)
					.setVisibility(View.INVISIBLE);
			}

			TextView resultText1 = findViewById(R.id.result_text1);

			resultText1.setText(resources.getString(R.string.text_level) + " "
					+ boardGame.getLevel() + " ");
			if (!isRussian) {
				resultText1.setTypeface(typeface);
			}

			TextView resultText2 = findViewById(R.id.result_text2);
			resultText2.setText(resources.getString(R.string.text_time) + " "
					+ gameTimer.getTimeText() + " ");
			if (!isRussian) {
				resultText2.setTypeface(typeface);
			}

			TextView resultText3 = findViewById(R.id.result_text3);
			resultText3.setText(resources.getString(R.string.text_total) + " "
					+ points + " ");
			if (!isRussian) {
				resultText3.setTypeface(typeface);
			}

			TextView resultText4 = findViewById(R.id.result_text4);
			resultText4
				.setText(levelWon && hasNext ? resources
					.getString(R.string.text_go)
					+ " " + (boardGame.getLevel() + 1) : "");
			if (!isRussian) {
				resultText4.setTypeface(typeface);
			}
			boardGame.setTimeLeft(gameTimer.getTimeLeft());

			if (best_result < points) {
				scoreStore.setBestScore(0, points);
			}

		}

	}

	@Override
	public void onCardTurned(int cardID, boolean show) {
		cards[cardID].setFaceUp(show);
	}

	@Override
	public void onScoreChanged(int currentPlayer, int player1, boolean first, int player2) {
		// In mode 1, first = false highlights the left player in red. currentPlayer goes to value1
		// and player1 to value2.
		if (gameMode == 1) {
			if (!first) {
				label1.setTextColor(Color.RED);
				value1.setTextColor(Color.RED);
				label2.setTextColor(Color.WHITE);
				value2.setTextColor(Color.WHITE);
			} else {
				label1.setTextColor(Color.WHITE);
				value1.setTextColor(Color.WHITE);
				label2.setTextColor(Color.RED);
				value2.setTextColor(Color.RED);
			}
			value1.setText(currentPlayer + " ");
			value2.setText(player1 + " ");
		} else if (gameMode == 0) {

			value1.setText(currentPlayer + " ");
			value2.setText(player2 + " ");
		} else {
			// In mode 2 the slots are swapped against mode 0, matching the labels set in
			// setupViews().
			value2.setText(currentPlayer + " ");
			value1.setText(player2 + " ");
		}
	}

	/**
	 * Returns false for ad-free users, so callers continue at once without an ad listener.
	 */
	protected boolean showInterstitialAd(AdListener listener) {
		if (AppSettings.isAdFree(this)) {
			return false;
		}
		return showInterstitial(3, true, listener);
	}
}
