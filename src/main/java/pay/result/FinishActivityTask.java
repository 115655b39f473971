/*
 * Runnable that closes the given Activity when run.
 */
package pay.result;

import android.app.Activity;

final class FinishActivityTask implements Runnable {

	final Activity activity;

	FinishActivityTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
