/*
 * Opens the store page named by a string resource, choosing the link form by which store
 * MarketUtils reports: an Amazon app link with web fallback, a looked-up id for an alternate
 * store, or a Google Play market link with web fallback.
 */
package com.Quasator.LaguJawa;

import android.content.Context;
import android.widget.Toast;

public class Market235057 {
	public void runIntent(final Context context) {
		final String sublink = context.getApplicationContext().getResources().getString(R.string.Market235057_sublink);
		if (MarketUtils.isAmazon()) {
			String amazonSubLink = MarketUtils.toAmazonId(sublink);
			if (amazonSubLink.length() > 0)
				MarketUtils.openUrl(context, "amzn://apps/" + amazonSubLink, "http://www.amazon.com/gp/mas/dl/" + amazonSubLink);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (MarketUtils.isAlternateStore()) {
			String id = MarketUtils.findStoreId(context, sublink);
			if (id != null && !id.equals("")) {
				MarketUtils.openUrl(context, id, id);
			}
		} else {
			// Web fallback: "details?..." or "developer?..." go under http store/apps, "dev?..."
			// under https store/apps, and anything else under http store.
			MarketUtils.openUrl(context, "market://" + sublink, !(sublink.startsWith("details?") || sublink.startsWith("developer?")) ? (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink) : "http://play.google.com/store/apps/" + sublink);
		}
	}
}
