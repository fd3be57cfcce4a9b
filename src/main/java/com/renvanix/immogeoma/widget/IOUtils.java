/*
 * Holds a stream-copy helper that moves all bytes from one stream to another and reports how many
 * were copied.
 */
package com.renvanix.immogeoma.widget;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class IOUtils {
	private IOUtils() {
	};

	private static final int BUFFER_SIZE = 2048;

	/**
	 * Copies in chunks of at most 2048 bytes until read returns -1, then flushes and returns the
	 * total. Both streams are always closed, even if copying fails; close failures are only
	 * logged, while read or write errors still propagate.
	 */
	public static int copy(InputStream origin, OutputStream target)
			throws IOException {
		byte[] data = new byte[BUFFER_SIZE];
		BufferedInputStream input = new BufferedInputStream(origin, BUFFER_SIZE);

		int count = 0;
		BufferedOutputStream output = new BufferedOutputStream(target,
				BUFFER_SIZE);

		try {
			int bytesRead = 0;
			while ((bytesRead = input.read(data, 0, BUFFER_SIZE)) != -1) {
				output.write(data, 0, bytesRead);
				count += bytesRead;
			}
			output.flush();
		} finally {
			try {
				output.close();
			} catch (IOException e) {
				Log.e("ERROR", e.getMessage());
			}
			try {
				input.close();
			} catch (IOException e) {
				Log.e("ERROR", e.getMessage());
			}
		}
		return count;
	}
}
