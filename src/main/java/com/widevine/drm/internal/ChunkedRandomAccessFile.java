package com.widevine.drm.internal;

import com.widevine.drmapi.android.WVEvent;
import com.widevine.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>Serves a local file, or a data source, to the media player through a
 * loopback HTTP connection handled by a {@link ServerThread}.</p>
 * <p>The file is opened read-only through {@link RandomAccessFile}.</p>
 */
public final class ChunkedRandomAccessFile extends DataSource {

    private Thread thread;
	com.widevine.drmapi.android.a dataSource;
    RandomAccessFile file;
    long totalLength;
    
	public ChunkedRandomAccessFile(SessionContext context, com.widevine.drmapi.android.a dataSource) 
		throws MediaException {
        super(context, "ChunkedRandomAccessFile"); //$NON-NLS-1$
        this.dataSource = dataSource;
        this.totalLength = 0;
        // Fields are assigned before start(), so the server thread sees them.
        thread = new ServerThread(this, this);
        thread.start();
    }
    
    public ChunkedRandomAccessFile(SessionContext context, String name, long length) 
    	throws MediaException {
    	super(context, name);
    	try {
    		String fileName = name.startsWith("file://") ?  //$NON-NLS-1$
	    			name.substring("file://".length()) : name; //$NON-NLS-1$
    		file = new RandomAccessFile(fileName, "r"); //$NON-NLS-1$
    	} catch (FileNotFoundException e) {
    		// A missing file is reported as FileNotPresent, and no server thread is started.
    		throw new MediaException(WVStatus.FileNotPresent, e.getMessage());
    	}
    	this.totalLength = length;
    	thread = new ServerThread(this, this);
    	thread.start();
    }

    /**
     * Reads the next chunk from the file, or from the data source.
     */
    static int readChunk(ChunkedRandomAccessFile source, byte[] buffer) throws IOException {
        // The file takes precedence over the data source. With neither, 0 is returned.
        return source.file != null ? source.file.read(buffer)
                : source.dataSource != null ? source.dataSource.a() : 0;
    }

    /**
     * Builds the HTTP response header for a GET or HEAD request of the media player
     * on the loopback address. Returns null for any other request.
     */
    static String buildResponseHeader(ChunkedRandomAccessFile source, byte[] buffer, int length)
            throws IOException {
        String request = new String(buffer, 0, length);
        String logMessage = "HTTP media player request:\n" + request; //$NON-NLS-1$
        String header;
        if ((!request.startsWith("GET") && !request.startsWith("HEAD")) //$NON-NLS-1$ //$NON-NLS-2$
                || !request.contains("/" + source.resourceName) //$NON-NLS-1$
                || !request.contains("127.0.0.1")) { //$NON-NLS-1$
            header = null;
        } else {
            boolean close = request.contains("Close"); //$NON-NLS-1$
            // The length falls back from content length, to the constructor length, to the actual
            // length.
            long total = source.getContentLength();
            if (total == 0L) {
                total = source.totalLength;
            }
            if (total == 0L) {
                total = source.getLength();
            }
            // Defaults to the whole resource, inclusive: total 1000 gives 0..999.
            long[] range = {0L, total - 1L};
            boolean partial = parseRange(request, range);
            // A start at or past the end raises OutOfRange, and the header is still built.
            if (range[0] < source.getLength()) {
                // end of the served range is exclusive
                long[] served = {range[0], range[1] + 1L};
                source.setRange(served);
                source.seekTo(served[0]);
            } else {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("WVAssetPathKey", source.assetPath); //$NON-NLS-1$
                params.put("WVIsEncryptedKey", source.encrypted); //$NON-NLS-1$
                source.dispatchEvent(WVEvent.Playing, WVStatus.OutOfRange, null, params);
            }
            String response = (partial ? "HTTP/1.1 206 Partial Content\r\nDate: " : "HTTP/1.1 200 OK\r\nDate: ") //$NON-NLS-1$ //$NON-NLS-2$
                    + new Date().toString() + "\r\n"; //$NON-NLS-1$
            response = response + "Server: Localhost/1.0 (Android)\r\n"; //$NON-NLS-1$
            response = response + "Accept-Ranges: bytes\r\n"; //$NON-NLS-1$
            // The range is inclusive: 199 - 100 + 1 = 100 bytes.
            response = response + "Content-Length: " + (range[1] - range[0] + 1L) + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
            if (partial) {
                // For example, "bytes 100-199/1000".
                response = response + "Content-Range: bytes " + range[0] + "-" + range[1] + "/" + total + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            // Echoes "Connection: close" only when the request contains "Close". The empty line
            // ends the header.
            header = (close ? response + "Connection: close\r\n" : response) //$NON-NLS-1$
                    + "Content-Type: video/mp4\r\n\r\n"; //$NON-NLS-1$
        }
        return header;
    }

    private void seekTo(long position)
            throws IOException {
        // A data source has no seek, so the position is left unchanged.
        if (file != null) {
            file.seek(position);
        }
    }

    static void rewind(ChunkedRandomAccessFile source) throws IOException {
        source.seekTo(0L);
    }
    
    final long getLength() throws IOException {
        return file != null ? file.length() : dataSource != null ? dataSource.b() : 0;
    }

    @Override
    public final void onFailure(WVStatus errorCode, String message) {
    	super.onFailure(errorCode, message);
	    	// The base failure handling runs first. A close error is printed, not rethrown.
	    	try {
		        if (file != null) {
		            file.close();
		        }
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    }
}
