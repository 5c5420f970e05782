package com.mivorio.dev654108.app650243;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable (and not Serializable, which would make putExtra ambiguous)
 * so it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track types of the pages' track_types arrays: an asset file under assets/, a remote
	 * audio file, a live Shoutcast stream, and an RSS 2.0 podcast feed that expansion replaces
	 * with one FILE track per item enclosure.
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		// "asset", "file", "stream" or "podcast", as written in the resource arrays.
		static TrackType fromName(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public final String url;
	public final String title;
	public final String description;
	public final TrackType trackType;
	public String artist;
	public String album;
	public String year;
	public String imageUrl;

	public AudioItem(String url, String title, String description, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** A placeholder that is the same as no other item. */
	public static AudioItem empty() {
		return new AudioItem(null, "", "", TrackType.FILE);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A remote file the cache may download; assets and live streams are not. */
	public boolean isDownloadable() {
		return trackType == TrackType.FILE;
	}

	/** Whether a share text ends with the URL: an asset's path means nothing outside the app. */
	public boolean showsUrl() {
		return trackType != TrackType.ASSET && url != null && url.length() > 0;
	}

	/** Same track: same URL, type and title. Never the same as null or an empty() item. */
	public boolean isSameAs(AudioItem other) {
		return other != null && url != null && url.equals(other.url) && trackType == other.trackType
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(imageUrl);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.imageUrl = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
