package com.zenvemex.iyc.model.csv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One row of a CSV: its name, its position (null when the row has none) and its optional fields.
 * It travels as the "row" extra to CSVViewActivity.
 */
public class CSVRow implements Parcelable
{
    public static final Parcelable.Creator<CSVRow> CREATOR = new Parcelable.Creator<CSVRow>()
    {
        public CSVRow createFromParcel(Parcel in)
        {
            return new CSVRow(in.readString(), (Double) in.readValue(null), (Double) in.readValue(null),
                    in.createTypedArrayList(CSVRowMetadata.CREATOR));
        }

        public CSVRow[] newArray(int size)
        {
            return new CSVRow[size];
        }
    };

    public String name;
    private Double latitude;
    private Double longitude;
    public ArrayList<CSVRowMetadata> optionals;

    public CSVRow(String name, Double latitude, Double longitude, ArrayList<CSVRowMetadata> optionals)
    {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.optionals = optionals;
    }

    public String getName()
    {
        return name;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public ArrayList<CSVRowMetadata> getOptionals()
    {
        return optionals;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match CREATOR. A null list is written as such and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeTypedList(optionals);
    }
}
