/*
 * Launches the activity and lets it run for 300 ms. It then checks the full-screen window flags
 * and that the game thread is alive with the main menu showing. Native graphics mode lets the test
 * draw one frame into an off-screen bitmap and read its pixels back, so the classic button can be
 * told apart from the menu backdrop. Last, it checks the banner view at the bottom of the parent
 * layout.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.graphics.BitmapManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The launcher opens full screen, the game thread draws the main menu, the banner shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {

	private GameDriver game;

	@After
	public void stopGame() {
		// The check covers a launch that threw before game was set.
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void launcherOpensFullScreenWithMainMenuAndBanner() {
		game = GameDriver.launch();
		game.runFor(300);

		Window window = game.activity().getWindow();
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(game.thread().isAlive());
		assertTrue(game.thread().getMainMenu().visible);

		// the frame shows the classic button over the menu backdrop, at the button's place (85, 69)
		Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		game.thread().doDraw(new Canvas(frame));
		BitmapManager bitmaps = BitmapManager.getInstance();
		Bitmap backdrop = bitmaps.getBitmap(R.drawable.menu_bg_hdpi);
		Bitmap button = bitmaps.getBitmap(R.drawable.menu_btn_classical_mode);
		int differing = 0;
		int opaque = 0;
		// Only fully opaque button pixels are counted. The alpha is the top byte, and the unsigned
		// shift yields 255 for it, where a signed shift would yield -1.
		for (int x = 0; x < button.getWidth(); x++) {
			for (int y = 0; y < button.getHeight(); y++) {
				if (button.getPixel(x, y) >>> 24 == 255) {
					opaque++;
					if (frame.getPixel(85 + x, 69 + y) != backdrop.getPixel(85 + x, 69 + y)) {
						differing++;
					}
				}
			}
		}
		assertTrue(opaque > 0);
		// More than half of the opaque pixels must differ from the backdrop; for example, 1000
		// opaque needs at least 501 differing. This allows for button pixels that happen to match
		// the backdrop's colour.
		assertTrue(differing > opaque / 2);

		ViewGroup parent = game.parentView();
		// The banner is taken to be the parent's last child; assertNotSame rules out a parent
		// whose only child is the game view.
		View banner = parent.getChildAt(parent.getChildCount() - 1);
		assertNotSame(game.view(), banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Its bottom edge equals the parent's height, so it sits at the very bottom.
		assertEquals(parent.getHeight(), banner.getBottom());
		assertTrue(banner.getHeight() > 0);
	}
}
