/*
 * Lists and downloads Google Drive files through the shared OAuth base class, using Drive v3 file
 * ids. A folder's children come from a parents query that excludes trashed items, paged by
 * nextPageToken. Folders are recognised by their mime type rather than by a kind field.
 */
package com.torbeto.cclibrary.Cloud.Google;

import com.torbeto.cclibrary.Cloud.OAuthCloudAPI;

import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleAPI extends OAuthCloudAPI {
	private static final String FILES = "https://www.googleapis.com/drive/v3/files" ;

	protected String getAccountPrefsName() { return "GooglePrefs" ; }
	public String getSimpleProviderName() { return "Google" ; }
	public String getProviderName() { return "Google Drive" ; }
	protected String authUrl() { return "https://accounts.google.com/o/oauth2/v2/auth?access_type=offline&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive.readonly" ; }
	protected String tokenUrl() { return "https://oauth2.googleapis.com/token" ; }
	/**
	 * "root" is the alias the Drive API accepts for the user's top folder, so no lookup request is
	 * needed.
	 */
	protected String rootId() { return "root" ; }

	protected ArrayList<String[]> list(String[] folder) throws Throwable {
		ArrayList<String[]> result = new ArrayList<>() ;
		String pageToken = null ;
		do {
			// url() runs before parsing, so a server override still applies. The field mask keeps
			// each reply down to the four values an entry needs, with up to 1000 files per page.
			HttpUrl.Builder u = HttpUrl.parse(url(FILES)).newBuilder()
					.addQueryParameter("q", "'" + folder[3] + "' in parents and trashed = false")
					.addQueryParameter("fields", "nextPageToken,files(id,name,mimeType,md5Checksum)").addQueryParameter("pageSize", "1000") ;
			if (pageToken != null)
				u.addQueryParameter("pageToken", pageToken) ;
			// The HttpUrl is built here because the query values need encoding. As a result, get()
			// is not used and url() is called above instead.
			JSONObject j = json(new Request.Builder().url(u.build()), folder[0]) ;
			JSONArray files = j.getJSONArray("files") ;
			for (int i = 0 ; i < files.length() ; i++) {
				JSONObject f = files.getJSONObject(i) ;
				boolean isFolder = f.getString("mimeType").equals("application/vnd.google-apps.folder") ;
				// md5Checksum is the revision. It is null when the file has none, as for folders,
				// because optString falls back to the null default.
				result.add(new String[] { f.getString("name"), isFolder ? "folder" : "file", f.optString("md5Checksum", null), f.getString("id") }) ;
			}
			pageToken = j.optString("nextPageToken", null) ;
		} while (pageToken != null) ;
		return result ;
	}

	protected ResponseBody download(String[] file) throws Throwable {
		// alt=media returns the file's bytes instead of its metadata.
		return call(get(FILES + "/" + file[3] + "?alt=media"), file[0]) ;
	}
}
