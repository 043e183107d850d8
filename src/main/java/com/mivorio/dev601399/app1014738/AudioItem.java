/*
 * Describes a playlist track and carries it between components as a Parcelable. The type decides
 * how it plays: only ASSET is local, every other type counts as remote, and only remote items with
 * a network url can be downloaded. Tracks are matched by type and uri alone.
 */
package com.mivorio.dev601399.app1014738;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist. The uri is an asset path inside the playlist's folder for a bundled
 * track, and a web address for every other type.
 */
public class AudioItem implements Parcelable
{
    /** The track types the resource arrays name. */
    public enum Type
    {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream"),
        PODCAST("podcast");

        final String key;

        Type(String key)
        {
            this.key = key;
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** A podcast entry is a feed whose episodes become the playlist's tracks. */
        public boolean isExpandable()
        {
            return this == PODCAST;
        }

        /** The type a resource array names; an unknown name is a remote file. */
        static Type fromKey(String key)
        {
            for (Type type : values())
                if (type.key.equalsIgnoreCase(key))
                    return type;
            // Matching ignores case, e.g. Stream gives STREAM, and any other name, null included,
            // gives REMOTE.
            return REMOTE;
        }
    }

    /**
     * empty() returns this one instance every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String album = "";
    public String artist = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Type type)
    {
        // Null strings become empty, so the fields can be used without null checks.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    public boolean isRemote()
    {
        return type != Type.ASSET;
    }

    public boolean isDownloadable()
    {
        // isNetworkUrl accepts only http and https urls, so a remote item with any other uri is
        // not downloadable.
        return isRemote() && URLUtil.isNetworkUrl(uri);
    }

    /** The same track: same type and uri. */
    public boolean isSameAs(AudioItem other)
    {
        // Title, description, album, artist and year do not count.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second)
    {
        // Two nulls are the same; a null and an item are not.
        return first == null ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type goes by constant name, and createFromParcel reads the fields back in this exact
        // order, so renaming a constant or reordering these writes breaks reading.
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Arguments are evaluated left to right, so the strings come back as uri, title and
            // description in turn; valueOf throws on an unknown type name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
