/*
 * Hosts the game's surface view inside a frame layout and connects it to Android through a
 * Handler, which turns messages from the game into dialogs, screens, restarts and sound resets.
 * Scores for modes 3, 4 and 5 and the in-progress board are kept in private SharedPreferences,
 * with score and progress strings passed through Encryptor, keyed by ENCRYPTION_SEED plus a field
 * name and a mode number. The lifecycle fixes the order of work: onCreate loads preferences and
 * progress into the game view and the static Settings before it builds the dialogs, onResume
 * reloads them and runs the launch-count prompts before resuming, and onPause pauses and writes
 * everything back. The settings, help, exit and SP2 dialogs are built once, while the mode,
 * game-over and music dialogs are removed when cancelled, so each showing rebuilds them from
 * current state.
 */
package com.nordano.smileypops.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordano.smileypops.lib.logic.GameMode;
import com.nordano.utils.Encryptor;
import com.nordano.utils.ErrorReporter;
import com.nordano.utils.ShakeListener;
import com.nordano.utils.SoundManager;
import com.nordano.utils.StatUtils;
import com.flurry.android.FlurryAgent;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ProfileScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

/**
 * Implements OnScoreSubmitObserver because submitScore registers this activity with the Scoreloop
 * manager, which then calls onScoreSubmit when the submission finishes.
 */
public class SmileyPopsActivity extends Activity implements OnScoreSubmitObserver {

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog; the managed-dialog cache is keyed
	 * by these values, so each id must stay distinct.
	 */
	private final int DIALOG_RATE_ME = 0;
	private final int DIALOG_SETTINGS = 1;
	private final int DIALOG_GAMEMODE = 2;
	private final int DIALOG_GAME_OVER = 3;
	private final int DIALOG_HELP = 5;
	private final int DIALOG_EXIT = 6;
	private final int DIALOG_MUSIC = 7;
	private final int DIALOG_SP2 = 8;

	public static final String INTENT_SCORE = "SCORE";
	public static final String INTENT_SUBMIT = "SUBMIT";

	/**
	 * Codes the game side sends to playGameHandler in msg.what; code 8 has no case, so it falls to
	 * default and is ignored.
	 */
	public static final int MESSAGE_GAME_OVER = 0;
	public static final int MESSAGE_RESUME = 1;
	public static final int MESSAGE_RESTART_SOUND_MANAGER = 2;
	public static final int MESSAGE_SHOWHIGHSCORES = 3;
	public static final int MESSAGE_SHOWPROFILE = 4;
	public static final int MESSAGE_SHOWSETTINGS = 5;
	public static final int MESSAGE_SHOWHELP = 6;
	public static final int MESSAGE_RESTART = 7;
	public static final int MESSAGE_SHOWHEYZAP = 8;

	public static final String URL_BUY_COINS = "http://community.scoreloop.com/dashboard/prices";

	public static final String TAG = "SmileyPops";

	private static final String GAME_ID = "YOUR_GAME_ID";
	private static final String GAME_SECRET = "YOUR_GAME_SECRET";

	/**
	 * Ids for options menu items, offset from Menu.FIRST and matched in onOptionsItemSelected.
	 */
	private final int MENU_MODE = Menu.FIRST + 0;
	private final int MENU_SETTINGS = Menu.FIRST + 1;
	private final int MENU_HIGH_SCORES = Menu.FIRST + 2;
	private final int MENU_PROFILE = Menu.FIRST + 3;
	private final int MENU_HELP = Menu.FIRST + 4;
	private final int MENU_SUBMIT = Menu.FIRST + 5;
	private final int MENU_NEW_GAME = Menu.FIRST + 6;

	/**
	 * Several of these keys get a mode number appended where they are used, e.g. "CurScore2" with
	 * mode 3 becomes "CurScore23", so each mode keeps its own entry.
	 */
	public static final String PREF_KEY_CUR_SCORE = "CurScore2";
	public static final String PREF_KEY_BEST_SCORE = "BestScore2";
	public static final String PREF_KEY_SOUND = "Sound";
	public static final String PREF_KEY_VIBRATE = "Vibrate";
	public static final String PREF_KEY_AMBIENCE = "Ambience";
	public static final String PREF_KEY_RATE_ME_DIALOG_SHOWN = "RateMeDialogShown";
	public static final String PREF_KEY_SMILEYPOS = "CurrentPositions2";
	public static final String PREF_KEY_PROGRESS = "CurrentProgress2";
	public static final String PREF_KEY_SHOWTRAIL = "ShowFingerTrail";
	public static final String PREF_KEY_SHAKE_SENSITIVITY = "ShakeSensitivity";
	public static final String PREF_KEY_LAUNCH_NUMBER = "SmileyPopsLaunchNumber";
	public static final String PREF_KEY_LEVEL = "GameLevel";
	public static final String PREF_KEY_SHAKES = "ShakesLeft";

	/**
	 * Replaced in loadCurProgress with the stored positions for modes 5, 4 and 3 respectively, or
	 * "0" when none is stored, so the initial values here only last until onCreate runs.
	 */
	public static String SmileyPos_Freestyle = "3";
	public static String SmileyPos_TimeAttack = "4";
	public static String SmileyPos_Skilled = "5";

	public static final String PREF_KEY_GAME_MODE = "GameMode2";

	public static final int GAME_MODE_MIN = 0;
	public static final int GAME_MODE_COUNT = 6;

	/**
	 * Dialog that a game-over message cancels before the game-over dialog opens; the show* methods
	 * and the dialog builders update it.
	 */
	private Dialog currentDialog;
	private Dialog modeDialog;
	private Dialog settingsDialog;
	private Dialog helpDialog;
	private Dialog exitDialog;
	private Dialog sp2Dialog;

	/**
	 * Mode in effect when the mode dialog opened; cancelling restores it and OK compares against
	 * it to decide whether to restart.
	 */
	private int lastMode;

