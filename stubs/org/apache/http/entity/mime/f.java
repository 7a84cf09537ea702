/*
 * Passes each HttpEntity call to an entity that MultipartEntityBuilder builds on first use with a
 * boundary from a(); addPart drops that entity, so the next call rebuilds it with a fresh
 * boundary.
 */
package org.apache.http.entity.mime;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.content.ContentBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Stand-in for httpmime's MultipartEntity under the obfuscated name mime.f: a multipart/form-data
 * entity built by httpmime 4.5's MultipartEntityBuilder. a() is the obfuscated generateBoundary();
 * the boundary it gives, a subclass's included, is the one written.
 */
public class f implements HttpEntity {

    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

    private HttpEntity entity;

    /** generateBoundary(): 30 to 40 random characters out of -_0-9a-zA-Z, as httpmime makes them. */
    protected String a() {
        final StringBuilder buffer = new StringBuilder();
        final Random rand = new Random();
        final int count = rand.nextInt(11) + 30;
        for (int i = 0; i < count; i++) {
            buffer.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        return buffer.toString();
    }

    public void addPart(String name, ContentBody contentBody) {
        builder.addPart(name, contentBody);
        entity = null;
    }

    private HttpEntity entity() {
        if (entity == null) {
            entity = builder.setBoundary(a()).build();
        }
        return entity;
    }

    @Override
    public boolean isRepeatable() {
        return entity().isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return entity().isChunked();
    }

    @Override
    public boolean isStreaming() {
        return entity().isStreaming();
    }

    @Override
    public long getContentLength() {
        return entity().getContentLength();
    }

    @Override
    public Header getContentType() {
        return entity().getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return entity().getContentEncoding();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void consumeContent() throws IOException {
        entity().consumeContent();
    }

    @Override
    public InputStream getContent() throws IOException {
        return entity().getContent();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        entity().writeTo(outstream);
    }
}
