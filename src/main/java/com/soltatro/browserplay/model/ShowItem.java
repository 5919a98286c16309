/*
 * Holds one scraped show or movie card as strings (cover, link, description, year, rating, title)
 * for the home and catalog tasks. It implements Parcelable, and its parcel order differs from the
 * order the fields are declared in, so the constructor and writeToParcel must be edited together.
 */
package com.soltatro.browserplay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ShowItem implements Parcelable{
    private String imageUrl;
    private String link;
    private String description;
    /**
     * The home task fills year and rating, while the catalog task leaves both null; both are still
     * parcelled.
     */
    private String year;
    private String rating;
    private String title;

    public ShowItem() {
    }

    // Construtor para desserialização
    protected ShowItem(Parcel in) {
        imageUrl = in.readString();
        link = in.readString();
        rating = in.readString();
        title = in.readString();
        year = in.readString();
        description = in.readString();
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTitle() {
        return this.title;
    }

    public String getLink() {
        return this.link;
    }

    /**
     * Null values are written as null strings and survive the round trip through the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(link);
        dest.writeString(rating);
        dest.writeString(title);
        dest.writeString(year);
        dest.writeString(description);
    }

    /**
     * Android uses this to rebuild items and arrays from a Parcel by calling the protected
     * constructor.
     */
    public static final Parcelable.Creator<ShowItem> CREATOR = new Parcelable.Creator<ShowItem>() {
        @Override
        public ShowItem createFromParcel(Parcel in) {
            return new ShowItem(in);
        }

        @Override
        public ShowItem[] newArray(int size) {
            return new ShowItem[size];
        }
    };
}
