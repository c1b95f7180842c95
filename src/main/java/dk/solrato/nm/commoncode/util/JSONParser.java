/*
 * Turns MAPI URLs into parsed JSON. The two GET readers share get, which returns the response body
 * as UTF-8 text, and postJSONToUrl sends a UTF-8 form instead. Every failure, whether network or
 * parse, is logged under Tag and becomes null, so callers test for null rather than catch.
 */
package dk.solrato.nm.commoncode.util;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads MAPI's JSON answers with an HTTP GET (or a form POST), whatever the status: MAPI tells a
 * refusal in the body. No answer, or a body that does not parse, gives null.
 */
public class JSONParser
{
	private static final String Tag = JSONParser.class.getSimpleName();
	
	public JSONObject getJSONFromUrl(String url)
	{
		try {
			String body = get(url);
			return body == null ? null : new JSONObject(body);
		} catch (Exception e) {
			Log.e(Tag, "Error parsing data from " + url, e);
			return null;
		}
	}
	
	public JSONArray getJSONArrayFromUrl(String url)
	{
		try {
			String body = get(url);
			return body == null ? null : new JSONArray(body);
		} catch (Exception e) {
			Log.e(Tag, "Error parsing data from " + url, e);
			return null;
		}
	}
	
	public JSONObject postJSONToUrl(String url, List<NameValuePair> form)
	{
		try {
			HttpPost post = new HttpPost(url);
			// The form is encoded as UTF-8 so non-ASCII field values survive.
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			// The status code is never checked; only whether the body parses decides the result.
			HttpResponse response = new DefaultHttpClient().execute(post);
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			Log.e(Tag, "Error parsing data from " + url, e);
			return null;
		}
	}
	
	private String get(String url) throws Exception
	{
		// A fresh client for each request, so no connection state is shared between calls.
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
