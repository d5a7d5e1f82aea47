/*
 * Stand-in for httpclientandroidlib (an Android repackaging of Apache HttpClient that no registry
 * serves): only the members this app calls, handing the work on to the served Apache HttpComponents.
 */
package ch.boye.httpclientandroidlib;

public interface NameValuePair {

    String getName();

    String getValue();
}
