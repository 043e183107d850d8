package com.mivorio.dev601399.app1014738;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast.
 */
final class ErrorCallback implements Runnable {
	final Audio592651 activity;

	ErrorCallback(Audio592651 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
