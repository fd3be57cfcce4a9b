/*
 * Stand-in for Google's push registration (Play services GCM), which no registry here serves. It
 * makes a token from the sender ids and this device (its Android id, or the package name when there
 * is none), records what it is given, and never uses the network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private Context _context;
	private String[] _senderIds;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		instance._context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return instance;
	}

	/**
	 * The same sender ids on the same device always give the same token.
	 */
	public String register(String... senderIds) throws IOException {
		_senderIds = senderIds;
		String device = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (device == null || device.length() == 0) {
			device = _context.getPackageName();
		}
		String seed = Arrays.toString(senderIds) + "@" + device;
		// Never fails here, unlike the library, whose blocking network call throws IOException
		// when the service is unreachable.
		return "gcm-" + UUID.nameUUIDFromBytes(seed.getBytes("UTF-8"));
	}
}
