/*
 * Stand-in for Google Play services' Person (not served for this old API), written for this app.
 */
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    Name getName();

    Image getImage();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }

    interface Image { String getUrl(); }
}
