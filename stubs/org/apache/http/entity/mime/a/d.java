package org.apache.http.entity.mime.a;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

import java.io.File;

/**
 * Stand-in for httpmime's FileBody under the obfuscated name mime.a.d: a file part with the given
 * file name and mime type.
 */
public class d extends FileBody {

    public d(File file, String filename, String mimeType) {
        super(file, ContentType.create(mimeType), filename);
    }
}
