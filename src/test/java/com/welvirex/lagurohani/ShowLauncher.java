package com.welvirex.lagurohani;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** README's start command: runs the launcher under Robolectric (the Android host here) and prints its list. */
@RunWith(RobolectricTestRunner.class)
public class ShowLauncher {
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(ShowLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = LauncherTest.launcherList(activity);
		System.out.println(activity.getTitle());

		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  " + (i + 1) + ". " + list.getAdapter().getItem(i));
	}
}
