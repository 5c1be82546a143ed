/*
 * Lists and downloads Box files through the shared OAuth base class, using the numeric item ids in
 * slot 3 of each {name, type, sha1, id} entry. The root folder is always id "0". Listing pages by
 * offset until it has collected as many entries as the service reports in total.
 */
package com.torbeto.cclibrary.Cloud.Box;

import com.torbeto.cclibrary.Cloud.OAuthCloudAPI;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxAPI extends OAuthCloudAPI {
	/**
	 * Base of the 2.0 REST API. Requests still go through url(), so a configured server override
	 * replaces its scheme and host.
	 */
	private static final String API = "https://api.box.com/2.0/" ;

	protected String getAccountPrefsName() { return "BoxPrefs" ; }
	public String getSimpleProviderName() { return "Box" ; }
	public String getProviderName() { return "Box" ; }
	protected String authUrl() { return "https://account.box.com/api/oauth2/authorize" ; }
	protected String tokenUrl() { return "https://api.box.com/oauth2/token" ; }
	protected String rootId() { return "0" ; }

	/**
	 * Pages by offset, with the offset equal to the count collected so far. For a total_count of
	 * 2500 and pages of 1000, the offsets are 0, 1000 and 2000, and the loop stops once 2500
	 * entries are held. The starting total of 1 forces the first request.
	 */
	protected ArrayList<String[]> list(String[] folder) throws Throwable {
		ArrayList<String[]> result = new ArrayList<>() ;
		for (int total = 1 ; result.size() < total ; ) {
			JSONObject j = json(get(API + "folders/" + folder[3] + "/items?fields=name,sha1&limit=1000&offset=" + result.size()), folder[0]) ;
			JSONArray entries = j.getJSONArray("entries") ;
			for (int i = 0 ; i < entries.length() ; i++) {
				JSONObject e = entries.getJSONObject(i) ;
				// Only name and sha1 are asked for, plus the fields the service returns anyway.
				// sha1 serves as the revision and is null when absent, as for folders.
				result.add(new String[] { e.getString("name"), e.getString("type"), e.optString("sha1", null), e.getString("id") }) ;
			}
			// An empty page sets the total to 0, which ends the loop even if total_count claims
			// more items than can be fetched.
			total = entries.length() == 0 ? 0 : j.getInt("total_count") ;
		}
		return result ;
	}

	protected ResponseBody download(String[] file) throws Throwable {
		return call(get(API + "files/" + file[3] + "/content"), file[0]) ;
	}
}
