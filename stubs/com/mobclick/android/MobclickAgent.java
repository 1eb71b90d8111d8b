/*
 * Stand-in for the Umeng analytics SDK's com.mobclick.android agent. No registry serves this
 * package; the served SDK has its agent in another package. Analytics services are not rebuilt
 * here: this agent records and sends nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
