/*
 * Multipart form entity that reports upload progress: writeTo wraps the target stream in
 * CountingOutputStream, which forwards each write and then tells the listener the running byte
 * count. The count is cumulative since the wrap, not a per-write delta. A null listener is allowed
 * and simply gets no calls.
 */
package de.evrono.appjobber.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CountingMultipartEntity extends MultipartEntity
{
    public interface ProgressListener
    {
        /**
         * Receives the total bytes written so far, not the size of the last chunk.
         */
        void transferred(long num);
    }

    public static class CountingOutputStream extends FilterOutputStream
    {
        private final ProgressListener listener;
        private long transferred;
        private final long total;

        public CountingOutputStream(final OutputStream out, ProgressListener listener, long totalSize)
        {
            super(out);
            this.listener = listener;
            this.transferred = 0;
            total = totalSize;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
            // The count grows only after the underlying write returns, so a throwing write is not
            // reported; e.g. chunks of 4096 and 100 bytes report 4096, then 4196.
            transferred += len;
            if (listener != null)
            {
                listener.transferred(transferred);
            }
        }

        @Override
        public void write(int b) throws IOException
        {
            out.write(b);
            this.transferred++;
            if (this.listener != null)
            {
                listener.transferred(transferred);
            }
        }
    }

    private final ProgressListener listener;

    public CountingMultipartEntity(final ProgressListener progressListener)
    {
        super();
        listener = progressListener;
    }

    public CountingMultipartEntity(HttpMultipartMode mode, ProgressListener progressListener)
    {
        super(mode);
        listener = progressListener;
    }

    public CountingMultipartEntity(final HttpMultipartMode mode, final String boundary,
            final Charset charset, final ProgressListener progressListener)
    {
        super(mode, boundary, charset);
        listener = progressListener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException
    {
        // Each call wraps a new counting stream, so the count restarts at 0 on every writeTo, e.g.
        // when the entity is written again.
        super.writeTo(new CountingOutputStream(outstream, listener, getContentLength()));
    }
}
