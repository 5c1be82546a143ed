/*
 * Lists and downloads files from Amazon Cloud Drive through the shared OAuth base class, which
 * owns sign-in, the HTTP client and the path walking. Folders and files come back in the base
 * class's four-slot form {name, kind, revision, node id}. The service's metadata and content base
 * URLs are looked up once and then read from the account prefs, so every listing and download
 * first goes through that lookup.
 */
package com.torbeto.cclibrary.Cloud.Amazon;

import com.torbeto.cclibrary.Cloud.OAuthCloudAPI;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmazonAPI extends OAuthCloudAPI {
	/**
	 * Names the prefs store where tokens and the cached endpoint URLs for this account are kept.
	 */
	protected String getAccountPrefsName() { return "AmazonPrefs" ; }
	public String getSimpleProviderName() { return "Amazon" ; }
	public String getProviderName() { return "Amazon Cloud Drive" ; }
	protected String authUrl() { return "https://www.amazon.com/ap/oa?scope=clouddrive%3Aread_all" ; }
	protected String tokenUrl() { return "https://api.amazon.com/auth/o2/token" ; }

	/**
	 * Returns the stored base URL for kind, which is "metadataUrl" or "contentUrl" here. When it
	 * is missing, a single endpoint request stores both URLs, so later calls for either kind make
	 * no network call.
	 */
	private String endpoint(String kind) throws Throwable {
		if (getPref(kind) == null) {
			JSONObject j = json(get("https://drive.amazonaws.com/drive/v1/account/endpoint"), kind) ;
			setPref("metadataUrl", j.getString("metadataUrl")) ;
			setPref("contentUrl", j.getString("contentUrl")) ;
		}
		return getPref(kind) ;
	}

	/**
	 * Finds the root folder's node id by asking for nodes filtered to the root and taking the id
	 * of the first item in "data".
	 */
	protected String rootId() throws Throwable {
		JSONObject j = json(get(endpoint("metadataUrl") + "nodes?filters=isRoot:true"), "/") ;
		return j.getJSONArray("data").getJSONObject(0).getString("id") ;
	}

	/**
	 * Pages through a folder's children. The first request has no query suffix; each later one
	 * adds the startToken taken from the previous page's nextToken, and the loop ends on the first
	 * page without one.
	 */
	protected ArrayList<String[]> list(String[] folder) throws Throwable {
		ArrayList<String[]> result = new ArrayList<>() ;
		String next = "" ;
		do {
			JSONObject j = json(get(endpoint("metadataUrl") + "nodes/" + folder[3] + "/children" + next), folder[0]) ;
			JSONArray data = j.getJSONArray("data") ;
			for (int i = 0 ; i < data.length() ; i++) {
				JSONObject n = data.getJSONObject(i) ;
				JSONObject content = n.optJSONObject("contentProperties") ;
				// The kind is lower-cased so that it matches the "folder" and "file" strings the
				// base class compares against. The md5 is the revision, and it is null for nodes
				// without contentProperties, such as folders.
				result.add(new String[] { n.getString("name"), n.getString("kind").toLowerCase(), content == null ? null : content.optString("md5", null), n.getString("id") }) ;
			}
			next = j.has("nextToken") ? "?startToken=" + j.getString("nextToken") : null ;
		} while (next != null) ;
		return result ;
	}

	/**
	 * Downloads through the content base URL rather than the metadata one; the returned body is
	 * still open, so the caller has to read or close it.
	 */
	protected ResponseBody download(String[] file) throws Throwable {
		return call(get(endpoint("contentUrl") + "nodes/" + file[3] + "/content"), file[0]) ;
	}
}
