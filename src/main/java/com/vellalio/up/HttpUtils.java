/*
 * Builds a query string from a map and fetches the result through HttpHelp.getHttpContent.
 */
package com.vellalio.up;

import com.raltaria.shitousdk.utils.HttpHelp;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

	/**
	 * GET of url with params URL-encoded as its query; returns the answer's text, or null when the
	 * request fails.
	 */
	public static String URLGet(String strUrl, Map<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The first pair opens with ? and later ones with &, so {a=1 2} gives url?a=1+2, and
			// an empty map leaves the URL unchanged.
			query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return HttpHelp.getHttpContent(strUrl + query);
	}
}
