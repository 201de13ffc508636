/*
 * Test run used as a launcher. It starts the server replacement, builds MainActivity with its tab
 * activities hosted, idles the main looper once, and prints the visible view tree of the current
 * tab, indented two spaces per level.
 */
package com.pelnevo.bookcollege;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app (README: mvn test -Dtest=AppLauncher): the server replacement, then the launcher activity, and prints the first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// The server must run first so that its host is set before the app makes requests.
		System.out.println("server replacement: " + TestServer.start());
		TestServer.hostLocalActivities();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// A condition that is already true idles the main looper exactly once before printing.
		TestServer.await(() -> true);
		System.out.println("MainActivity started, tab " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + ":");
		print(pager.getChildAt(pager.getCurrentItem()), "  ");
	}

	private static void print(View view, String indent) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id print no name; TextViews add their text in quotes.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
