/*
 * Stand-in for the Domob ad SDK's banner view, which no registry serves. Ad services are not
 * rebuilt here: this banner is an empty view that shows no ad and fetches nothing.
 */
package cn.domob.android.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class DomobAdView extends FrameLayout {
	public DomobAdView(Context context, String publisherId, String size) {
		super(context);
	}
}
