package com.zenvemex.iyc.model.csv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One optional field of a CSV row: key is the label shown, value the cell text (the address for a
 * "link"), type one of "string", "boolean" or "link", icon optional. In the template that
 * CSV.getOptionals builds from the URL, value names the column to read.
 */
public class CSVRowMetadata implements Parcelable
{
    public static final Parcelable.Creator<CSVRowMetadata> CREATOR = new Parcelable.Creator<CSVRowMetadata>()
    {
        public CSVRowMetadata createFromParcel(Parcel in)
        {
            return new CSVRowMetadata(in.readString(), in.readString(), in.readString(), in.readString());
        }

        public CSVRowMetadata[] newArray(int size)
        {
            return new CSVRowMetadata[size];
        }
    };

    private String key;
    private String value;
    private String icon;
    public String type;

    public CSVRowMetadata(String key, String value, String icon, String type)
    {
        this.key = key;
        this.value = value;
        this.icon = icon;
        this.type = type;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public String getIcon()
    {
        return icon;
    }

    public String getType()
    {
        return type;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order matches the constructor's parameters, which CREATOR reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(icon);
        dest.writeString(type);
    }
}
