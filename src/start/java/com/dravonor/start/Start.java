/*
 * Runs the app without a device: main starts ParcelServer in this process, runs the nested Launch
 * test through JUnitCore, prints each failure's trace and exits with 0 on success or 1 otherwise.
 * Launch creates StartActivity, reads the intent it started, builds that screen with the same
 * intent, lets its background work finish, and prints the visible texts indented by the view tree.
 */
package com.dravonor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravonor.activity.home.StartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ParcelServer;

/**
 * Starts the app as Android would, under Robolectric: the server stand-in in-process, the
 * launcher activity, then the main screen it opens, whose texts are printed.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		ParcelServer server = ParcelServer.start();
		System.out.println("server stand-in at " + server.base());
		// Robolectric's Android runtime exists only inside its test runner, so the launch goes
		// through JUnit rather than being called directly.
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			Robolectric.buildActivity(StartActivity.class).setup();
			// The class is loaded from the component name of the intent StartActivity started, so
			// whichever screen it chooses is the one opened.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class
					.forName(next.getComponent().getClassName());
			Activity main = Robolectric.buildActivity(cls, next).setup().get();
			// 100 rounds of a 20 ms sleep and a main-looper idle, about two seconds, give other
			// threads time to post their results and let them run.
			for (int i = 0; i < 100; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("screen: " + cls.getSimpleName());
			print(main.getWindow().getDecorView(), "");
		}

		private static void print(View view, String indent) {
			// only what is on the screen: the pager's other page lies outside it
			if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println(indent + ((TextView) view).getText());
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				// Children get two more spaces only under a view with an id, so layout wrappers
				// without one add no depth.
				for (int i = 0; i < group.getChildCount(); i++)
					print(group.getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
			}
		}
	}
}
