/*
 * Stand-in for httpclientandroidlib (an Android repackaging of Apache HttpClient that no registry
 * serves): only the members this app calls, handing the work on to the served Apache HttpComponents.
 */
package ch.boye.httpclientandroidlib.entity.mime;

public final class HttpMultipartMode {

    public static final org.apache.http.entity.mime.HttpMultipartMode BROWSER_COMPATIBLE =
            org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE;
}
