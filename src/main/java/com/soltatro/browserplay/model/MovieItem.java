/*
 * Holds one scraped film entry as strings: cover address, page link, language, title, year and
 * extra info. The list tasks fill it through setters. It implements Parcelable so lists of entries
 * can be written to a Parcel and rebuilt from it, with the private constructor and writeToParcel
 * sharing one field order.
 */
package com.soltatro.browserplay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MovieItem implements Parcelable {
    private String imageUrl;
    private String link;
    private String language;
    private String title;
    private String year;
    private String info;

    public MovieItem() {
    }

    // Construtor para desserialização
    protected MovieItem(Parcel in) {
        imageUrl = in.readString();
        link = in.readString();
        language = in.readString();
        title = in.readString();
        year = in.readString();
        info = in.readString();
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getYear() {
        return this.year;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getInfo() {
        return this.info;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getTitle() {
        return this.title;
    }

    public String getLink() {
        return this.link;
    }

    /**
     * Null strings are allowed; Parcel writes them and reads them back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(link);
        dest.writeString(language);
        dest.writeString(title);
        dest.writeString(year);
        dest.writeString(info);
    }

    /**
     * Used by Android to create items and arrays when reading a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MovieItem> CREATOR = new Parcelable.Creator<MovieItem>() {
        @Override
        public MovieItem createFromParcel(Parcel in) {
            return new MovieItem(in);
        }

        @Override
        public MovieItem[] newArray(int size) {
            return new MovieItem[size];
        }
    };
}
