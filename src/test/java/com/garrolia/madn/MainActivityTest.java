/*
 * These tests cover MainActivity's two buttons, the Commercial dialog, the AdMob fallback,
 * Comercial's setters and teardown, and they run with no server started. setUp builds the activity
 * through create, start and resume, then waits for its Banners thread. The static button helper is
 * shared with the other test classes to reach the buttons by index.
 */
package com.garrolia.madn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() throws Exception
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// join waits for the Banners thread started in onCreate, so it doesn't keep running into
		// the test.
		activity.banners.join();
	}

	static Button button(MainActivity activity, int index)
	{
		// The content's only child is the vertical LinearLayout: index 0 is Commercial and 1 is
		// Banners, in the order onCreate added them.
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	@Test
	public void startShowsButtonsAndCommercialButtonOpensDialogWithIt()
	{
		assertEquals("Commercial", button(activity, 0).getText().toString());
		assertEquals("Banners", button(activity, 1).getText().toString());

		button(activity, 0).performClick();
		assertTrue(activity.dialog.isShowing());
		// The decor view is the root of everything the dialog shows, so this proves the Comercial
		// sits in that dialog.
		assertSame(activity.dialog.getWindow().getDecorView(), activity.comercial.getRootView());

		// A second dialog takes the Comercial out of the first
		button(activity, 0).performClick();
		assertSame(activity.dialog.getWindow().getDecorView(), activity.comercial.getRootView());
	}

	// The servers' stand-in is down here: no own commercials
	@Test
	public void adMobAdIsShownAndTapOnItCancelsDialog()
	{
		button(activity, 0).performClick();
		Comercial comercial = activity.comercial;
		// No own commercials exist without the server, but AdView.loadAd reported the ad as
		// received.
		assertFalse(comercial.biComercialCreated);
		assertTrue(comercial.adViewLoaded);
		assertSame(comercial.adView, comercial.getChildAt(0));

		// AdView turns the click into onLeaveApplication, which Comercial must record and answer
		// by closing the dialog.
		comercial.adView.performClick();
		assertTrue(comercial.adMobcomercialClicked);
		assertFalse(activity.dialog.isShowing());
	}

	@Test
	public void withoutAdNorOwnCommercialsTextIsShownAndSettersThenInitAdMobNeedAllThree()
	{
		// This is a fresh Comercial outside any dialog, configured through setters instead of
		// initAdMob's arguments.
		Comercial comercial = new Comercial(activity);
		comercial.setActivity(activity);
		comercial.setAdSize(AdSize.BANNER);
		// With the ad unit id still unset, no AdView is made.
		comercial.initAdMob();
		assertNull(comercial.adView);

		comercial.initBIComercial(activity, "madn", "");
		// With neither an ad nor own commercials, startComercial falls back to a text view.
		comercial.startComercial();
		assertEquals("No commercial to display", ((TextView) comercial.getChildAt(0)).getText().toString());

		comercial.setAdMobID(MainActivity.ADMOB_ID);
		comercial.initAdMob();
		assertTrue(comercial.adMobCreated && comercial.adViewLoaded);
	}

	@Test
	public void getComercialTakesItOutOfItsParent()
	{
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(activity.comercial);
		// Detaching matters because addView on a view that still has a parent throws in Android.
		assertSame(activity.comercial, activity.comercial.getComercial(activity.comercial));
		assertNull(activity.comercial.getParent());
	}

	@Test
	public void onDestroyDestroysTheAdViewOnce()
	{
		// destroy on the controller runs onDestroy, which destroys the Comercial; the second call
		// below must not fail.
		controller.destroy();
		assertTrue(activity.comercial.destroyed);
		activity.comercial.destroy();

		// AdView.destroy dropped the listener, so the click no longer reaches Comercial.
		activity.comercial.adView.performClick();
		assertFalse(activity.comercial.adMobcomercialClicked);
	}
}
