/*
 * Starts the activity whose class name is in the "activity" system property, through Robolectric's
 * full create-start-resume setup, and prints its class and title. It then walks the view tree
 * depth first from the window's decor view. Each view prints on one line, indented two spaces per
 * level, with its simple class name. A resource entry name is added when the view has an id, the
 * text for a TextView, and the last loaded URL for a WebView.
 */
package com.ring3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: opens the activity named by -Dactivity as the app does and prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
	@Test
	public void show() throws Exception {
		// With the property unset, Class.forName gets null and throws before any activity is
		// built.
		Class<? extends Activity> activityClass = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass).setup().get();
		System.out.println("== " + activityClass.getName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView(), "");
	}

	private void print(View view, String strIndent) {
		String strLine = strIndent + view.getClass().getSimpleName();
		// Views without an id skip the lookup, which needs an id to name.
		if (view.getId() != View.NO_ID) {
			strLine += " #" + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof TextView) {
			strLine += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof WebView) {
			strLine += " " + shadowOf((WebView) view).getLastLoadedUrl();
		}
		System.out.println(strLine);
		// The recursion adds two spaces per level, so the indent shows the nesting.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), strIndent + "  ");
			}
		}
	}
}
