// The start command: runs the app under Robolectric from MainActivity, with the replacement servers, and prints the screen.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrinia.rechargeapplication.CountrySelectDialog;
import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.PrivacyPolicyDialog;
import com.syrinia.rechargeapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Started by `mvn -B test -Dtest=StartApp [-Dcountry=NAME]`: launches MainActivity as Android would,
 * walks the first run (agrees to the privacy policy, picks the country, 刚果金 by default) and
 * prints the visible texts of the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println(run(System.getProperty("country", "刚果金")));
	}

	/** Starts the app, walks the first run if it is one, and returns the screen's visible texts. */
	public static String run(String country) throws Exception {
		Servers.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		PrivacyPolicyDialog privacy = (PrivacyPolicyDialog) main.getSupportFragmentManager().findFragmentByTag("privacyDialog");
		if (privacy != null) {
			privacy.getView().findViewById(R.id.agree).performClick();
			idle();
			CountrySelectDialog picker = (CountrySelectDialog) main.getSupportFragmentManager().findFragmentByTag("selectCountryDialog");
			ListView list = picker.getView().findViewById(R.id.listView);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (((TextView) row.findViewById(R.id.countryName)).getText().toString().equals(country))
					row.performClick();
			}
			idle();
		}
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			idle();
		}
		StringBuilder screen = new StringBuilder();
		texts(main.getWindow().getDecorView(), screen);
		return screen.toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() == 0 && text instanceof EditText && text.getHint() != null ? "(" + text.getHint() + ")" : text.getText().toString();
			if (shown.trim().length() > 0)
				out.append(shown.trim()).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
