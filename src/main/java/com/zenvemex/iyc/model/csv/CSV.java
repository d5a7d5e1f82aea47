/*
 * Holds a URL whose query string encodes settings for a CSV data source, plus a list of rows, and
 * reads those settings on demand. Every getter strips the first four characters of url, parses the
 * rest as a URI and walks its decoded query parameters. Nothing parsed is cached, so each call
 * reparses. Plain names such as col_name are matched exactly, while names containing optional and
 * carrying [key], [value], [icon] or [type] are grouped by a one-digit index into CSVRowMetadata
 * entries.
 */
package com.zenvemex.iyc.model.csv;

import android.util.SparseArray;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CSV
{
    public String url;
    /**
     * Both constructors set it to an empty list, so it is not null after construction unless
     * reassigned; no method here reads it.
     */
    public ArrayList<CSVRow> csvs;

    public CSV()
    {
        csvs = new ArrayList<CSVRow>();
    }

    public CSV(String url)
    {
        this.url = url;
        csvs = new ArrayList<CSVRow>();
    }

    /**
     * Drops the first four characters of url; it throws if url is null or shorter than four
     * characters, and the parsing methods below catch that.
     */
    public String getRightUrl()
    {
        return url.substring(4);
    }

    public String getColName()
    {
        return searchNameInParameters("col_name");
    }

    public String getColLatitude()
    {
        return searchNameInParameters("col_lat");
    }

    public String getColLongitude()
    {
        return searchNameInParameters("col_lng");
    }

    /**
     * Builds one entry from the parts with index 0 only; a part absent for that index comes back
     * from SparseArray.get as null and is passed on as null. Any failure, such as an unparseable
     * URI or a non-digit index, makes the method return null.
     */
    public CSVRowMetadata getFirstOptional()
    {
        CSVRowMetadata optional = null;

        try
        {
            SparseArray<String> map_keys = new SparseArray<String>();
            SparseArray<String> map_values = new SparseArray<String>();
            SparseArray<String> icon_values = new SparseArray<String>();
            SparseArray<String> type_values = new SparseArray<String>();

            List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(getRightUrl()), "UTF-8");

            for (NameValuePair p : parameters)
            {
                if ( p.getName().contains("optional") )
                {
                    if ( p.getName().contains("[key]") )
                    {
                        // The index is the single character at position 9, right after optional[,
                        // so optional[3][key] gives 3; a name such as optional[12][key] yields 1,
                        // and a non-digit there throws NumberFormatException.
                        map_keys.put(Integer.parseInt(p.getName()
                                .substring(9, 10)), p.getValue());
                    }
                    else if ( p.getName().contains("[value]") )
                    {
                        map_values.put(Integer.parseInt(p.getName()
                                .substring(9, 10)), p.getValue());
                    }
                    else if ( p.getName().contains("[icon]") )
                    {
                        icon_values.put(Integer.parseInt(p.getName()
                                .substring(9, 10)), p.getValue());
                    }
                    else if ( p.getName().contains("[type]") )
                    {
                        type_values.put(Integer.parseInt(p.getName()
                                .substring(9, 10)), p.getValue());
                    }
                }
            }

            optional = new CSVRowMetadata(map_keys.get(0),
                    map_values.get(0),
                    icon_values.get(0),
                    type_values.get(0));
        }
        catch ( Exception e){}

        return optional;
    }

    /**
     * Returns one CSVRowMetadata for each key part found, or null if parsing the URL or any index
     * fails; an empty list means no optional keys were present.
     */
    public ArrayList<CSVRowMetadata> getOptionals()
    {
        ArrayList<CSVRowMetadata> optionals;

        try
        {
            SparseArray<String> map_keys = new SparseArray<String>();
            SparseArray<String> map_values = new SparseArray<String>();
            SparseArray<String> icon_values = new SparseArray<String>();
            SparseArray<String> type_values = new SparseArray<String>();

            List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(getRightUrl()), "UTF-8");

            for (NameValuePair p : parameters)
            {
                if ( p.getName().contains("optional") )
                {
                    if ( p.getName().contains("[key]") )
                    {
                        map_keys.put(Integer.parseInt(p.getName()
                                .substring(9, 10)), p.getValue());
                    }
                    else if ( p.getName().contains("[value]") )
                    {
                        map_values.put(Integer.parseInt(p.getName()
                                .substring(9, 10)), p.getValue());
                    }
                    else if ( p.getName().contains("[icon]") )
                    {
                        icon_values.put(Integer.parseInt(p.getName()
                                .substring(9, 10)), p.getValue());
                    }
                    else if ( p.getName().contains("[type]") )
                    {
                        type_values.put(Integer.parseInt(p.getName()
                                .substring(9, 10)), p.getValue());
                    }
                }
            }

            optionals = new ArrayList<CSVRowMetadata>();

            // Entries are looked up by the number i, not by position, so keys are expected to be
            // numbered from 0 upward without gaps: with keys 0 and 2 the loop asks for 0 and 1. An
            // entry whose construction throws is skipped, and the rest are still added.
            for ( int i = 0;  i < map_keys.size(); i++ )
            {
                try
                {
                    optionals.add(new CSVRowMetadata(map_keys.get(i),
                            map_values.get(i),
                            icon_values.get(i),
                            type_values.get(i)));
                } catch ( Exception e ){}
            }
        }
        catch ( Exception e){
            optionals = null;
        }

        return optionals;
    }

    /**
     * Returns the value of the first parameter whose name equals name exactly, or null when none
     * matches, the URL cannot be parsed or url is null.
     */
    private String searchNameInParameters(String name)
    {
        try
        {
            List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(getRightUrl()), "UTF-8");

            for (NameValuePair p : parameters)
            {
                if ( p.getName().equals(name) )
                {
                    return p.getValue();
                }
            }
        }
        catch ( Exception e){
        }
        return null;
    }
}
