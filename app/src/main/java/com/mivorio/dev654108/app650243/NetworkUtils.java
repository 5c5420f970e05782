package com.mivorio.dev654108.app650243;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers: opening a checked connection, testing its content type and streaming its body
 * into a file.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	public interface ProgressCallback
	{
		void onBytesWritten(long length);

		/** Returns true to stop the download. */
		boolean onProgress(long totalWritten);
	}

	/**
	 * Opens a GET connection with the given Accept header (if any) and extra request headers (may be
	 * null), and throws IOException when it fails or the server answers with an HTTP error.
	 */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		int code = connection.getResponseCode();
		if (code >= 400 || code < 0) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + url);
		}
		return connection;
	}

	/** True when the response's media type, parameters aside, is one of mimeTypes. */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes)
	{
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		String mimeType = contentType.split(";")[0].trim().toLowerCase();
		for (String type : mimeTypes)
			if (mimeType.equalsIgnoreCase(type))
				return true;
		return false;
	}

	/**
	 * Writes the response body to file, reporting each chunk. Returns the bytes written, or -1 when
	 * the callback stopped the download. A stopped or failed download leaves no partial file, so it
	 * is never taken for a cached one.
	 */
	public static long downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException
	{
		long total = 0;
		boolean complete = false;
		byte[] buffer = new byte[4096];
		InputStream in = connection.getInputStream();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				total += length;
				if (callback != null) {
					callback.onBytesWritten(length);
					if (callback.onProgress(total))
						return -1;
				}
			}
			complete = true;
		} finally {
			if (out != null)
				out.close();
			in.close();
			connection.disconnect();
			if (!complete)
				file.delete();
		}
		return total;
	}
}
