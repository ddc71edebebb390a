/*
 * Draws the five-button start menu and turns taps on it into game actions. Button positions are
 * fixed in dip and converted to pixels in the constructor; init must run before tap or tapUp,
 * because it builds the pixel hit rectangles from bitmap sizes. tap records the touch-down point
 * and shows at most one button as pressed, and tapUp acts only when press and release fall in the
 * same button. The three mode buttons hide the menu, store a game mode in Settings and ask the
 * play handler to restart, while settings and help only send a message and leave the menu visible.
 */
package com.nordano.smileypops.lib;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.utils.SoundManager;
import com.nordano.utils.StatUtils;
import com.flurry.android.FlurryAgent;

public class MainMenu {
    private BubbleFactory bubbleFactory;
    private SoundManager soundManager;
    private BitmapManager bitmapManager;
    /**
     * Background drawable, drawn first at the origin so the buttons paint over it.
     */
    private int bgRef;
    private Handler playgameHandler;
    /**
     * Point of the last tap; tapUp compares it with the release point. Before any tap it is (0,0).
     */
    private Point lastTouchDown;

    /**
     * Set and read directly by other classes; tapUp clears it when a mode starts.
     */
    public boolean visible;

    // menu items
    private final int playClassicModeButtonRefUnpressed;
    /**
     * Each button has an unpressed and a pressed drawable; the Current field holds the one draw
     * uses, and tap and tapUp switch it.
     */
    private final int playClassicModeButtonRefPressed;
    private int playClassicModeButtonRefCurrent;
    /**
     * draw uses the dip point, while the pixel point feeds the hit rectangle built in init.
     */
    private final Point playClassicModeButtonTopLeftDip; // coordinates in dip
    private final Point playClassicModeButtonTopLeftPix; // coordinates in pixels
    /**
     * Null until init runs; tap and tapUp call contains on it.
     */
    private Rect playClassicModeButtonRectInPix;

    private final int playTimeAttackButtonRefUnpressed;
    private final int playTimeAttackButtonRefPressed;
    private int playTimeAttackButtonRefCurrent;
    private final Point playTimeAttackButtonTopLeftDip; // coordinates in dip
    private final Point playTimeAttackButtonTopLeftPix; // coordinates in pixels
    private Rect playTimeAttackButtonRectInPix;

    private final int playFreeStyleButtonRefUnpressed;
    private final int playFreeStyleButtonRefPressed;
    private int playFreeStyleButtonRefCurrent;
    private final Point playFreeStyleButtonTopLeftDip; // coordinates in dip
    private final Point playFreeStyleButtonTopLeftPix; // coordinates in pixels
    private Rect playFreeStyleButtonRectInPix;

    private final int settingsButtonRefUnpressed;
    private final int settingsButtonRefPressed;
    private int settingsButtonRefCurrent;
    private final Point settingsButtonTopLeftDip; // coordinates in dip
    private final Point settingsButtonTopLeftPix; // coordinates in pixels
    private Rect settingsButtonRectInPix;

    private final int helpButtonRefUnpressed;
    private final int helpButtonRefPressed;
    private int helpButtonRefCurrent;
    private final Point helpButtonTopLeftDip; // coordinates in dip
    private final Point helpButtonTopLeftPix; // coordinates in pixels
    private Rect helpButtonRectInPix;

