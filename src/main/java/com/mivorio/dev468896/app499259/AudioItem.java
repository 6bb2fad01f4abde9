/*
 * Holds a track's type, title, location and feed details, and is passed between screens and
 * services as a Parcelable. The type decides how url is read and which is* checks hold.
 * isSameTrack compares type, url and title, and the parcel constructor reads the fields in the
 * order writeToParcel writes them.
 */
package com.mivorio.dev468896.app499259;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, because the screens keep it in a Bundle and the services pass it in
 * intents.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track's audio comes from. The track type arrays hold these ordinals.
	 */
	public enum Type {
		/**
		 * Order matters: parcels and the track type arrays store ordinals, so adding or reordering
		 * constants changes what stored values mean.
		 */
		ASSET, LOCAL_FILE, RESOURCE, REMOTE_FILE, STREAM, LIVE_STREAM, FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public Type type;
	public String title;
	/** An asset path under the playlist's folder, a file path, a resource name or a URL, by type. */
	public String url;
	public String description;
	/** Feed episodes: iTunes author, iTunes subtitle and the pubDate text (DateParser reads it). */
	public String author;
	public String subtitle;
	public String dateText;
	/** In seconds; 0 when unknown. */
	public int duration;

	public AudioItem(Type type, String title, String url, String description) {
		this.type = type;
		this.title = title;
		this.url = url;
		this.description = description;
	}

	/** The item that stands for "nothing": it is the same track as no real item. */
	public static AudioItem empty() {
		return new AudioItem(Type.REMOTE_FILE, "", "", "");
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isLocalFile() {
		return type == Type.LOCAL_FILE;
	}

	public boolean isResource() {
		return type == Type.RESOURCE;
	}

	public boolean isNetworkItem() {
		// True for every type except the three bundled or on-device ones.
		return type == Type.REMOTE_FILE || type == Type.STREAM || type == Type.LIVE_STREAM || type == Type.FEED;
	}

	public boolean isStream() {
		return type == Type.STREAM || type == Type.LIVE_STREAM;
	}

	/** Remote audio with an end, which the cache can hold. */
	public boolean isDownloadable() {
		return type == Type.REMOTE_FILE || type == Type.STREAM;
	}

	public boolean isSameTrack(AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so items of the same type and title with
		// null urls match; description and the feed fields are ignored.
		return other != null && type == other.type && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null first item matches nothing, not even another null.
		return a != null && a.isSameTrack(b);
	}

	protected AudioItem(Parcel in) {
		// Reads the ordinal that writeToParcel wrote; a value out of range throws
		// ArrayIndexOutOfBoundsException.
		type = Type.values()[in.readInt()];
		title = in.readString();
		url = in.readString();
		description = in.readString();
		author = in.readString();
		subtitle = in.readString();
		dateText = in.readString();
		duration = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(author);
		dest.writeString(subtitle);
		dest.writeString(dateText);
		dest.writeInt(duration);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
