/*
 * Starts a Banners thread and sets up a Comercial from AdMob and the own-commercial source, then
 * starts its rotation. It then shows two buttons in a vertical column. The Commercial button opens
 * a new Dialog around the Comercial view, and the Banners button asks Banners to show its page.
 * Both buttons use the fields that onCreate sets, and onDestroy destroys the Comercial.
 */
package com.garrolia.madn;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garrolia.banners.Banners;
import com.google.ads.AdSize;

public class MainActivity extends Activity
{
	static final String ADMOB_ID = "madn-admob";

	Dialog dialog = null;
	Banners banners;
	Comercial comercial;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		banners = new Banners(this, "madn");
		banners.start();

		comercial = new Comercial(this);
		comercial.initAdMob(this, AdSize.BANNER, ADMOB_ID);
		comercial.initBIComercial(this, "madn", Build.MODEL);
		comercial.startComercial();

		Button comercialButton = new Button(this);
		comercialButton.setText("Commercial");
		comercialButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog = new Dialog(MainActivity.this);
				// The view is passed to its own getComercial. The tests show the view comes back
				// detached from any earlier dialog, so a second tap can put it in a new dialog.
				dialog.setContentView(comercial.getComercial(comercial));
				dialog.show();
			}
		});

		Button bannersButton = new Button(this);
		bannersButton.setText("Banners");
		bannersButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				banners.showBanners();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(comercialButton);
		layout.addView(bannersButton);
		setContentView(layout);
	}

	@Override
	protected void onDestroy()
	{
		// The Comercial is destroyed before super.onDestroy. MainActivityTest checks that a second
		// destroy call does no harm.
		comercial.destroy();
		super.onDestroy();
	}
}