    /**
     * Constructs menu object
     */
    public MainMenu() {
        bgRef = R.drawable.menu_bg_hdpi;
        lastTouchDown = new Point();
        visible = true;

        // init members
        playClassicModeButtonRefUnpressed = R.drawable.menu_btn_classical_mode;
        playClassicModeButtonRefPressed = R.drawable.menu_btn_classical_mode_pressed;
        playClassicModeButtonRefCurrent = playClassicModeButtonRefUnpressed;
        // All buttons share x = 85 dip and sit at y = 69, 145, 222, 299 and 372 dip, about 76 dip
        // apart.
        playClassicModeButtonTopLeftDip = new Point(85, 69);
        playClassicModeButtonTopLeftPix = new Point(StatUtils.dipToPixel_X(playClassicModeButtonTopLeftDip.x),
				StatUtils.dipToPixel_Y(playClassicModeButtonTopLeftDip.y));

        playTimeAttackButtonRefUnpressed = R.drawable.menu_btn_time_attack;
        playTimeAttackButtonRefPressed = R.drawable.menu_btn_time_attack_pressed;
        playTimeAttackButtonRefCurrent = playTimeAttackButtonRefUnpressed;
        playTimeAttackButtonTopLeftDip = new Point(85, 145);
        playTimeAttackButtonTopLeftPix = new Point(StatUtils.dipToPixel_X(playTimeAttackButtonTopLeftDip.x),
				StatUtils.dipToPixel_Y(playTimeAttackButtonTopLeftDip.y));

        playFreeStyleButtonRefUnpressed = R.drawable.menu_btn_free_style;
        playFreeStyleButtonRefPressed = R.drawable.menu_btn_free_style_pressed;
        playFreeStyleButtonRefCurrent = playFreeStyleButtonRefUnpressed;
        playFreeStyleButtonTopLeftDip = new Point(85, 222);
        playFreeStyleButtonTopLeftPix = new Point(StatUtils.dipToPixel_X(playFreeStyleButtonTopLeftDip.x),
				StatUtils.dipToPixel_Y(playFreeStyleButtonTopLeftDip.y));

        settingsButtonRefUnpressed = R.drawable.menu_btn_settings;
        settingsButtonRefPressed = R.drawable.menu_btn_settings_pressed;
        settingsButtonRefCurrent = settingsButtonRefUnpressed;
        settingsButtonTopLeftDip = new Point(85, 299);
        settingsButtonTopLeftPix = new Point(StatUtils.dipToPixel_X(settingsButtonTopLeftDip.x),
				StatUtils.dipToPixel_Y(settingsButtonTopLeftDip.y));

        helpButtonRefUnpressed = R.drawable.menu_btn_help;
        helpButtonRefPressed = R.drawable.menu_btn_help_pressed;
        helpButtonRefCurrent = helpButtonRefUnpressed;
        helpButtonTopLeftDip = new Point(85, 372);
        helpButtonTopLeftPix = new Point(StatUtils.dipToPixel_X(helpButtonTopLeftDip.x),
				StatUtils.dipToPixel_Y(helpButtonTopLeftDip.y));

    }

    public void init() {
        bitmapManager = BitmapManager.getInstance();
        soundManager = SoundManager.getInstance();

        // init buttons rects for future usage (tap event handling)

        int offset = StatUtils.dipToPixel_X(50);
        // Width and height come from the classic-mode bitmap and are used for all five rectangles,
        // so the buttons are treated as one size.
        int mainMenuButtonWidthPix = bitmapManager.getBitmapWidth(playClassicModeButtonRefCurrent) + offset;
        int mainMenuButtonHeightPix = bitmapManager.getBitmapHeight(playClassicModeButtonRefCurrent);

        // Each rectangle reaches offset pixels past both sides of the button but not beyond it
        // vertically: at one pixel per dip, with offset 50, x 85 and bitmap width 150, it spans 35
        // to 285. If the bitmap is taller than the gap between buttons the rectangles overlap, and
        // tap and tapUp take the first match in the order classic, time attack, free style,
        // settings, help.
        playClassicModeButtonRectInPix = new Rect(playClassicModeButtonTopLeftPix.x - offset,
				playClassicModeButtonTopLeftPix.y, playClassicModeButtonTopLeftPix.x
				+ mainMenuButtonWidthPix, playClassicModeButtonTopLeftPix.y + mainMenuButtonHeightPix);
        playTimeAttackButtonRectInPix = new Rect(playTimeAttackButtonTopLeftPix.x - offset,
				playTimeAttackButtonTopLeftPix.y, playTimeAttackButtonTopLeftPix.x
				+ mainMenuButtonWidthPix, playTimeAttackButtonTopLeftPix.y + mainMenuButtonHeightPix);
        playFreeStyleButtonRectInPix = new Rect(playFreeStyleButtonTopLeftPix.x - offset,
				playFreeStyleButtonTopLeftPix.y, playFreeStyleButtonTopLeftPix.x
				+ mainMenuButtonWidthPix, playFreeStyleButtonTopLeftPix.y + mainMenuButtonHeightPix);
        settingsButtonRectInPix = new Rect(settingsButtonTopLeftPix.x - offset, settingsButtonTopLeftPix.y,
				settingsButtonTopLeftPix.x + mainMenuButtonWidthPix, settingsButtonTopLeftPix.y
				+ mainMenuButtonHeightPix);
        helpButtonRectInPix = new Rect(helpButtonTopLeftPix.x - offset, helpButtonTopLeftPix.y,
				helpButtonTopLeftPix.x + mainMenuButtonWidthPix, helpButtonTopLeftPix.y + mainMenuButtonHeightPix);
    }

