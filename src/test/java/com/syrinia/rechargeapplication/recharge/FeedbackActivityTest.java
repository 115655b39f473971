/*
 * Starts the feedback screen under Robolectric with a result extra holding a type "1" feedback, an
 * empty reply and no replies. It checks that choosing the other type hides the not-received
 * section, choosing not-received shows it again, and the back button finishes the activity.
 */
package com.syrinia.rechargeapplication.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.syrinia.rechargeapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 9: the feedback screen's type choice and back button. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Test
	public void theTypeChoiceShowsOrHidesTheNotReceivedPartAndBackCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
				.putExtra("result", "{\"feedback\":{\"type\":\"1\",\"reply\":\"\"},\"replies\":[]}");
		// setup() carries the activity through create, start and resume, so its views exist before
		// the clicks.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		View notReceived = feedback.findViewById(R.id.layout_notReceived);
		feedback.findViewById(R.id.type_other).performClick();
		assertEquals(View.GONE, notReceived.getVisibility());
		feedback.findViewById(R.id.type_notReceived).performClick();
		assertEquals(View.VISIBLE, notReceived.getVisibility());
		feedback.findViewById(R.id.back).performClick();
		assertTrue(feedback.isFinishing());
	}
}
