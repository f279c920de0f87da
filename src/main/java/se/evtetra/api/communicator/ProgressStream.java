/*
 * Input stream wrapper that acts on each progress callback from its ProgressInputStream base. It
 * closes itself once the task or the future has been cancelled, so the next read fails and the
 * download stops. It then records the bytes read on the future and pings ProgressHandler. For gzip
 * responses the count comes from the decompressing stream's compressed progress, matching
 * mBytesTotal.
 */
package se.evtetra.api.communicator;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

import se.evtetra.api.http.gzip.GZIPContentCompression;
import se.evrato.droidkit.io.ProgressInputStream;

class ProgressStream extends ProgressInputStream {
    final NetworkTask networkTask;
    final GZIPContentCompression.ProgressGZIPInputStream gzStream;

    ProgressStream(NetworkTask networkTask, InputStream source, HttpResponse response) {
        super(source);
        this.networkTask = networkTask;
        this.gzStream = GZIPContentCompression.getDecompressingStream(response);
    }

    @Override
    protected void onProgress(long totalRead) {
        if ((this.networkTask.isCancelled()) || (this.networkTask.requestFuture.mIsCancelledOverride)) {
            try {
                close();
            } catch (final IOException e) {
            }
        }
        this.networkTask.requestFuture.mBytesRead = (this.gzStream != null ? this.gzStream.getCompressedProgress() : totalRead);
        if (this.networkTask.requestFuture.progressHandler != null) {
            this.networkTask.requestFuture.progressHandler.sendEmptyMessage(0);
        }
    }
}
