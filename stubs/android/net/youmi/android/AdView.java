// Stand-in for the Youmi ad SDK (net.youmi.android): an empty view in the ad's place that fetches no ad.
package net.youmi.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}
}