    public void draw(Canvas c) {
        try {
            // Nothing is drawn until init has set bitmapManager; buttons are drawn at their dip
            // coordinates while hit tests use the pixel rectangles, and an exception mid-draw is
            // swallowed, leaving that frame partly drawn.
            if (bitmapManager != null && c != null) {
                bitmapManager.drawBitmap(c, bgRef, 0, 0);

                bitmapManager.drawBitmap(c, playClassicModeButtonRefCurrent, playClassicModeButtonTopLeftDip.x,
						playClassicModeButtonTopLeftDip.y);
                bitmapManager.drawBitmap(c, playTimeAttackButtonRefCurrent, playTimeAttackButtonTopLeftDip.x,
						playTimeAttackButtonTopLeftDip.y);
                bitmapManager.drawBitmap(c, playFreeStyleButtonRefCurrent, playFreeStyleButtonTopLeftDip.x,
						playFreeStyleButtonTopLeftDip.y);
                bitmapManager.drawBitmap(c, settingsButtonRefCurrent, settingsButtonTopLeftDip.x,
						settingsButtonTopLeftDip.y);
                bitmapManager.drawBitmap(c, helpButtonRefCurrent, helpButtonTopLeftDip.x, helpButtonTopLeftDip.y);
            }
        } catch (Exception e) {

        }
    }

    public void tap(float x, float y) {
        int xInt = (int) x;
        int yInt = (int) y;
        // The down point is kept for tapUp; all buttons are reset first so only the button under
        // this point, if any, shows pressed, and the click sound plays only on a hit.
        lastTouchDown.set(xInt, yInt);

        // switch to default values
        playClassicModeButtonRefCurrent = playClassicModeButtonRefUnpressed;
        playTimeAttackButtonRefCurrent = playTimeAttackButtonRefUnpressed;
        playFreeStyleButtonRefCurrent = playFreeStyleButtonRefUnpressed;
        settingsButtonRefCurrent = settingsButtonRefUnpressed;
        helpButtonRefCurrent = helpButtonRefUnpressed;

        // and now - depending on current pos - switch "selects"

        if (playClassicModeButtonRectInPix.contains(xInt, yInt)) {
            playClassicModeButtonRefCurrent = playClassicModeButtonRefPressed;
            playHitButtonSound();
        } else if (playTimeAttackButtonRectInPix.contains(xInt, yInt)) {
            playTimeAttackButtonRefCurrent = playTimeAttackButtonRefPressed;
            playHitButtonSound();
        } else if (playFreeStyleButtonRectInPix.contains(xInt, yInt)) {
            playFreeStyleButtonRefCurrent = playFreeStyleButtonRefPressed;
            playHitButtonSound();
        } else if (settingsButtonRectInPix.contains(xInt, yInt)) {
            settingsButtonRefCurrent = settingsButtonRefPressed;
            playHitButtonSound();
        } else if (helpButtonRectInPix.contains(xInt, yInt)) {
            helpButtonRefCurrent = helpButtonRefPressed;
            playHitButtonSound();
        }

    }

