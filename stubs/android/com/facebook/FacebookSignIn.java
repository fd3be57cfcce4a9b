/*
 * Stand-in for Facebook sign-in, which can't be had here. It answers with the person signed in on
 * this device: the primary account's e-mail, a name made from it, the locale, and an id and token
 * derived from them. It records the last answer and never uses the network.
 */
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.Locale;

import org.json.JSONObject;

public class FacebookSignIn {

	public interface MeCallback {
		/**
		 * @param me
		 *            id, name, email, locale, picture and token; null when nobody is signed in.
		 */
		void onCompleted(JSONObject me);
	}

	private static JSONObject lastAnswer;

	/**
	 * Answers on a background thread, as a sign-in does.
	 */
	public static void requestMe(final Context context, final MeCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				lastAnswer = me(context);
				callback.onCompleted(lastAnswer);
			}
		}).start();
	}

	public static JSONObject getLastAnswer() {
		return lastAnswer;
	}

	private static JSONObject me(Context context) {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				try {
					final String email = account.name;
					final StringBuilder name = new StringBuilder();
					for (String part : email.substring(0, email.indexOf('@')).split("[._-]+")) {
						if (part.length() > 0) {
							name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(part.charAt(0)))
									.append(part.substring(1));
						}
					}
					final String id = String.valueOf(Math.abs((long) email.toLowerCase(Locale.US).hashCode()));
					return new JSONObject().put("id", id).put("name", name.toString()).put("email", email)
							.put("locale", Locale.getDefault().toString()).put("picture", "")
							.put("token", Integer.toHexString((id + email).hashCode()));
				}
				catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}
}
