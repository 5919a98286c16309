/*
 * Holds one episode's title and link as a Parcelable, so a list of them can be saved in a Bundle
 * with putParcelableArrayList and restored after the fragment is recreated.
 */
package com.soltatro.browserplay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EpisodeItem implements Parcelable {
    private String title;
    private String link;

    public EpisodeItem() {
    }

    /**
     * Reads title and then link, the same order writeToParcel writes them; the two methods must
     * change together, or the values come back swapped.
     */
    private EpisodeItem(Parcel in) {
        title = in.readString();
        link = in.readString();
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLink() {
        return this.link;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
    }

    /**
     * Parcelable needs this field so Android can rebuild single items and arrays when reading a
     * Parcel.
     */
    public static final Creator<EpisodeItem> CREATOR = new Creator<EpisodeItem>() {
        @Override
        public EpisodeItem createFromParcel(Parcel in) {
            return new EpisodeItem(in);
        }

        @Override
        public EpisodeItem[] newArray(int size) {
            return new EpisodeItem[size];
        }
    };
}
