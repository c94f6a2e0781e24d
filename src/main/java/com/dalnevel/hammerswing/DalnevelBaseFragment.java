/*
 * Loads a bold typeface from assets once per fragment and applies it to every TextView under the
 * host activity's content view.
 */
package com.dalnevel.hammerswing;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DalnevelBaseFragment extends Fragment {

	private static final String TYPEFACE_NAME = "NANUMGOTHICBOLD.TTF";
	
	protected Typeface typeface = null;
	
	/**
	 * Needs an attached activity, since getActivity() supplies the assets.
	 */
	public void loadTypeface() {
		if(typeface == null) {
			typeface = Typeface.createFromAsset(getActivity().getAssets(), TYPEFACE_NAME);
		}
	}
	
	/**
	 * Recurses depth-first; Buttons and EditTexts are TextViews, so they get the font too.
	 */
	void setGlobalFont(ViewGroup root)
	{
		for (int i = 0; i < root.getChildCount(); i++)
		{
		    View v = root.getChildAt(i);
		    if (v instanceof TextView)
		    {
		        TextView tv = (TextView) v;
		        tv.setTypeface(typeface);
		    }
		    else if (v instanceof ViewGroup)
		        setGlobalFont((ViewGroup) v);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.loadTypeface();
		
		// Covers the whole activity content, not only this fragment's views, and changes only the
		// views present at this point.
		ViewGroup root = (ViewGroup) getActivity().findViewById(android.R.id.content);
		this.setGlobalFont(root);
	}
	
}
