package com.renvanix.immogeoma.model;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Defines some useful File/Stream content-moving operations.
 * 
 */
public class IOUtils {

	/**
	 * Used both as the chunk size for each read and as the internal buffer size of both wrapping
	 * streams.
	 */
	private static final int BUFFER_SIZE = 2048;

	// -------------------------------------------------------------------------------------------
	// CONSTRUCTOR
	// -------------------------------------------------------------------------------------------
	private IOUtils() {
	}

	// -------------------------------------------------------------------------------------------
	// API
	// -------------------------------------------------------------------------------------------
	/**
	 * Copies a {@link InputStream} to a {@link OutputStream}, and closes the streams after
	 * the operation finishes. If an error occurs it'll print '<b>ERROR</b>' to LogCat.<br/>
	 * 
	 * @param input
	 *            The source {@link InputStream} where the content will be pulled from.
	 * @param output
	 *            The target {@link OutputStream} where the content will be pushed to.
	 * @throws IOException
	 * @return The total amount of bytes copied from the input stream to the output stream.
	 */
	public static int copy(final InputStream input, final OutputStream output) throws IOException {
		final byte[] buffer = new byte[BUFFER_SIZE];
		final BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
		final BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);

		int count = 0;
		int n = 0;

		try {

			// read returns -1 only at end of stream; a read may return fewer than BUFFER_SIZE
			// bytes, so only the first n are written. count is an int, so totals above
			// Integer.MAX_VALUE wrap.
			while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
				out.write(buffer, 0, n);
				count += n;
			}
			// A failure here reaches the caller, while failures on close below are only logged.
			out.flush();
		}
		finally {
			// Each close has its own try, so a failure closing the output still lets the input be
			// closed.
			try {
				out.close();

			}
			catch (final IOException e) {
				Log.e("ERROR", e.getMessage());
			}
			try {
				in.close();
			}
			catch (final IOException e) {
				Log.e("ERROR", e.getMessage());
			}
		}

		return count;
	}
}
