/*
 * Parses the stats-table JSON into StatTable objects with final fields and carries them across
 * Parcels. buildTables walks the top-level array, reads each object's name, headers and rows, and
 * turns every cell into a string through strings. Missing headers or rows become empty lists
 * rather than errors. writeToParcel writes the row count before the rows, so the Parcel
 * constructor knows how many lists to read back.
 */
package com.eldavex.network.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One stats table. The service sends tables as
 * [{"name":"Box Score","headers":["Player","PTS"],"rows":[["J. Smith","12"]]}].
 */
public class StatTable implements Parcelable {
    public final String name;
    public final List<String> headers;
    /** Each row has one cell per header. */
    public final List<List<String>> rows;

    public StatTable(String name, List<String> headers, List<List<String>> rows) {
        this.name = name;
        this.headers = headers;
        this.rows = rows;
    }

    /** The tables in the JSON text; an empty list for null or blank text. */
    public static List<StatTable> buildTables(String json) throws JSONException {
        List<StatTable> tables = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return tables;
        }
        // Text that is not a JSON array, or an element that is not an object, throws JSONException
        // to the caller; only null or blank input is treated as empty.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject table = array.getJSONObject(i);
            // optJSONArray returns null when headers is absent, and strings turns that null into
            // an empty list.
            List<String> headers = strings(table.optJSONArray("headers"));
            List<List<String>> rows = new ArrayList<>();
            JSONArray rowArray = table.optJSONArray("rows");
            for (int r = 0; rowArray != null && r < rowArray.length(); r++) {
                rows.add(strings(rowArray.getJSONArray(r)));
            }
            // optString gives an empty name when the key is missing.
            tables.add(new StatTable(table.optString("name"), headers, rows));
        }
        return tables;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optString converts numbers to text, so a cell written as 12 and a cell written as
            // "12" both read as 12.
            list.add(array.optString(i));
        }
        return list;
    }

    public boolean isEmpty() {
        // A table that has headers but no rows still counts as empty.
        return rows.isEmpty();
    }

    public String getTableName() {
        return name;
    }

    protected StatTable(Parcel in) {
        name = in.readString();
        headers = in.createStringArrayList();
        // writeToParcel writes this count ahead of the rows.
        int count = in.readInt();
        rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            rows.add(in.createStringArrayList());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringList(headers);
        dest.writeInt(rows.size());
        for (List<String> row : rows) {
            dest.writeStringList(row);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StatTable> CREATOR = new Creator<StatTable>() {
        @Override
        public StatTable createFromParcel(Parcel in) {
            return new StatTable(in);
        }

        @Override
        public StatTable[] newArray(int size) {
            return new StatTable[size];
        }
    };
}