	private FrameLayout parentView;

	private BubbleSmileysSurfaceView gameView;

	private volatile boolean execute;

	private Handler playGameHandler;

	private SharedPreferences mPrefs;

	private ShakeListener shakeListener;

	/**
	 * Set only when the rate-me check runs without showing the prompt; after the prompt is shown
	 * it stays false, and the next resume rereads the stored flag, takes the else branch and sets
	 * it.
	 */
	private boolean didCheckRateMe;

	/**
	 * Launch count for this run, computed in checkRateMe as the stored count plus one and written
	 * back by savePreferences.
	 */
	private int currentLaunch = 0;
	
	private static final String ADNETWORKS_KEYWORDS = "android games,game,casual games,entertainment,play games,free online games,gaming,applications,fun games,arcade games, smiley, smile, pop,kids";
	
	/**
	 * Read by the game-over dialog's cancel listener to decide whether to start a new game; the
	 * submit button clears it first.
	 */
	private boolean startNewGame = true;
	
	/**
	 * Result of this resume's rate-me check, so the SP2 dialog is not shown over the rate-me
	 * prompt.
	 */
	private boolean ratemeShown = false;
	
	public final boolean ADS_ENABLED =  Settings.ADS_ENABLED;
	
	private static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		// setTheme runs before super.onCreate and before any view exists, so the theme applies to
		// the window.
		setTheme(R.style.Theme_NoBackground);
		super.onCreate(icicle);

		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);
		reporter.CheckErrorsAndSendMailIfUserApproves(this);

		// Must be initialised before submitScore or the leaderboard and profile screens call
		// ScoreloopManagerSingleton.get().
		ScoreloopManagerSingleton.init(this, GAME_SECRET);

		// Getting screen dimensions in pixels
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Density comes from the width against a 320-pixel, 160-dpi baseline, e.g. 480 px wide
		// gives 480 / 320 * 160 = 240, and Y uses the same value so both axes scale alike.
		StatUtils.screenDensityX = metrics.widthPixels / 320.f * 160;
		StatUtils.screenDensityY = StatUtils.screenDensityX;

		StatUtils.screenWidthPix = metrics.widthPixels;
		StatUtils.screenHeightPix = metrics.heightPixels;

		StatUtils.screenWidthDip = StatUtils.pixelToDip_X(metrics.widthPixels);
		StatUtils.screenHeightDip = StatUtils
				.pixelToDip_Y(metrics.heightPixels);

		// Preferences must be opened before loadPreferences and loadCurProgress, which read from
		// mPrefs.
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

		Settings.MAIN_FONT = Typeface.createFromAsset(getAssets(),
				"fonts/mainfont.ttf");

		// The no-argument Handler binds to the looper of the thread that creates it, here the UI
		// thread, so messages from the game run their dialogs and screens on the UI thread.
		playGameHandler = createHandler();

		// The view has to exist before loadPreferences, because loadScoreForMode writes the loaded
		// scores into it.
		gameView = new BubbleSmileysSurfaceView(this, playGameHandler);
		
		// Mode 3 is used when no mode has been stored yet.
		Settings.currentGameMode = mPrefs.getInt(PREF_KEY_GAME_MODE, 3);
		lastMode = Settings.currentGameMode;

		didCheckRateMe = false;

		loadPreferences();

		loadCurProgress();

		// Built after the preferences load because createSettingsDialog picks its initial button
		// backgrounds from Settings; these instances are reused by onCreateDialog.
		settingsDialog = createSettingsDialog();
		helpDialog = createHelpDialog();
		exitDialog = createExitDialog();
		sp2Dialog = createSp2Dialog();

		parentView = new FrameLayout(this);
		 parentView.addView(gameView);
		
		// Devices under 400 pixels tall are flagged here.
		if(StatUtils.screenHeightPix < 400) isLdpiDevice = true;

		// Shake events go straight to the game view; any exception it throws is swallowed.
		shakeListener = new ShakeListener(this);
		shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				try {
					gameView.onShake();
				} catch (Exception e) {
				}
			}
		});

		setContentView(parentView);
		// Called after setContentView with the parent frame layout; empty here, so a subclass can
		// override it to add views on top of the game.
		onCreateAds(parentView);
	}
	
	protected void onCreateAds(FrameLayout parent)
	{
		
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart called");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart called");

		// The analytics session opens here and closes in onStop, so it spans the visible lifetime.
		FlurryAgent.onStartSession(this, FLURRY_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume called");

		// Reloads scores and switches each resume, reading back what onPause wrote.
		loadPreferences();
		
		// Must run first: it computes currentLaunch, which showSP2Dialog reads, and its result
		// stops the SP2 dialog from opening on the same resume.
		ratemeShown = checkRateMe();
		
		// Uses the stored launch count, e.g. a first run reads 0 and gets 1, so help shows; after
		// onPause stores 1, later resumes get 2 and skip it.
		showHelpOnFirstRun();
		showSP2Dialog();
		
		resumeGame();
		
		// Runs after resumeGame, so a return from score submission restarts the running game.
		restartIfAfterSubmission();
	}

	@Override
	protected void onPause() {

		// The game is paused before its state is read for saving; savePreferences also flushes the
		// progress bar into Settings first.
		pauseGame();
		savePreferences();
		saveCurProgress();
	
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// System.exit ends the process, so static state in Settings and the SoundManager singleton
		// does not carry over into a new activity instance.
		System.runFinalization();
		System.exit(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Dispatches game messages by msg.what; unknown codes do nothing.
	 */
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_GAME_OVER:
					// Any exception from cancelling the previous dialog is ignored, so the
					// game-over dialog still opens.
					if (currentDialog != null) {
						try {
							currentDialog.cancel();
						} catch (Exception e) {
						}
					}
					// Because its cancel listener calls removeDialog, each game over builds a
					// fresh dialog with the current scores.
					showDialog(DIALOG_GAME_OVER);
					break;
				case MESSAGE_RESUME:
					resumeGame();
					break;
				case MESSAGE_RESTART_SOUND_MANAGER:
					restartSoundManager();
					break;
				case MESSAGE_SHOWHIGHSCORES:
					showTopScores();
					break;
				case MESSAGE_SHOWPROFILE:
					showProfile();
					break;
				case MESSAGE_SHOWSETTINGS:
					showSettings();
					break;
				case MESSAGE_SHOWHELP:
					showHelp();
					break;
				case MESSAGE_RESTART:
					// Passes false, while the New Game menu item and the game-over dialog pass
					// true.
					restartGame(false);
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem newGame = menu.add(0, MENU_NEW_GAME, 0,
				getString(R.string.menu_new_game));
		newGame.setIcon(R.drawable.ic_menu_play_clip);

		MenuItem modeMenu = menu.add(0, MENU_MODE, 1,
				getString(R.string.menu_game_mode));
		modeMenu.setIcon(R.drawable.ic_menu_emoticons);

		MenuItem highscores = menu.add(0, MENU_HIGH_SCORES, 2,
				getString(R.string.menu_high_scores));
		highscores.setIcon(R.drawable.menu_highscores);

		MenuItem profile = menu.add(0, MENU_PROFILE, 3,
				getString(R.string.menu_profile));
		profile.setIcon(R.drawable.menu_profile);

		MenuItem settings = menu.add(0, MENU_SETTINGS, 4,
				getString(R.string.menu_settings));
		settings.setIcon(android.R.drawable.ic_menu_preferences);

		MenuItem submit = menu.add(0, MENU_SUBMIT, 5,
				getString(R.string.submit_score));
		submit.setIcon(android.R.drawable.ic_menu_upload);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the options menu while the in-game menu is showing or before the
		// game view exists.
		return (gameView != null && !gameView.isMenuShown()) ? super
				.onPrepareOptionsMenu(menu) : false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Flushes progress-bar state into Settings before any action, since several actions
		// restart the game or leave the activity.
		saveProgressBarSettings();

		switch (item.getItemId()) {
		case MENU_MODE:
			showChooseMode();
			break;
		case MENU_SETTINGS:
			showSettings();
			break;
		case MENU_HIGH_SCORES:
			showTopScores();
			break;
		case MENU_PROFILE:
			showProfile();
			break;
		case MENU_HELP:
			showHelp();
			break;
		case MENU_SUBMIT:
			submitScore();
			break;
		case MENU_NEW_GAME:
			restartGame(true);
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The builder is made for every id but only the rate-me case uses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_RATE_ME:
			// The rate-me prompt cannot be cancelled; Yes opens the app's store listing through a
			// market intent, and No only closes it, because checkRateMe has already stored that it
			// was shown.
			builder.setMessage(R.string.rateme_prompt)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent i = new Intent(Intent.ACTION_VIEW,
											Uri
													.parse("market://details?id=com.nordano.smileypops"));
									startActivity(i);
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
			dialog = builder.create();
			currentDialog = dialog;
			break;
		case DIALOG_SETTINGS:
			// Activity caches a dialog per id after its first onCreateDialog call, so later
			// showDialog calls reuse the same instance until removeDialog is called.
			dialog = settingsDialog;
			break;
		case DIALOG_GAMEMODE:
			dialog = createGameModeDialog();
			break;
		case DIALOG_GAME_OVER:
			dialog = createGameOverDialog();
			break;
		case DIALOG_HELP:
			dialog = helpDialog;
			break;
		case DIALOG_EXIT:
			dialog = exitDialog;
			break;
		case DIALOG_MUSIC:
			dialog = createMusicDialog();
			break;
		case DIALOG_SP2:
			dialog = sp2Dialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Missing keys give sound, music, vibration and trail on, shake sensitivity 50 and music 0.
	 */
	private void loadPreferences() { 

		// Retrieving last session scores
		loadScoresFromPrefs();

		// Sound and music
		Settings.soundOn = mPrefs.getBoolean(PREF_KEY_SOUND, true);
		// The music on/off switch is stored under PREF_KEY_AMBIENCE.
		Settings.musicOn = mPrefs.getBoolean(PREF_KEY_AMBIENCE, true);
		Settings.vibrateOn = mPrefs.getBoolean(PREF_KEY_VIBRATE, true);
		Settings.SHAKE_SENSITIVITY = mPrefs.getInt(
				PREF_KEY_SHAKE_SENSITIVITY, 50);
		Settings.SHOW_TRAIL = mPrefs.getBoolean(PREF_KEY_SHOWTRAIL, true);

		// The literal key must match the one savePreferences writes.
		Settings.currentMusic = mPrefs.getInt("CURRENT_MUSIC",
				0);
	}

	/**
	 * Modes 3, 4 and 5 are the ones with stored scores.
	 */
	public void loadScoresFromPrefs() {
		loadScoreForMode(3);
		loadScoreForMode(4);
		loadScoreForMode(5);
	}

	private void savePreferences() {
		// The progress bar writes to Settings before the editor opens.
		saveProgressBarSettings();

		// Saving last session scores
		SharedPreferences.Editor ed = mPrefs.edit();

		// Storing the count is what lets the next launch see one more, e.g. a first run stores 1
		// and the fifth launch reads 4, computes 5 and shows the rate-me prompt.
		ed.putInt(PREF_KEY_LAUNCH_NUMBER, currentLaunch);

		saveScoreForMode(3, ed);
		saveScoreForMode(4, ed);
		saveScoreForMode(5, ed);

		ed.putBoolean(PREF_KEY_SOUND, Settings.soundOn);
		ed.putBoolean(PREF_KEY_AMBIENCE, Settings.musicOn);
		ed.putBoolean(PREF_KEY_VIBRATE, Settings.vibrateOn);
		ed.putBoolean(PREF_KEY_SHOWTRAIL, Settings.SHOW_TRAIL);
		ed.putInt("CURRENT_MUSIC", Settings.currentMusic);
		ed.putInt(PREF_KEY_SHAKE_SENSITIVITY, Settings.SHAKE_SENSITIVITY);
		ed.putInt(PREF_KEY_GAME_MODE, Settings.currentGameMode);

		// commit writes synchronously, so the values are on disk before onPause returns.
		ed.commit();
	}

	/**
	 * Returns whether the rate-me prompt was shown. It reads the launch count only once per
	 * activity instance unless the prompt was just shown.
	 */
	private boolean checkRateMe() {

		boolean shown = false;
		if (!didCheckRateMe && mPrefs != null) {
			currentLaunch = mPrefs.getInt(PREF_KEY_LAUNCH_NUMBER, 0) + 1;
			Settings.currentLaunch = currentLaunch;
			Settings.rateMeDialogHasBeenShown = mPrefs.getBoolean(
					PREF_KEY_RATE_ME_DIALOG_SHOWN, false);

			// Show the rate me screen on 5th launch.
			if (currentLaunch >= 5 && !Settings.rateMeDialogHasBeenShown) {
				Settings.rateMeDialogHasBeenShown = true;
				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putBoolean(PREF_KEY_RATE_ME_DIALOG_SHOWN, true);
				ed.commit();
				// The flag is committed before the dialog opens, so leaving without answering
				// still keeps later launches from showing it.
				showDialog(DIALOG_RATE_ME);

				shown = true;
			} else {
				didCheckRateMe = true;
			}
		}
		return shown;
	}
	
	/**
	 * Shows help when the stored launch count is 0, which means no onPause has yet saved a count.
	 */
	private boolean showHelpOnFirstRun() {

		if (mPrefs != null) {
			int launchNumber = mPrefs.getInt(PREF_KEY_LAUNCH_NUMBER, 0) + 1;

			// Show help screen on 1st launch
			if (launchNumber <= 1) {
				showHelp();
				return true;
			}
		}
		return false;
	}
	
	private boolean showSP2Dialog() {

		if(mPrefs != null) {
			// currentLaunch, not the stored count: onPause stores it, so a resume within the first
			// launch would read 2.
			int launchNumber = currentLaunch;
			boolean sp2Shown = mPrefs.getBoolean("SP2_SHOWN", false);
			
			// Shows at most once, from the second launch on, and never on the resume that showed
			// the rate-me prompt; the flag is committed before showing.
			if(!ratemeShown && !sp2Shown && launchNumber > 1) {
				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putBoolean("SP2_SHOWN", true);
				ed.commit();
				showDialog(DIALOG_SP2);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads a score pair for one mode, decrypting each with the seed plus "curScore" or
	 * "bestScore" plus the mode. A missing key returns "NULL", and any decrypt or parse failure
	 * leaves both values at 0, because a failure on the current score also skips the best score.
	 * The results are pushed into the game view either way.
	 */
	private void loadScoreForMode(int mode) {
		int curScore = 0;
		int bestScore = 0;
		String scoreEncrypted;
		try {
			scoreEncrypted = mPrefs.getString(PREF_KEY_CUR_SCORE
					+ Integer.toString(mode), "NULL");
			String scoreDecrypted = Encryptor.decrypt(ENCRYPTION_SEED
					+ "curScore" + Integer.toString(mode), scoreEncrypted);
			curScore = Integer.valueOf(scoreDecrypted);

			String bestScoreEncrypted;
			bestScoreEncrypted = mPrefs.getString(PREF_KEY_BEST_SCORE
					+ Integer.toString(mode), "NULL");
			String bestScoreDecrypted = Encryptor.decrypt(
					ENCRYPTION_SEED + "bestScore"
							+ Integer.toString(mode), bestScoreEncrypted);
			bestScore = Integer.valueOf(bestScoreDecrypted);
		} catch (Exception e) {
		}

		gameView.setCurScore(curScore, mode);
		gameView.setBestScore(bestScore, mode);

	}

	/**
	 * Mirror of loadScoreForMode with the same key and seed strings; if encryption throws, the
	 * keys not yet written keep their previous stored values.
	 */
	private void saveScoreForMode(int mode, SharedPreferences.Editor ed) {

		int score = gameView.getCurScore(mode);
		int bestScore = gameView.getBestScore(mode);

		String scoreEncrypted;
		try {
			scoreEncrypted = Encryptor.encrypt(ENCRYPTION_SEED
					+ "curScore" + Integer.toString(mode), Integer
					.toString(score));
			ed.putString(PREF_KEY_CUR_SCORE + Integer.toString(mode),
					scoreEncrypted);

			String bestScoreEncrypted;
			bestScoreEncrypted = Encryptor.encrypt(ENCRYPTION_SEED
					+ "bestScore" + Integer.toString(mode), Integer
					.toString(bestScore));
			ed.putString(PREF_KEY_BEST_SCORE + Integer.toString(mode),
					bestScoreEncrypted);
		} catch (Exception e) {

		}

	}

	/**
	 * Saves the in-progress board, but only when the game view returns positions. Progress, shakes
	 * and level are written for modes 3 and 4, while positions go only under the current mode. Any
	 * exception skips the commit, so the whole batch is dropped.
	 */
	private void saveCurProgress() {
		String smileysPositions = gameView.getSmileysPositions();

		if (smileysPositions != null) {
			try {
				SharedPreferences.Editor ed = mPrefs.edit();
				String progressEncryptedSkilled;

				progressEncryptedSkilled = Encryptor.encrypt(
						ENCRYPTION_SEED + "currentProgress"
								+ Integer.toString(3),
						Integer
								.toString(Settings.numberOfUnitsLeftSkilledMode));
				ed.putString(PREF_KEY_PROGRESS
						+ Integer.toString(3),
						progressEncryptedSkilled);

				String progressEncryptedTimed;

				progressEncryptedTimed = Encryptor.encrypt(
						ENCRYPTION_SEED + "currentProgress"
								+ Integer.toString(4),
						Integer
								.toString(Settings.numberOfUnitsLeftTimeAttackMode));
				ed.putString(PREF_KEY_PROGRESS
						+ Integer.toString(4),
						progressEncryptedTimed);

				// Keyed by the current mode, e.g. mode 4 writes "CurrentPositions24", which
				// loadCurProgress reads back into SmileyPos_TimeAttack.
				ed.putString(PREF_KEY_SMILEYPOS + Integer.toString(Settings.currentGameMode), smileysPositions);
				ed.putInt(PREF_KEY_SHAKES + Integer.toString(3),
						GameMode.GET_SHAKES(3));
				ed.putInt(PREF_KEY_SHAKES + Integer.toString(4),
						GameMode.GET_SHAKES(4));

				ed.putInt(PREF_KEY_LEVEL + Integer.toString(3),
						Settings.currentLevelSkilledMode);
				ed.putInt(PREF_KEY_LEVEL
						+ Integer.toString(4),
						Settings.currentLevelTimeAttackMode);

				ed.commit();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Restores what saveCurProgress wrote. Positions fall back to "0" and levels to 1, and
	 * progress is applied only when it parses to more than 0, so a missing or failed value keeps
	 * the existing Settings value.
	 */
	private void loadCurProgress() {

		SmileyPos_Freestyle = mPrefs.getString(PREF_KEY_SMILEYPOS + Integer.toString(5), "0");
		SmileyPos_TimeAttack = mPrefs.getString(PREF_KEY_SMILEYPOS + Integer.toString(4), "0");
		SmileyPos_Skilled = mPrefs.getString(PREF_KEY_SMILEYPOS + Integer.toString(3), "0");

		// When nothing is stored, shakes default to Settings.SHAKES and levels to 1.
		Settings.shakesSkilledMode = mPrefs.getInt(PREF_KEY_SHAKES + Integer.toString(3), Settings.SHAKES);
		Settings.shakesTimeAttackMode = mPrefs.getInt(PREF_KEY_SHAKES + Integer.toString(4), Settings.SHAKES);

		Settings.currentLevelSkilledMode = mPrefs.getInt(PREF_KEY_LEVEL + Integer.toString(3), 1);
		Settings.currentLevelTimeAttackMode = mPrefs.getInt(PREF_KEY_LEVEL + Integer.toString(4), 1);

		// Both modes share one try, so a failure on mode 3 also skips mode 4.
		try {
			String progressEncryptedSkilled = mPrefs.getString(PREF_KEY_PROGRESS
					+ Integer.toString(3), "0");
			String progressDecryptedSkilled = Encryptor.decrypt(
					ENCRYPTION_SEED
							+ "currentProgress"
							+ Integer.toString(3),
					progressEncryptedSkilled);
			int progressSkilled = Integer.valueOf(progressDecryptedSkilled);
			if (progressSkilled > 0) {
				Settings.numberOfUnitsLeftSkilledMode = progressSkilled;
			}

			String progressEncryptedTimed = mPrefs.getString(PREF_KEY_PROGRESS
					+ Integer.toString(4), "0");
			String progressDecryptedTimed = Encryptor.decrypt(
					ENCRYPTION_SEED
							+ "currentProgress"
							+ Integer.toString(4),
					progressEncryptedTimed);
			int progressTimed = Integer.valueOf(progressDecryptedTimed);
			if (progressTimed > 0) {
				Settings.numberOfUnitsLeftTimeAttackMode = progressTimed;
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Pauses the game before showing; the dialog's cancel listener resumes it.
	 */
	public void showSettings() {
		pauseGame();
		currentDialog = settingsDialog;
		showDialog(DIALOG_SETTINGS);
	}

	/**
	 * Saves progress before the mode can change, because the positions key uses
	 * Settings.currentGameMode, then records lastMode for the mode dialog.
	 */
	public void showChooseMode() {
		pauseGame();
		saveCurProgress();
		currentDialog = modeDialog;
		lastMode = Settings.currentGameMode;
		showDialog(DIALOG_GAMEMODE);
	}

	/**
	 * Built once; each toggle writes straight into Settings and swaps its background, and the
	 * values are persisted on the next savePreferences. Cancelling resumes the game.
	 */
	protected Dialog createSettingsDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(
				R.layout.dialog_settings, null);
		final Dialog dialog = new Dialog(this, R.style.Dialog_TransparentCustom);
		dialog.setContentView(textEntryView);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				resumeGame();
			}
		});

		// Sound
		Button soundBox = (Button) textEntryView
				.findViewById(R.id.SoundCheckBox);
		int soundBgRes = (Settings.soundOn ? R.drawable.settings_sound_on : R.drawable.settings_sound_off);
		soundBox.setBackgroundResource(soundBgRes);
		soundBox.setTypeface(Settings.MAIN_FONT);
		soundBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings.soundOn = !Settings.soundOn;
				v.setBackgroundResource(Settings.soundOn ? R.drawable.settings_sound_on : R.drawable.settings_sound_off);
			}
		});

		// Music
		Button musicBox = (Button) textEntryView
				.findViewById(R.id.MusicCheckBox);
		int musicBgRes = (Settings.musicOn ? R.drawable.settings_music_on : R.drawable.settings_music_off);
		musicBox.setBackgroundResource(musicBgRes);
		musicBox.setTypeface(Settings.MAIN_FONT);
		musicBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling the settings dialog runs its resume listener before the music dialog
				// opens.
				dialog.cancel();
				showDialog(DIALOG_MUSIC);
			}
		});

		// Vibrate
		Button vibrateBox = (Button) textEntryView
				.findViewById(R.id.VibrateCheckBox);
		int vibrateBgRes = (Settings.vibrateOn ? R.drawable.settings_vibrate_on
				: R.drawable.settings_vibrate_off);
		vibrateBox.setBackgroundResource(vibrateBgRes);		
		vibrateBox.setTypeface(Settings.MAIN_FONT);
		vibrateBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings.vibrateOn = !Settings.vibrateOn;
				v.setBackgroundResource(Settings.vibrateOn ? R.drawable.settings_vibrate_on
						: R.drawable.settings_vibrate_off);
			}
		});

		// Trail
		Button fingerTrailBox = (Button) textEntryView
				.findViewById(R.id.TrailCheckBox);
		fingerTrailBox.setBackgroundResource(Settings.SHOW_TRAIL ? R.drawable.settings_trail_on : R.drawable.settings_trail_off);
		fingerTrailBox.setTypeface(Settings.MAIN_FONT);
		fingerTrailBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings.SHOW_TRAIL = !Settings.SHOW_TRAIL;
				v.setBackgroundResource(Settings.SHOW_TRAIL ? R.drawable.settings_trail_on : R.drawable.settings_trail_off);
			}
		});

		// Shake Sensitivity
		final TextView shakeBarTextView = (TextView) textEntryView
				.findViewById(R.id.seekbar_text);
		shakeBarTextView.setTypeface(Settings.MAIN_FONT);

		SeekBar sensitivityBar = (SeekBar) textEntryView
				.findViewById(R.id.SensitivitySeekBar);
		sensitivityBar.setMax(100);
		// The listener is attached before setProgress, so when setting the stored value changes
		// the bar it also fills in the label and updates ShakeListener.
		sensitivityBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						ShakeListener.setSensitivity(progress);
						String shakeValue = null;

						// Bands: 0-39 low, 40-74 medium, 75 and above high; e.g. 50 picks the
						// medium string, formatted with 50.
						if (progress < 40) {
							shakeValue = getString(R.string.shake_value_low);
						} else if (progress >= 40 && progress < 75) {
							shakeValue = getString(R.string.shake_value_meduim);
						} else {
							shakeValue = getString(R.string.shake_value_high);

						}
						String progressText = String.format(shakeValue,
								progress);
						shakeBarTextView.setText(progressText);

						Settings.SHAKE_SENSITIVITY = progress;
					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
		sensitivityBar.setProgress(Settings.SHAKE_SENSITIVITY);
		// end of sensitivity

		Button okButton = (Button) textEntryView
				.findViewById(R.id.MenuButtonOK);
		okButton.setTypeface(Settings.MAIN_FONT);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		// A touch outside cancels the dialog, which resumes the game.
		dialog.setCanceledOnTouchOutside(true);

		currentDialog = dialog;
		return dialog;
	}

	/**
	 * Each radio button writes Settings.currentGameMode as soon as it is checked. Cancelling
	 * reverts it to lastMode and removes the dialog so the next showing preselects afresh.
	 */
	protected Dialog createGameModeDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(
				R.layout.dialog_gamemode, null);
		final Dialog dialog = new Dialog(this, R.style.Dialog_TransparentCustom);
		dialog.setContentView(textEntryView);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// A dismissal keeps the running game's mode; OK has already moved lastMode to the
				// choice.
				Settings.currentGameMode = lastMode;
				resumeGame();
				removeDialog(DIALOG_GAMEMODE);
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		final RadioButton timeButton = (RadioButton) textEntryView
				.findViewById(R.id.btn_mode_timeattack);
		timeButton.setTypeface(Settings.MAIN_FONT);
		final RadioButton skillButton = (RadioButton) textEntryView
				.findViewById(R.id.btn_mode_skill);
		skillButton.setTypeface(Settings.MAIN_FONT);
		final RadioButton freeButton = (RadioButton) textEntryView.
				findViewById(R.id.btn_mode_free);
		freeButton.setTypeface(Settings.MAIN_FONT);
		
		// A mode other than 3, 4 or 5 leaves no button checked.
		if (Settings.currentGameMode == 4) {
			timeButton.setChecked(true);
		} else if (Settings.currentGameMode == 3) {
			skillButton.setChecked(true);
		} else if (Settings.currentGameMode == 5) {
			freeButton.setChecked(true);
		}
		
		timeButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only the becoming-checked callback changes the mode; the uncheck
						// callback is ignored.
						if (isChecked) {
							Settings.currentGameMode = 4;
						}
					}
				});
		skillButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Settings.currentGameMode = 3;
						}
					}
				});
		freeButton
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Settings.currentGameMode = 5;
				}
			}
		});

		Button okButton = (Button) textEntryView
				.findViewById(R.id.MenuButtonOK);
		okButton.setTypeface(Settings.MAIN_FONT);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The restart happens only if the mode differs from the one recorded in
				// showChooseMode(). lastMode takes the choice before cancel(), so the cancel
				// listener keeps it.
				boolean changed = lastMode != Settings.currentGameMode;
				lastMode = Settings.currentGameMode;
				dialog.cancel();
				// E.g. opened in mode 3, the player taps time attack (4): changed is true,
				// lastMode becomes 4, the cancel listener keeps 4 and resumes, and then the game
				// restarts.
				if (changed) {
					restartGame(false);
				}
			}
		});

		currentDialog = dialog;
		return dialog;
	}

	/**
	 * Music choices are 0-3, matching the button order. OK cancels first, which resumes the game
	 * and removes the dialog, then applies the choice: 3 turns music off and any other choice
	 * turns it on.
	 */
	protected Dialog createMusicDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(
				R.layout.dialog_music, null);
		final Dialog dialog = new Dialog(this, R.style.Dialog_TransparentCustom);
		dialog.setContentView(textEntryView);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				resumeGame();
				removeDialog(DIALOG_MUSIC);
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		final RadioButton polkkaButton = (RadioButton) textEntryView
				.findViewById(R.id.btnmus_polkka);
		polkkaButton.setTypeface(Settings.MAIN_FONT);
		final RadioButton jazzzButton = (RadioButton) textEntryView
				.findViewById(R.id.btnmus_jazzz);
		jazzzButton.setTypeface(Settings.MAIN_FONT);
		final RadioButton randomButton = (RadioButton) textEntryView
				.findViewById(R.id.btnmus_random);
		randomButton.setTypeface(Settings.MAIN_FONT);
		final RadioButton nomusButton = (RadioButton) textEntryView
				.findViewById(R.id.btnmus_nomus);
		nomusButton.setTypeface(Settings.MAIN_FONT);

		// A value outside 0-3 checks nothing; OK with nothing checked leaves currentMusic as it
		// was but sets musicOn to true.
		if (Settings.currentMusic == 0) {
			polkkaButton.setChecked(true);
		} else if (Settings.currentMusic == 1) {
			jazzzButton.setChecked(true);
		} else if (Settings.currentMusic == 2) {
			randomButton.setChecked(true);
		} else if (Settings.currentMusic == 3) {
			nomusButton.setChecked(true);
		}

		Button okButton = (Button) textEntryView
				.findViewById(R.id.MenuButtonOKm);
		okButton.setTypeface(Settings.MAIN_FONT);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				Settings.musicOn = true;
				if (polkkaButton.isChecked()) {
					Settings.currentMusic = 0;
				} else if (jazzzButton.isChecked()) {
					Settings.currentMusic = 1;
				} else if (randomButton.isChecked()) {
					Settings.currentMusic = 2;
				} else if (nomusButton.isChecked()) {
					Settings.musicOn = false;
					Settings.currentMusic = 3;
				}

				// The looping track is restarted or paused right away through the singleton, if
				// one exists.
				SoundManager sm = SoundManager.getInstance();
				if (sm != null) {
					if (Settings.musicOn) {
						sm.playLoopingSound(sm.getMusicId());
					} else {
						sm.pauseLoopingSounds();
					}
				}
			}
		});

		currentDialog = dialog;
		return dialog;
	}

	/**
	 * Shows the score as a percentage of the mode's best, computed in float and truncated, e.g. 45
	 * against 60 gives 75%. Submit is visible only at 100% or more, that is when the score reaches
	 * the best score.
	 */
	protected Dialog createGameOverDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(
				R.layout.dialog_game_over, null);
		final Dialog dialog = new Dialog(this, R.style.Dialog_TransparentCustom);
		dialog.setContentView(textEntryView);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {				
				// startNewGame is reset to true so the next game over defaults to restarting;
				// removeDialog makes the next one rebuild with new scores.
				if(startNewGame) {
					restartGame(true);
				}
				startNewGame = true;
				removeDialog(DIALOG_GAME_OVER);
			}
		});

		int score = gameView.getCurScore(Settings.currentGameMode);
		int bestScore = gameView.getBestScore(Settings.currentGameMode);
		int percent = (int) ((float)score * 100 / bestScore);

		String pString = Integer.toString(percent);
		pString += "%";

		TextView scoreView = (TextView) textEntryView
				.findViewById(R.id.game_over_score);
		scoreView.setText(String.format(getString(R.string.game_over_score),
				Integer.toString(score)));
		scoreView.setTypeface(Settings.MAIN_FONT);

		TextView scoreViewPercent = (TextView) textEntryView
				.findViewById(R.id.game_over_score_percent);
		scoreViewPercent.setText(String.format(
				getString(R.string.game_over_score_percent), pString));
		scoreViewPercent.setTypeface(Settings.MAIN_FONT);

		Button newGameButton = (Button) textEntryView
				.findViewById(R.id.btn_new_game);
		newGameButton.setTypeface(Settings.MAIN_FONT);

		newGameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startNewGame = true;
				dialog.cancel();
			}
		});

		Button submitScoreButton = (Button) textEntryView
				.findViewById(R.id.btn_submit_score);
		submitScoreButton.setTypeface(Settings.MAIN_FONT);

		submitScoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// startNewGame is cleared before cancel() because the cancel listener reads it;
				// AFTER_SUBMISSION makes onResume restart once the player returns.
				startNewGame = false;
				dialog.cancel();
				Settings.AFTER_SUBMISSION = true;
				submitScore();
			}
		});

		if (percent < 100) {
			submitScoreButton.setVisibility(View.GONE);
		} else {
			submitScoreButton.setVisibility(View.VISIBLE);
		}

		// Only the back key cancels this dialog, and cancelling starts a new game unless submit
		// was chosen.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);

		return dialog;
	}

	/**
	 * Built once in onCreate; both OK and cancel resume the game.
	 */
	protected Dialog createHelpDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.dialog_help,
				null);
		final Dialog dialog = new Dialog(this, R.style.Dialog_TransparentCustom);
		dialog.setContentView(textEntryView);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				resumeGame();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		Button helpOK = (Button) textEntryView
				.findViewById(R.id.btn_help_ok);
		helpOK.setTypeface(Settings.MAIN_FONT);

		helpOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resumeGame();
				dialog.cancel();
			}
		});

		return dialog;
	}
	
	/**
	 * Built once; its button opens another store listing and leaves the dialog open, while
	 * cancelling resumes the game.
	 */
	protected Dialog createSp2Dialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.dialog_sp2,
				null);
		final Dialog dialog = new Dialog(this, R.style.Dialog_TransparentCustom);
		dialog.setContentView(textEntryView);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				resumeGame();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		Button helpOK = (Button) textEntryView
				.findViewById(R.id.btn_help_ok);
		helpOK.setTypeface(Settings.MAIN_FONT);

		helpOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.nordano.smileypops2"));
				startActivity(i);
			}
		});

		return dialog;
	}

	/**
	 * Built once. Exit cancels (resuming the game) and then finishes, and onDestroy then ends the
	 * process; Remain only cancels.
	 */
	protected Dialog createExitDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.dialog_exit,
				null);
		final Dialog dialog = new Dialog(this, R.style.Dialog_TransparentCustom);
		dialog.setContentView(textEntryView);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				resumeGame();
			}
		});

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);

		TextView textExit = (TextView) textEntryView
				.findViewById(R.id.game_exit_view);
		textExit.setTypeface(Settings.MAIN_FONT);

		Button exitGameBtn = (Button) textEntryView
				.findViewById(R.id.btn_exit_game);
		exitGameBtn.setTypeface(Settings.MAIN_FONT);

		exitGameBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				finish();
			}
		});

		Button noBtn = (Button) textEntryView
				.findViewById(R.id.btn_remain_in_game);
		noBtn.setTypeface(Settings.MAIN_FONT);

		noBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		return dialog;
	}

	/**
	 * What the flag changes is decided inside the game view.
	 */
	public void restartGame(boolean shouldReset) {
		gameView.restartGame(shouldReset);
	}

	private void showTopScores() {

		// The leaderboard opens on the current mode and leaderboard 0.
		Intent intent = new Intent();
		intent.setClass(this, LeaderboardsScreenActivity.class);
		intent.putExtra("mode",
				Settings.currentGameMode);

		intent.putExtra("leaderboard",
				0);

		startActivity(intent);
	}

	/**
	 * Submits the mode's best score, not the current one, after updateScoreConstantly refreshes
	 * it. Level is the mode plus one, e.g. mode 4 gives level 5. The observer is registered on
	 * each call, so onScoreSubmit follows.
	 */
	private void submitScore() {
		int levelId = Settings.currentGameMode;

		gameView.updateScoreConstantly();
		pauseGame();
		double score = gameView.getBestScore(levelId);

		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);
		Score s = new Score(Double.valueOf(score), null);
		s.setLevel(levelId + 1);
		s.setMode(levelId);
		s.setResult(score);

		ScoreloopManagerSingleton.get().onGamePlayEnded(s, false);
	}

	private void showHelp() { 
		pauseGame();
		currentDialog = helpDialog;
		showDialog(DIALOG_HELP);
	}

	/**
	 * Pauses first, since the profile screen covers the game.
	 */
	private void showProfile() {
		pauseGame();
		startActivity(new Intent(this, ProfileScreenActivity.class));
	}

	private boolean isLdpiDevice = false;

	private View inMobiView = null;

	private final boolean IN_MOBI_AD_TEST_MODE = false;
	
	/**
	 * Combined with field names and mode numbers to form every encryption key; it must match the
	 * value used when the data was written, and the loaders fall back to zero when decrypting or
	 * parsing throws.
	 */
	private final String ENCRYPTION_SEED = "HjkhUU&^gh(*85HG0g";

	/**
	 * Both methods do nothing until the game thread exists; resume starts the thread before the
	 * shake listener, and pause stops them in the reverse order.
	 */
	private void resumeGame() {
		if (gameView != null && gameView.getGameThread() != null) {
			gameView.getGameThread().resumeGame();
			shakeListener.resume();
		}
	}

	private void pauseGame() {
		if (gameView != null && gameView.getGameThread() != null) {
			shakeListener.pause();
			gameView.getGameThread().pauseGame();
		}
	}

	private void restartSoundManager() {
		SoundManager soundManager = SoundManager.getInstance();

		try {
			// The order is stop, release, re-init with the handler, wire into the bubble factory
			// and the main menu, then restart music. Both must receive the new instance, or they
			// keep the released one.
			if (soundManager != null) {
				soundManager.stopAllPlayingSounds();
			}
			SoundManager.release();

			SoundManager.init(this, playGameHandler);
			soundManager = SoundManager.getInstance();

			setupSoundManager();

			if (soundManager != null && Settings.musicOn) {
				soundManager.playLoopingSound(soundManager.getMusicId());
			}
		} catch (Exception e) {
			// Only the message is logged; the restart is abandoned at whichever step threw.
			if (e != null) {
				if (e.getMessage() == null)
					Log.w(TAG, "e.getMessage() is null");
				else
					Log.w(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Hands the new SoundManager instance to the bubble factory and re-inits the main menu; any
	 * exception, for example from a missing thread, is ignored.
	 */
	private void setupSoundManager() {
		try {
			gameView.getGameThread().getBubbleFactory().setSoundManager(
					SoundManager.getInstance());
			gameView.getGameThread().getMainMenu().init();
		} catch (Exception e) {
		}
	}

	/**
	 * The flag is cleared before restarting, so the restart runs only once per submission.
	 */
	private void restartIfAfterSubmission() {
		if (Settings.AFTER_SUBMISSION) {
			Settings.AFTER_SUBMISSION = false;
			restartGame(true);
		}
	}

	/**
	 * Any exception along the chain is ignored, so this can be called before the game thread
	 * exists.
	 */
	private void saveProgressBarSettings() {
		try {
			gameView.getGameThread().getBubbleFactory().getGameProgressBar()
					.saveToSettings();
		} catch (Exception e) {
		}
	}

	/**
	 * Handles back only. When the view is not interactive, or checking throws, it returns false
	 * without calling super, so the default back handling does not run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (!gameView.isInteractive()) {
					return result;
				}
			} catch (Exception e) {
				return result;
			}

			// The first back press saves progress and opens the in-game menu. With that menu
			// showing, back opens the exit dialog, which alone decides whether to finish.
			if (gameView != null && !gameView.isMenuShown()) {
				saveCurProgress();
				saveProgressBarSettings();
				gameView.showMenu();
				return true;
			} else {
				if (gameView != null) {
					showDialog(DIALOG_EXIT);
					return true;
				}
			}
		}

		// Keys other than back go to the default handling.
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Status and error are not checked; the leaderboards open after every submission.
	 */
	public void onScoreSubmit(int status, Exception error) {
		showTopScores();
	}

}
