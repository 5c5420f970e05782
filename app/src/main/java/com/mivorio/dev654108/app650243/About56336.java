/*
 * Shows an About screen whose text and link buttons all come from string resources prefixed
 * About56336. The no-argument setContentView override supplies the about_us_main layout. onCreate
 * then titles the toolbar, fills the name, title and HTML description views, and wires up to five
 * link buttons, each only when its string is non-empty. Every button click goes through openLink,
 * which picks an opener via MarketUtils and reports failure with a toast. The other overrides give
 * fixed answers to MivorioActivity's configuration hooks or just call the superclass.
 */
package com.mivorio.dev654108.app650243;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About56336 extends MivorioActivity {
	int appNameRes = -1;
	private int pendingId = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.about_us_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Answers through the static parentChecker, which every instance of this class shares,
		// always passing the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "About";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array, so changing that
		// list is a resource edit rather than a code edit.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextureLimits.apply(this);
		// appNameRes is filled from AccentColors only while it still holds the -1 default.
		if (appNameRes == -1)
			appNameRes = AccentColors.getDefault(this);
		setToolbarTitle(R.string.About56336_activity_title);
                
		// Set static text fields
		TextView nameView = (TextView) findViewById(R.id.name);
		// Each view lookup is null-checked, so a layout variant that lacks a view skips that field
		// instead of crashing.
		if (nameView != null) {
			final String name = getString(R.string.About56336_name);
			// An empty resource string leaves the view's visibility as the layout declared it;
			// only non-empty text is set and made visible.
			if (!name.equals("")) {
				nameView.setText(name);
				nameView.setVisibility(View.VISIBLE);
			}
		}
		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			final String title = getString(R.string.About56336_title);
			if (!title.equals("")) {
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
		}
		TextView descriptionView = (TextView) findViewById(R.id.description);
		if (descriptionView != null) {
			final String description = getString(R.string.About56336_description);
			if (!description.equals("")) {
				// Html.fromHtml turns tags in the resource string into styled text, so the
				// description may carry markup while name and title are shown literally.
				descriptionView.setText(Html.fromHtml(description));
				descriptionView.setVisibility(View.VISIBLE);
			}
		}
		// Set button fields
		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
		// Buttons are looked up only when their container exists. The first non-empty link string
		// makes the container visible, and if all five strings are empty it keeps the layout's
		// visibility.
		if (buttonLayout != null) {
			ImageView facebookButton = (ImageView) findViewById(R.id.aboutUsFacebook);
			if (facebookButton != null) {
				// The URL is held in a final local so the anonymous click listener can capture it;
				// each button opens only its own URL.
				final String facebook = getString(R.string.About56336_facebook);
				if (!facebook.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					facebookButton.setVisibility(View.VISIBLE);
					facebookButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openLink(facebook);
						}
					});
				}
			}
			ImageView twitterButton = (ImageView) findViewById(R.id.aboutUsTwitter);
			if (twitterButton != null) {
				final String twitter = getString(R.string.About56336_twitter);
				if (!twitter.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					twitterButton.setVisibility(View.VISIBLE);
					twitterButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openLink(twitter);
						}
					});
				}
			}
			ImageView linkedInButton = (ImageView) findViewById(R.id.aboutUsLinkedIn);
			if (linkedInButton != null) {
				final String linkedin = getString(R.string.About56336_linkedin);
				if (!linkedin.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					linkedInButton.setVisibility(View.VISIBLE);
					linkedInButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openLink(linkedin);
						}
					});
				}
			}
			ImageView googlePlusButton = (ImageView) findViewById(R.id.aboutUsGooglePlus);
			if (googlePlusButton != null) {
				final String googlePlus = getString(R.string.About56336_googleplus);
				if (!googlePlus.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					googlePlusButton.setVisibility(View.VISIBLE);
					googlePlusButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openLink(googlePlus);
						}
					});
				}
			}
			ImageView websiteButton = (ImageView) findViewById(R.id.aboutUsWebsite);
			if (websiteButton != null) {
				final String website = getString(R.string.About56336_website);
				if (!website.equals("")) {
					buttonLayout.setVisibility(View.VISIBLE);
					websiteButton.setVisibility(View.VISIBLE);
					websiteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openLink(website);
						}
					});
				}
			}
		}
		// The ad banner is set up after the content fields, whichever of them ended up shown.
		AdBanner.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Routes a URL by kind. Market URLs go to MarketUtils.openMarketUrl, and a false result shows
	 * a toast naming the URL. Any other URL goes to MarketUtils.openUrl, where a missing handler
	 * activity arrives as ActivityNotFoundException and becomes a generic toast. Being final, this
	 * one path is shared by every link button and cannot be overridden.
	 */
	public final void openLink(String url) {
		if (MarketUtils.isMarketUrl(url)) {
			if (!MarketUtils.openMarketUrl(this, url)) {
				Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Try to activate pressed URL
			try {
				MarketUtils.openUrl(this, url);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * These lifecycle and menu overrides add no behaviour and only call through to
	 * MivorioActivity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * The switch has only a default branch, so every menu item is handled by the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
}
