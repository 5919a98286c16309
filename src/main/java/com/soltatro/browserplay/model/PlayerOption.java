/*
 * Pairs a player name with its URL and makes the pair Parcelable, so it can be placed in a Bundle
 * or Parcel and rebuilt through CREATOR.
 */
package com.soltatro.browserplay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayerOption implements Parcelable {
    private String name;
    private String url;

    public PlayerOption() {
    }

    // Construtor para desserialização
    protected PlayerOption(Parcel in) {
        name = in.readString();
        url = in.readString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }

    /**
     * Android calls this when reading a Parcel; it builds single instances through the Parcel
     * constructor and sized arrays through newArray.
     */
    public static final Parcelable.Creator<PlayerOption> CREATOR = new Parcelable.Creator<PlayerOption>() {
        @Override
        public PlayerOption createFromParcel(Parcel in) {
            return new PlayerOption(in);
        }

        @Override
        public PlayerOption[] newArray(int size) {
            return new PlayerOption[size];
        }
    };
}
