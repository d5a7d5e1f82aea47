/*
 * Holds a list of MediaContent entries. The setter stores the given list reference without copying
 * it.
 */
package com.zenvemex.iyc.model.rss;

import java.util.ArrayList;

public class MediaGroup {

    private ArrayList<MediaContent> contents;

    public ArrayList<MediaContent> getContents() {
        return contents;
    }

    public void setContents(ArrayList<MediaContent> contents) {
        this.contents = contents;
    }
}
