/*
 * Wraps the output stream given to the superclass's writeTo so that, when a listener is set, every
 * array write reports the cumulative byte count to it. Without a listener, the stream is passed
 * through unchanged.
 */
package cn.soldalix.groups.logic.transport.net;

import cn.rallatra.base.listener.ProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.f;

/**
 * 会显示上传进度的 Multipart Entity 
 * 
 */
public final class ProgressMultipartEntity extends f {

    /** 上传进度监听器 */
    private final ProgressListener listener;

    /**
     * 构造方法
     *
     * @param listener 上传进度监听器
     */
    public ProgressMultipartEntity(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * 输出流
     */
    public final static class ProgressOutputStream extends FilterOutputStream {

        /**
         * 当前共写了多少字节
         */
        private long bytesWritten;

        /** 上传进度监听器 */
        private final ProgressListener listener;

        /**
         * 构造方法
         *
         * @param os 输出流
         * @param listener 上传进度监听器
         */
        public ProgressOutputStream(OutputStream os, ProgressListener listener) {
            super(os);
            this.listener = listener;
            bytesWritten = 0L;
        }

        @Override
        public void write(byte buffer[], int offset, int length) throws IOException {
            // FilterOutputStream sends array writes on byte by byte, and only this array form
            // reports progress. The total passed is always 0, so listeners get counts but no size.
            super.write(buffer, offset, length);
            bytesWritten += length;
            this.listener.onProgress(bytesWritten, length, 0L);
        }
    }

    @Override
    protected final String a() {
        return super.a().toLowerCase();
    }

    @Override
    public final void writeTo(OutputStream outstream) throws IOException {
        final ProgressListener listener = this.listener;
        if (listener != null) {
            // The wrapper is only built with a non-null listener, which write relies on when it
            // calls onProgress.
            super.writeTo(new ProgressOutputStream(outstream, listener));
        } else {
            super.writeTo(outstream);
        }
    }
}
