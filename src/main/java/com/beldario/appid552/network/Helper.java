/*
 * Reads a Retrofit response body as text through StringConverter and logs each step. Returns null
 * when the response or its body is absent, or when conversion fails.
 */
package com.beldario.appid552.network;

import android.util.Log;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {

	final static String LOG_TAG = "Network Helper";

	public String getMyBodyString(Response response) {
		String result = null;

		if (response != null) {
			Log.d(LOG_TAG, "response = " + response);
			try {

				StringConverter stringConverter = new StringConverter();
				Log.d(LOG_TAG, "stringConverter = " + stringConverter);
				TypedInput typedInput = response.getBody();
				Log.d(LOG_TAG, "typedInput = " + typedInput);
				if (typedInput != null) {
					String body = stringConverter.fromBody(typedInput);
					Log.d(LOG_TAG, "body = " + body);
					result = body;
				}

			} catch (ConversionException e) {
				// A failed conversion is only logged, so the caller gets the same null as for a
				// missing body.
				Log.d(LOG_TAG, "ConversionException");
			}
		}
		return result;
	}
}
