/*
 * A Volley POST request that sends a map of form parameters and parses the reply as a JSON object.
 * The constructor sets a retry policy from the TuobaConstant timeout and retry count with a
 * backoff multiplier of 1, so every attempt gets the same timeout. getParams hands Volley the map.
 * parseNetworkResponse decodes the body with the charset from the headers, and deliverResponse
 * passes the parsed object to the listener.
 */
package com.lannovia.tuoba.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lannovia.tuoba.constant.TuobaConstant;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalPostRequest extends Request<JSONObject> {

	private Response.Listener<JSONObject> mListener;
	private Map<String, String> mMap;

	public NormalPostRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		super(Method.POST, url, errorListener);
		setRetryPolicy(new DefaultRetryPolicy(TuobaConstant.VOLLEY_TIME_OUT, TuobaConstant.VOLLEY_RETRY_TIMES, 1.0f));
		mListener = listener;
		this.mMap = params;
	}

	@Override
	public RetryPolicy getRetryPolicy() {
		// The one policy set in the constructor, so its retry count carries across attempts.
		return super.getRetryPolicy();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// The map is returned as given, and Volley form-encodes it into the POST body.
		return mMap;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

		// A bad charset or malformed JSON becomes a ParseError, which Volley routes to the error
		// listener instead of deliverResponse.
		Response<JSONObject> result = null;
		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// parseCacheHeaders builds the cache entry from the response headers, so caching
			// follows the server's directives.
			result = Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {

			result = Response.error(new ParseError(je));
		}
		return result;

	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}
}
