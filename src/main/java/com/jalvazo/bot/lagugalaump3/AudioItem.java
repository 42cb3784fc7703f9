package com.jalvazo.bot.lagugalaump3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a path under the playlist's asset folder for an asset
 * track, and a URL otherwise.
 */
public class AudioItem implements Parcelable {

	/** The kind of a track, as named in the screens' *_track_types arrays. */
	public enum TrackType {
		ASSET, URL, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A shared placeholder that is the same track as no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A file on the web, which the cache can download. */
	public boolean isDownloadable() {
		return type == TrackType.URL;
	}

	/** Web tracks and streams have a uri worth sharing. */
	public boolean isUrl() {
		return type != TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
