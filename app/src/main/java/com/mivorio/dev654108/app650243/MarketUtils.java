package com.mivorio.dev654108.app650243;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. This is the Play build: store links are market:// deep links, opened through
 * ACTION_VIEW, with the store's web page when no app takes them.
 */
public final class MarketUtils {
	private static final String MARKET = "market://";

	private MarketUtils() {
	}

	public static boolean isAmazon() {
		return false;
	}

	public static boolean isAlternateStore() {
		return false;
	}

	/** The Amazon deep link id of a Play sublink: an app's page, or a search for a developer; "" for any other sublink. */
	public static String getAmazonId(String sublink) {
		if (sublink.startsWith("details?id="))
			return "android?p=" + sublink.substring("details?id=".length());
		if (sublink.startsWith("developer?id="))
			return "android?s=" + sublink.substring("developer?id=".length());
		return "";
	}

	/** The store link of a sublink when an installed app takes it, else null. */
	public static String resolveStoreLink(Context context, String sublink) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET + sublink));
		return intent.resolveActivity(context.getPackageManager()) != null ? MARKET + sublink : null;
	}

	/** Opens uri, or webUrl when no app takes uri; a toast tells when neither opens. */
	public static void openLink(Context context, String uri, String webUrl) {
		try {
			openUrl(context, uri);
		} catch (ActivityNotFoundException e) {
			try {
				openUrl(context, webUrl);
			} catch (ActivityNotFoundException webNotFound) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static boolean isMarketUrl(String url) {
		return url.startsWith(MARKET);
	}

	/** False when no app takes the market URL. */
	public static boolean openMarketUrl(Context context, String url) {
		try {
			openUrl(context, url);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Throws ActivityNotFoundException when no app takes the URL. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
