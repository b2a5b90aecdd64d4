/* Stand-in for the AdMob SDK's banner view: a plain grey box of the banner's size once loadAd is
 * called. It serves no ad and reaches no network. */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	private AdSize size;

	public AdView(Activity activity, AdSize size, String publisherId)
	{
		super(activity);
		this.size = size;
	}

	public void loadAd(AdRequest request)
	{
		setBackgroundColor(Color.GRAY);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int)(size.width * density), (int)(size.height * density));
	}
}
