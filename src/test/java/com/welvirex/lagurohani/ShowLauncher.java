/*
 * Prints as text what a user would see walking through the app: the launcher's title and entries,
 * then, for each entry, the screen it opens, its rows with the playing one marked, and the playing
 * track with its times. Services run through a ServiceHarness, so each screen's playback really
 * starts and two seconds of it elapse before the screen is read. Afterwards playback is stopped,
 * the screen is destroyed and everything settles before the next tap.
 */
package com.welvirex.lagurohani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * README's start command: runs the launcher under Robolectric (the Android host here), prints its
 * list, then opens each screen from it as a tap does and prints what the screen shows. The
 * playlists' remote tracks come from the stand-in server of stubs/ on its default port.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowLauncher {
	/**
	 * Runs the test below through JUnit and exits with 0 only if it passed.
	 */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(ShowLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws Exception {
		// Robolectric logs every broadcast: this prints only what the screens show.
		PrintStream out = System.out;
		// The real stream is kept in out above; everything else written to System.out goes
		// nowhere.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		// System.out is already the discarding stream here, so error output is dropped too.
		System.setErr(System.out);
		HttpServer server = ShoutcastServer.start(ShoutcastServer.DEFAULT_PORT);
		// MediaPlayer is Robolectric's: every track plays as one minute of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		// AudioService is given last, so binds made with an action intent reach it.
		ServiceHarness services = new ServiceHarness(AudioCacheService.class, AudioService.class);
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = LauncherTest.launcherList(launcher);
		out.println(launcher.getTitle());

		// Entries are numbered from 1.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.println("  " + (i + 1) + ". " + list.getAdapter().getItem(i));

		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView supplies a row view as a real tap would have one; the position and the id
			// are both i.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Intent start = shadowOf(launcher).getNextStartedActivity();
			// The screen is built with the launcher's own intent, so its extras reach the screen.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup();
			Activity screen = controller.get();
			// Playback starts, then two seconds pass, so the times show progress.
			services.play(2000);
			out.println();
			out.println("[" + screen.getTitle() + "] (" + screen.getClass().getSimpleName() + ")");
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			// The lookup below needs a view holder for every row, which exists only after a
			// measure and layout; the 3000-pixel height must fit all the rows.
			rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
			rows.layout(0, 0, 480, 3000);

			for (int row = 0; row < rows.getAdapter().getItemCount(); row++) {
				View item = rows.findViewHolderForAdapterPosition(row).itemView;
				// "> " marks the row whose now-playing indicator is visible.
				out.println("  " + (item.findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE ? "> " : "  ")
						+ ((TextView) item.findViewById(R.id.row_title)).getText());
			}
			out.println("  playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText() + "  "
					+ ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
					+ ((TextView) screen.findViewById(R.id.time_total)).getText());
			// Playback is stopped through the service's stop action before the screen is torn
			// down.
			services.get(AudioService.class).onStartCommand(new Intent(services.get(AudioService.class).getStopAction()), 0, 0);
			controller.pause().stop().destroy();
			// Lets the stop and teardown work finish before the next entry is opened.
			services.settle();
		}
		// A delay of 0 stops the server without waiting for exchanges in progress.
		server.stop(0);
	}
}
