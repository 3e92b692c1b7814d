/*
 * These tests cover Comercial's own commercials and its rotation while the server is up. setUp
 * swaps in a Random that returns the field draw for any bound, so each test chooses what the next
 * draw gives.
 */
package com.garrolia.madn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComercialTest extends ServersUp
{
	Comercial comercial;
	int draw;

	@Before
	public void setUp()
	{
		comercial = activity.comercial;
		comercial.random = new Random()
		{
			public int nextInt(int bound)
			{
				return draw;
			}
		};
	}

	@Test
	public void ownCommercialsComeFromTheServerAndATapOpensTheirLink()
	{
		assertTrue(comercial.biComercialCreated);
		// The shares come from the third column of the catalogue, one for each app other than
		// madn.
		assertArrayEquals(new int[] { 30, 50 }, comercial.percantage);
		assertEquals("http://adverts.example/adverts/chess.png", shadowOf(comercial.webView[0]).getLastLoadedUrl());

		MainActivityTest.button(activity, 0).performClick();
		// A touch-up on the second commercial's WebView counts as a tap. It must open that app's
		// store link, set the clicked flag and close the dialog.
		comercial.webView[1].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.garrolia.sudoku", intent.getDataString());
		assertTrue(comercial.biComercialClicked);
		assertFalse(activity.dialog.isShowing());
	}

	@Test
	public void rotationShowsTheCommercialWhoseShareHoldsTheDrawEvery10Seconds()
	{
		// With shares of 30 and 50, a draw below 30 picks the first commercial, 30 to 79 the
		// second, and 80 or more the AdMob view. Here 29 picks the first.
		draw = 29;
		comercial.startComercial();
		assertSame(comercial.webView[0], comercial.getChildAt(0));

		draw = 30;
		// Ten seconds of main-looper time fire the next rotation, which draws again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertSame(comercial.webView[1], comercial.getChildAt(0));

		draw = 80;
		comercial.startComercial();
		assertSame(comercial.adView, comercial.getChildAt(0));
	}
}
