package com.jalvazo.bot.lagugalaump3;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen under Robolectric, which stands in for the phone, and prints the texts it shows.
 * Not part of the normal test run: mvn -q test -Dtest=RunActivity -Dactivity=Audio547382
 */
@RunWith(RobolectricTestRunner.class)
public class RunActivity {

	static {
		// the phone binds the screens' services for real
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@Test
	public void run() throws Exception {
		String name = System.getProperty("activity", "Audio489480");
		Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		// the phone runs the services the screen starts (the playlist manager's load or expansion)
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started == null) {
				break;
			}
			Class<?> service = Class.forName(started.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent().destroy();
			}
		}
		System.out.println("== " + name);
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
