/*
 * Robolectric tests pin down Playlist and AudioItem behaviour: play order in shuffle and
 * sequential modes, how repeat modes treat the ends, index lookups, the two kinds of identity, and
 * parcelling.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist rules the pages and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds size FILE items whose URL and title both carry their index, so lookups can be checked
	 * against known positions.
	 */
	private static Playlist playlist(String id, int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("http://localhost:8765/media/" + i + ".ogg", "Track " + i, "", AudioItem.TrackType.FILE));
		}
		return new Playlist(id, "Title", items);
	}

	@Test
	public void shuffleOrdersPlayUntilSequentialComesBack() {
		Playlist playlist = playlist("p", 6);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		// A fresh playlist has no current item (see lookupsAndIdentity), so six automatic advances
		// are expected to visit each track once before advance reports the end.
		while (playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(6, played.size());
		// Back in sequential mode the order is plain indices again: 2 advances to 3, and two steps
		// back give 1.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, playlist.getCurrentIndex());
		playlist.previous();
		playlist.previous();
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void repeatModesDecideTheEnds() {
		Playlist playlist = playlist("p", 3);
		playlist.setCurrentIndex(2);
		// With the initial repeat mode, a manual advance past the last track is refused and the
		// index stays at 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Repeating one track keeps index 2 on an automatic advance, yet advance still reports
		// success.
		assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Repeating all tracks wraps both ways: 2 goes to 0, and previous from 0 returns to 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void lookupsAndIdentity() {
		Playlist playlist = playlist("p", 3);
		assertNull(playlist.getItem(3));
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getCurrentItem());
		assertFalse(playlist.isCurrentIndex(-1));
		AudioItem second = playlist.getItem(1);
		// indexOf needs URL and title to match, while indexOfUrl needs only the URL.
		assertEquals(1, playlist.indexOf(new AudioItem(second.url, second.title, "", AudioItem.TrackType.FILE)));
		assertEquals(-1, playlist.indexOf(new AudioItem(second.url, "Other", "", AudioItem.TrackType.FILE)));
		assertEquals(1, playlist.indexOfUrl(second.url));
		assertFalse(AudioItem.areSame(null, second));
		assertFalse(second.isSameAs(AudioItem.empty()));
		// An empty item matches nothing, not even another empty item.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));

		Playlist copy = playlist("p", 3);
		assertFalse(playlist.isSameAs(null));
		// isSameAs compares playlists by id alone, so a one-track playlist with the same id
		// matches, while equals also depends on the items.
		assertTrue(playlist.isSameAs(playlist("p", 1)));
		assertFalse(playlist.equals(playlist("p", 1)));
		assertTrue(playlist.equals(copy));
		copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// A shuffle can leave the order unchanged, so it repeats until the order differs; equals
		// must still hold, so it ignores shuffle order.
		while (copy.isIdenticalTo(playlist)) {
			copy.shuffle();
		}
		assertTrue(playlist.equals(copy));
	}

	@Test
	public void audioItemsCrossAParcel() {
		AudioItem item = new AudioItem("one.ogg", "Spoken one", "A voice sample", AudioItem.TrackType.ASSET);
		item.imageUrl = "http://localhost:8765/media/one.png";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Reading must start from the beginning of what was written.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(copy.isSameAs(item));
		assertEquals("A voice sample", copy.description);
		assertEquals(item.imageUrl, copy.imageUrl);
		assertTrue(copy.isAsset());
		assertFalse(copy.showsUrl());
		parcel.recycle();
	}
}
