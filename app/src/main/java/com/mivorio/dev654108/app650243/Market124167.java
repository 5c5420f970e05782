package com.mivorio.dev654108.app650243;

import android.content.Context;
import android.widget.Toast;

public class Market124167 {
public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		final String sublink = appContext.getResources().getString(R.string.Market124167_sublink);
		if (MarketUtils.isAmazon()) {
			final String id = MarketUtils.getAmazonId(sublink);
			// An empty Amazon id shows a toast instead of opening a link.
			if (id.length() > 0)
				MarketUtils.openLink(context, "amzn:" + "//apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (MarketUtils.isAlternateStore()) {
			final String alternateStoreLink = MarketUtils.resolveStoreLink(context, sublink);
			// A null or empty resolved link does nothing and shows no message.
			if (alternateStoreLink != null && !alternateStoreLink.equals(""))
				MarketUtils.openLink(context, alternateStoreLink, alternateStoreLink);
		} else {
			MarketUtils.openLink(context, "market:" + "//" + sublink, !sublink.startsWith("details?") && !sublink.startsWith("developer?") ? "http://play.google.com/store/" + sublink : "http://play.google.com/store/apps/" + sublink);
		}
	}
}
