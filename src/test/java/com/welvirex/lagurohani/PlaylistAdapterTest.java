/*
 * Binds a four-track playlist (asset, two remote files, a live stream) with track 2 current to a
 * PlaylistAdapter inside a laid-out RecyclerView. groups() then builds each row's context menu and
 * returns its group ids. The test's own listener always adds a group-6 entry, so the other ids
 * show what the adapter adds for each kind of track.
 */
package com.welvirex.lagurohani;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Which context-menu entries a row offers for which track kind, and which row a tap plays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<String>();
	private RecyclerView list;

	@Test
	public void rowsOfferCacheEntriesOnlyForCacheableTracks() {
		Playlist playlist = new Playlist.PlaylistExpander(app).expand(
				new String[] { "a.wav", "http://localhost/b.wav", "http://localhost/c.wav", "http://localhost/live" },
				new String[] { "A", "B", "C", "Live" }, new String[] { "", "", "", "" },
				new String[] { "ASSET", "FILE", "FILE", "STREAM" }).build();
		// Rows 1 and 2 are both remote files, so their menus differ only by row 2 being current.
		playlist.setCurrentIndex(2);
		PlaylistAdapter adapter = new PlaylistAdapter(app, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int index) {
				calls.add("click " + index);
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateTrackContextMenu(ContextMenu menu, int index) {
				// The item id carries the row index, which groups() checks on every entry.
				menu.add(6, index, 0, "info");
			}
		}, playlist, R.layout.audio_list_row_audio309233);
		list = new RecyclerView(app);
		list.setLayoutManager(new LinearLayoutManager(app));
		list.setAdapter(adapter);
		// RecyclerView creates view holders only after measure and layout. At 1600 px tall, all
		// four rows get one.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);

		assertEquals("6", groups(0));
		assertEquals("6 14 18 11 12 13 19", groups(1));
		assertEquals("6 16 17 18 11 12 13 19", groups(2));
		// The live stream, like the asset, gets only the listener's entry.
		assertEquals("6", groups(3));

		// A tap on row 3 must reach the ItemClickListener with index 3.
		list.findViewHolderForAdapterPosition(3).itemView.performClick();
		assertEquals("[click 3]", calls.toString());
	}

	/** The group ids of the row's context menu; every entry's item id must be the row index. */
	private String groups(int index) {
		// A real menu builder, so the adapter's entries are added as they would be on a long
		// press.
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			assertEquals(index, menu.getItem(i).getItemId());
			groups.append(i > 0 ? " " : "").append(menu.getItem(i).getGroupId());
		}
		return groups.toString();
	}
}
