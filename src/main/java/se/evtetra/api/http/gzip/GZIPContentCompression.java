/*
 * Adds transparent gzip decoding to a DefaultHttpClient. A request interceptor asks for gzip
 * unless Accept-Encoding is already set, and a response interceptor swaps a gzip-encoded entity
 * for a GZIPDecompressingEntity. That entity checks the stream's magic bytes and, when they match,
 * wraps it in a ProgressGZIPInputStream that reports compressed progress. Two weak-keyed maps,
 * each locked on itself, let code holding only the response find the wrapping entity and the
 * stream.
 */
package se.evtetra.api.http.gzip;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import se.evrato.droidkit.io.ProgressInputStream;

public class GZIPContentCompression {

	private static final int BUFFER_SIZE = 8196;

	/**
	 * Weak keys let an entry vanish once its response is unreferenced; the entity values refer
	 * back to the response only weakly, so they don't pin it.
	 */
	private static final Map<HttpResponse, GZIPDecompressingEntity> sResponseToGzEntityMap;
	private static final Map<HttpResponse, ProgressGZIPInputStream> sResponseToGzInputStream;

	static {
		sResponseToGzEntityMap = new WeakHashMap<HttpResponse, GZIPDecompressingEntity>();
		sResponseToGzInputStream = new WeakHashMap<HttpResponse, ProgressGZIPInputStream>();
	}

	/**
	 * Null for responses the interceptor never wrapped. On a miss it calls getEntity and looks
	 * again; in this class the map is filled only by the response interceptor.
	 */
	public static final GZIPDecompressingEntity getDecompressingEntity(HttpResponse response) {
		synchronized (sResponseToGzEntityMap) {
			if (sResponseToGzEntityMap.containsKey(response)) {
				return sResponseToGzEntityMap.get(response);
			}
			else {
				response.getEntity();
				return sResponseToGzEntityMap.get(response);
			}
		}
	}

	/**
	 * Null until getContent has produced a gzip stream for this response, so fetch the content
	 * first.
	 */
	public static final ProgressGZIPInputStream getDecompressingStream(HttpResponse response) {
		synchronized (sResponseToGzInputStream) {
			return sResponseToGzInputStream.get(response);
		}
	}

	/**
	 * Register interceptors with the supplied HttpClient instance.
	 */
	public static final void enableGzipEncoding(DefaultHttpClient httpclient) {
		// Add gzip header for requests
		httpclient.addRequestInterceptor(new HttpRequestInterceptor() {

			
			// A caller-supplied Accept-Encoding, even one lacking gzip, is left untouched.
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				if (!request.containsHeader("Accept-Encoding")) {
					request.setHeader("Accept-Encoding", "gzip");
				}
			}
		});

		// Add un-gzip filter for responses
		httpclient.addResponseInterceptor(new HttpResponseInterceptor() {

			
			// Wraps on the first gzip codec only; responses with other encodings, or none, and
			// responses without a body pass through unchanged.
			public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					if (codecs == null) {
						return;
					}
					for (HeaderElement codec : codecs) {
						if (codec == null) {
							continue;
						}
						if ("gzip".equalsIgnoreCase(codec.getName())) {
							final GZIPDecompressingEntity gzEntity = new GZIPDecompressingEntity(response, entity);
							synchronized (sResponseToGzEntityMap) {
								sResponseToGzEntityMap.put(response, gzEntity);
							}
							// The map entry is stored before the swap, so it already exists once
							// getEntity returns the wrapper.
							response.setEntity(gzEntity);
							return;
						}
					}
				}
			}
		});
	}

	public static class GZIPDecompressingEntity extends HttpEntityWrapper {

		private final WeakReference<HttpResponse> mWeakResponse;
		private final HttpEntity mWrapped;

		public GZIPDecompressingEntity(HttpResponse response, HttpEntity entity) {
			super(entity);
			mWeakResponse = new WeakReference<HttpResponse>(response);
			mWrapped = entity;
		}

		@Override
		public long getContentLength() {
			// The decompressed length is not known in advance
			return -1;
		}

		/**
		 * Prefers the wrapped entity's length. When that is -1, it falls back to the response's
		 * first Content-Length header, if the response is still reachable. A negative or empty
		 * header keeps -1, and a non-numeric one throws NumberFormatException. Example: wrapped -1
		 * with header "5120" gives 5120.
		 */
		public long getCompressedContentLength() {
			long length = mWrapped.getContentLength();
			if (length == -1) {
				final HttpResponse response = mWeakResponse.get();
				if (response != null) {
					final Header header = response.getFirstHeader(HTTP.CONTENT_LEN);
					if (header != null) {
						final String value = header.getValue();
						if (value != null && !"".equals(value)) {
							long t = Long.parseLong(value);
							if (t >= 0) {
								length = t;
							}
						}
					}
				}
			}
			return length;
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			// the wrapped entity's getContent() decides about repeatability
			final InputStream is = wrappedEntity.getContent();

			final BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);
			boolean gzipped = false;
			if (bis.markSupported()) {
				bis.mark(2);
				// The first byte becomes the low half and the second the high half, matching how
				// GZIP_MAGIC is defined. At end of stream both reads give -1, so the word is -1
				// and the content counts as plain.
				int headerWord = bis.read() | (bis.read() << 8);
				if (headerWord == GZIPInputStream.GZIP_MAGIC) {
					gzipped = true;
				}
				// Rewinds, so either returned stream starts at the first byte and GZIPInputStream
				// reads the header itself.
				bis.reset();
			}
			if (gzipped) {
				// ProgressInputStream sits beneath the decompressor, so its progress reflects
				// compressed input.
				final ProgressGZIPInputStream gzis = new ProgressGZIPInputStream(new ProgressInputStream(bis));

				HttpResponse response = mWeakResponse.get();
				if (response != null) {
					synchronized (sResponseToGzInputStream) {
						sResponseToGzInputStream.put(response, gzis);
					}
				}
				return gzis;
			}
			else {
				// Content labelled gzip but lacking the magic bytes comes back undecoded.
				return bis;
			}
		}
	}

	/**
	 * Keeps a typed reference to the ProgressInputStream it decompresses, so compressed progress
	 * is readable without reaching into the superclass stream.
	 */
	public static class ProgressGZIPInputStream extends GZIPInputStream {

		private final ProgressInputStream mWrapped;

		public ProgressGZIPInputStream(ProgressInputStream is) throws IOException {
			super(is);
			mWrapped = is;
		}

		public long getCompressedProgress() {
			return mWrapped.getProgress();
		}

	}
}