    /**
     * Resets every button to unpressed, then acts only if both the release point and the stored
     * down point lie in the same rectangle, so sliding from one button to another, or off a
     * button, does nothing.
     */
    public void tapUp(float x, float y) {
        int xInt = (int) x;
        int yInt = (int) y;
        // switch to default values
        playClassicModeButtonRefCurrent = playClassicModeButtonRefUnpressed;
        playTimeAttackButtonRefCurrent = playTimeAttackButtonRefUnpressed;
        playFreeStyleButtonRefCurrent = playFreeStyleButtonRefUnpressed;
        settingsButtonRefCurrent = settingsButtonRefUnpressed;
        helpButtonRefCurrent = helpButtonRefUnpressed;

        // and now - depending on current pos - call corresponding event
        if (playClassicModeButtonRectInPix.contains(xInt, yInt)
				&& playClassicModeButtonRectInPix.contains(this.lastTouchDown.x, this.lastTouchDown.y)) {
            // The menu is hidden and the factory leaves menu mode even when no handler is set;
            // this throws unless setBubbleFactory was called first.
            visible = false;
            bubbleFactory.hideMenuMode();
            if (playgameHandler != null) {
                try {
                    // The mode is stored before MESSAGE_RESTART is sent, so the new game starts in
                    // this mode.
                    Settings.currentGameMode = 3; // classic mode
                    FlurryAgent.logEvent("MODE_CLASSIC");
                    playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART);
                } catch (Exception e) {

                }
            }
        } else if (playTimeAttackButtonRectInPix.contains(xInt, yInt)
				&& playTimeAttackButtonRectInPix.contains(this.lastTouchDown.x, this.lastTouchDown.y)) {
            visible = false;
            bubbleFactory.hideMenuMode();
            if (playgameHandler != null) {
                try {
                    // Stored before the restart message, just as classic stores 3 above.
                    Settings.currentGameMode = 4; // time attack mode
                    FlurryAgent.logEvent("MODE_TIME");
                    playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART);
                } catch (Exception e) {

                }
            }

        } else if (playFreeStyleButtonRectInPix.contains(xInt, yInt)
				&& playFreeStyleButtonRectInPix.contains(this.lastTouchDown.x, this.lastTouchDown.y)) {
            visible = false;
            bubbleFactory.hideMenuMode();
            if (playgameHandler != null) {
                try {
                    // Free style stores mode 5 and logs its own analytics event before restarting.
                    Settings.currentGameMode = 5; // free style mode
                    FlurryAgent.logEvent("MODE_FREESTYLE");
                    playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART);
                } catch (Exception e) {

                }
            }
        } else if (settingsButtonRectInPix.contains(xInt, yInt)
				&& settingsButtonRectInPix.contains(this.lastTouchDown.x, this.lastTouchDown.y)) {
            // Settings and help leave the menu visible and only post their message.
            if (playgameHandler != null) {
                try {
                    playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_SHOWSETTINGS);
                } catch (Exception e) {

                }
            }
        } else if (helpButtonRectInPix.contains(xInt, yInt)
				&& helpButtonRectInPix.contains(this.lastTouchDown.x, this.lastTouchDown.y)) {
            if (playgameHandler != null) {
                try {
                    playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_SHOWHELP);
                } catch (Exception e) {

                }
            }

        }
    }

    /**
     * Must be called before any mode button is released, since tapUp calls hideMenuMode on it.
     */
    public void setBubbleFactory(BubbleFactory bubbleFactory) {
        this.bubbleFactory = bubbleFactory;
    }

    /**
     * The handler receives MESSAGE_RESTART, MESSAGE_SHOWSETTINGS and MESSAGE_SHOWHELP; while it is
     * null, button releases send nothing.
     */
    public void setPlaygameHandler(Handler playgameHandler) {
        this.playgameHandler = playgameHandler;
    }

    /**
     * Silent until init has fetched the SoundManager.
     */
    private void playHitButtonSound() {
        if (soundManager != null) {
            soundManager.playShortSound(R.raw.hit_button);
        }
    }
}
