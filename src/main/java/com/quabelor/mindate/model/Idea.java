/*
 * Carries an idea word with its id, count and red flag between screens, both as a Parcelable and
 * as Serializable, and parses from server JSON through BaseModel.
 */
package com.quabelor.mindate.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * An idea word; two ideas are equal when their words are. Serializable too, as IdeaAroundUser
 * carries ideas in Serializable extras.
 */
@Getter
@Setter
public class Idea extends BaseModel implements Parcelable, Serializable {

    private String id;
    private String word;
    private int total;
    private boolean red;

    public static final Parcelable.Creator<Idea> CREATOR = new Parcelable.Creator<Idea>() {
        @Override
        public Idea createFromParcel(Parcel in) {
            Idea idea = new Idea();
            idea.id = in.readString();
            idea.word = in.readString();
            idea.total = in.readInt();
            // The boolean travels as an int, 1 for true.
            idea.red = in.readInt() == 1;
            return idea;
        }

        @Override
        public Idea[] newArray(int size) {
            return new Idea[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(word);
        dest.writeInt(total);
        dest.writeInt(red ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Only the word counts, so a list of ideas finds or removes an idea by its word whatever
        // its id or total; two null words are equal.
        return o instanceof Idea && Objects.equals(word, ((Idea) o).word);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(word);
    }
}
