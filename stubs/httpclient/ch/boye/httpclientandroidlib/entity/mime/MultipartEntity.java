/*
 * Stand-in for httpclientandroidlib (an Android repackaging of Apache HttpClient that no registry
 * serves): only the members this app calls, handing the work on to the served Apache HttpComponents.
 */
package ch.boye.httpclientandroidlib.entity.mime;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

    public MultipartEntity(org.apache.http.entity.mime.HttpMultipartMode mode) {
        super(mode);
    }
}
