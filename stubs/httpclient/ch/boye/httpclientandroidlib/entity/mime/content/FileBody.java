/*
 * Stand-in for httpclientandroidlib (an Android repackaging of Apache HttpClient that no registry
 * serves): only the members this app calls, handing the work on to the served Apache HttpComponents.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody {

    public FileBody(File file, String mimeType) {
        super(file, mimeType);
    }
}
