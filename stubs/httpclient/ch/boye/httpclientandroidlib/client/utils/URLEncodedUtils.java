/*
 * Stand-in for httpclientandroidlib (an Android repackaging of Apache HttpClient that no registry
 * serves): only the members this app calls, handing the work on to the served Apache HttpComponents.
 */
package ch.boye.httpclientandroidlib.client.utils;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class URLEncodedUtils {

    public static List<NameValuePair> parse(URI uri, String encoding) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (final org.apache.http.NameValuePair pair : org.apache.http.client.utils.URLEncodedUtils.parse(uri, encoding)) {
            pairs.add(new NameValuePair() {
                public String getName() {
                    return pair.getName();
                }

                public String getValue() {
                    return pair.getValue();
                }
            });
        }
        return pairs;
    }
}
