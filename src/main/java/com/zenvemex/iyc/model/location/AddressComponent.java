/*
 * Wraps one address component with its names and type tags. Each check scans every tag for one
 * exact string and gives false when the tags are null or empty. For example, with tags ["route",
 * "political"], isRoute returns true while isStreetNumber and isLocality return false.
 */
package com.zenvemex.iyc.model.location;

public class AddressComponent {
    public String long_name;
    public String short_name;
    public String[] types;

    /**
     * Keeps scanning after a match, so the result is true if any tag equals "street_number".
     */
    public boolean isStreetNumber() {
        boolean isStreetNumber = false;
        if (types == null || types.length == 0)
            return false;

        for (String type : types) {
            if (type.equals("street_number"))
                isStreetNumber = true;
        }

        return isStreetNumber;
    }

    public boolean isRoute() {
        boolean isRoute = false;
        if (types == null || types.length == 0)
            return false;

        for (String type : types) {
            if (type.equals("route"))
                isRoute = true;
        }

        return isRoute;
    }

    public boolean isLocality() {
        boolean isLocality = false;
        if (types == null || types.length == 0)
            return false;

        for (String type : types) {
            if (type.equals("locality"))
                isLocality = true;
        }

        return isLocality;
    }
}
