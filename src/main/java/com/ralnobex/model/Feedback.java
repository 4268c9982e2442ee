/*
 * Carries one feedback submission: sender name and email, recipient, category, message and
 * attached images, and passes between Android components as a Parcelable. The constructor turns a
 * null or empty email into an empty string, but setEmail and the Parcel constructor store whatever
 * they receive. Images are written as a typed list and rebuilt through FeedbackImage.CREATOR, so
 * that type must itself be Parcelable.
 */
package com.ralnobex.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class Feedback implements Parcelable {
    /**
     * Known recipient values; the recipient field is a plain string and is not limited to these
     * two.
     */
    public final static String RECIPIENT_CUSTOMER = "Customer";
    public final static String RECIPIENT_DEVELOPER = "Developer";

    private String name;
    private String email;
    private String recipient;
    private String category;
    private String message;
    private List<FeedbackImage> images;

    public Feedback(String name, String email, String recipient, String category, String message, List<FeedbackImage> images) {
        this.name = name;
        // TextUtils.isEmpty treats null and "" alike, so email is never null right after
        // construction; for example null becomes "".
        this.email = (TextUtils.isEmpty(email) ? "" : email);
        this.recipient = recipient;
        this.category = category;
        this.message = message;
        this.images = images;
    }

    public String getCategory() {
        return category;
    }

    public String getEmail() {
        return email;
    }

    public List<FeedbackImage> getImages() {
        return images;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Unlike the constructor, this stores null as is.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setImages(List<FeedbackImage> images) {
        this.images = images;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out in the same order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.email);
        parcel.writeString(this.recipient);
        parcel.writeString(this.category);
        parcel.writeString(this.message);
        // A null images list is written as a marker, and createTypedArrayList then gives back
        // null, so null survives the round trip.
        parcel.writeTypedList(this.images);
    }

    /**
     * Used by Android to rebuild feedback from a parcel through the protected constructor.
     */
    public static final Parcelable.Creator<Feedback> CREATOR = new Parcelable.Creator<Feedback>() {
        @Override
        public Feedback createFromParcel(Parcel parcel) {
            return new Feedback(parcel);
        }

        @Override
        public Feedback[] newArray(int i) {
            return new Feedback[i];
        }
    };

    /**
     * Reads strings in the order writeToParcel wrote them; images come back as a new ArrayList,
     * not the instance that was written.
     */
    protected Feedback(Parcel parcel) {
        this.name = parcel.readString();
        this.email = parcel.readString();
        this.recipient = parcel.readString();
        this.category = parcel.readString();
        this.message = parcel.readString();
        this.images = parcel.createTypedArrayList(FeedbackImage.CREATOR);
    }
}
