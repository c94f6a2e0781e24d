/*
 * Holds a loading dialog fragment that shows a spinning ProgressWheel with a message and an
 * optional typeface. It tells an optional LoadingProgressCallback when the dialog is finished or
 * cancelled. The wheel spins from dialog creation and on each onStart until onStop, and mIsRunning
 * mirrors that state.
 */
package com.dalnevel.hammerswing.custom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.dalnevel.hammerswing.R;
import com.todddavies.components.progressbar.ProgressWheel;

public class CustomDialogs {
	
	public interface LoadingProgressCallback {
		void finish();
		void cancel();
	}
	
	public static class LoadingProgress extends DialogFragment {
		private ProgressWheel pw_two ;
		
		private String mMsg = "Loding...";
		private boolean mIsRunning = false;
		private String mTextTypePath = "";
		private LoadingProgressCallback mCallback = null;
		
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			Dialog dialog =  new Dialog(getActivity());
			

			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			View v = inflater.inflate(R.layout.dialog_loding, null);
			pw_two = (ProgressWheel) v.findViewById(R.id.progressWheelMeasure);
		
			// An empty path, which is the default, keeps the wheel's own typeface. The path is
			// read only here, so calling setTextTypeface after creation has no effect.
			if(!mTextTypePath.equals("")) {
				pw_two.setTextTypeface(mTextTypePath);
			}
			pw_two.setText(mMsg);
			pw_two.spin();
			
			mIsRunning  = true;
			
			// Colour 0 is fully transparent, so only the inflated layout is visible.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.setCancelable(false); 
			dialog.setCanceledOnTouchOutside(false); 
			dialog.setContentView(v);
			return dialog;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			
			super.onCancel(dialog);
			if(mCallback != null) {
				mCallback.cancel();
			}
		}
		
		@Override
		public void onStart() {
			super.onStart();

			// Spins again when the screen comes back with the dialog still shown.
			pw_two.spin();
			mIsRunning = true;
		}
		
		@Override
		public void onStop() {
			super.onStop();

			pw_two.stopSpinning();
			mIsRunning = false;
	
		}
		
		/**
		 * Dismisses first, then notifies. A dismissal by any other route does not call the
		 * callback's finish().
		 */
		public void finish() {
			super.dismiss();
			if(mCallback != null) {
				mCallback.finish();
			}
		}
		
		public void setMsg(String msg) {
			mMsg = msg;
			
			// Before onCreateDialog the wheel is still null, so the message is only stored and is
			// applied when the dialog is built.
			if(pw_two != null) {
				pw_two.setText(mMsg);
			}
		}
		
		public boolean getIsRunnging() {
			return mIsRunning;
		}
		
		public void setTextTypeface(String path) {
			mTextTypePath = path;
		}
		
		public void registerLoadingProgressCallback(LoadingProgressCallback callback) {
			mCallback = callback;
		}
 
	}
	
}
