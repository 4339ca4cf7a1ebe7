/*
 * Season model that formats its date range for display, orders itself by start date and travels in
 * Parcels. compareTo compares the ISO date strings as text. This matches date order because the
 * year, month and day fields have fixed widths. When two start dates are equal it falls back to
 * id, so two different seasons do not compare as equal.
 */
package com.eldavex.network.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** A league season. Natural order: by start date, oldest first. */
public class Season implements Parcelable, Comparable<Season> {

    public int id;
    public String name;
    /** ISO dates, "2016-08-01". */
    public String startDate;
    public String endDate;

    /** "Aug 2016 - Jul 2017". */
    public static String getFormattedDateNames(Season season) throws ParseException {
        // Both formats use Locale.US, so month abbreviations stay in English whatever the device
        // locale is; for example, 2016-08-01 becomes Aug 2016.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("MMM yyyy", Locale.US);
        // A missing date is reported as a ParseException, the same checked exception a malformed
        // date gives, so one catch in the caller handles both cases.
        if (season.startDate == null || season.endDate == null) {
            throw new ParseException("Season " + season.id + " has no dates", 0);
        }
        return out.format(in.parse(season.startDate)) + " - " + out.format(in.parse(season.endDate));
    }

    @Override
    public int compareTo(Season other) {
        // String.valueOf turns a null start date into the text null, so that season sorts after
        // every digit-led date instead of throwing.
        int c = String.valueOf(startDate).compareTo(String.valueOf(other.startDate));
        return c != 0 ? c : Integer.compare(id, other.id);
    }

    public Season() {
    }

    protected Season(Parcel in) {
        // The fields are read in the same order writeToParcel writes them.
        id = in.readInt();
        name = in.readString();
        startDate = in.readString();
        endDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(startDate);
        dest.writeString(endDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Season> CREATOR = new Creator<Season>() {
        @Override
        public Season createFromParcel(Parcel in) {
            return new Season(in);
        }

        @Override
        public Season[] newArray(int size) {
            return new Season[size];
        }
    };
}
