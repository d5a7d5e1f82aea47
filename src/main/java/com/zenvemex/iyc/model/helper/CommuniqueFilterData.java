/*
 * Holds the filter choices for communiques: free-text search, selected areas, and a general flag
 * that stays true under both constructors.
 */
package com.zenvemex.iyc.model.helper;

import java.util.ArrayList;

public class CommuniqueFilterData {

    public String search;
    public ArrayList<String> areas;
    public boolean general = true;

    public CommuniqueFilterData() {}

    public CommuniqueFilterData(String search, ArrayList<String> areas) {
        this.search = search;
        this.areas = areas;
    }
}
