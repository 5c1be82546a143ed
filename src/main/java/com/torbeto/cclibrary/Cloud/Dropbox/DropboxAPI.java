/*
 * Reaches Dropbox through JSON POST calls on top of the shared OAuth base class. Entries are
 * {name, tag, rev, display path}, so the path itself acts as the id in slot 3. Lookups ask for a
 * path's metadata directly instead of walking the tree. Listings follow a cursor until has_more is
 * false. Downloads carry their argument in a header that must be ASCII-only.
 */
package com.torbeto.cclibrary.Cloud.Dropbox;

import com.torbeto.cclibrary.Cloud.OAuthCloudAPI;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxAPI extends OAuthCloudAPI {
	/**
	 * Base for the RPC-style file endpoints; each call appends an endpoint name such as
	 * "get_metadata".
	 */
	private static final String FILES = "https://api.dropboxapi.com/2/files/" ;

	protected String getAccountPrefsName() { return "DropboxPrefs" ; }
	public String getSimpleProviderName() { return "Dropbox" ; }
	public String getProviderName() { return "Dropbox" ; }
	/**
	 * The offline token type is asked for so that the token response includes a refresh token,
	 * which the base class's interceptor needs.
	 */
	protected String authUrl() { return "https://www.dropbox.com/oauth2/authorize?token_access_type=offline" ; }
	protected String tokenUrl() { return "https://api.dropboxapi.com/oauth2/token" ; }

	/**
	 * Sends arg as a JSON POST body to the named endpoint and parses the JSON reply. path appears
	 * only in error messages and NoSuchFileException.
	 */
	private JSONObject post(String endpoint, JSONObject arg, String path) throws Throwable {
		return json(get(FILES + endpoint).post(RequestBody.create(MediaType.parse("application/json"), arg.toString())), path) ;
	}

	/**
	 * Folders have no "rev", so their revision is null. The tag ("folder" or "file") fills the
	 * kind slot.
	 */
	private String[] entry(JSONObject e) throws JSONException {
		return new String[] { e.getString("name"), e.getString(".tag"), e.optString("rev", null), e.getString("path_display") } ;
	}

	/**
	 * The root falls back to the base class, which gives the default rootId "" that list_folder
	 * takes as the root. Any other path costs one get_metadata call.
	 */
	protected String[] find(String path) throws Throwable {
		if (new File(path).getParent() == null)
			return super.find(path) ;
		return entry(post("get_metadata", new JSONObject().put("path", path), path)) ;
	}

	protected ArrayList<String[]> list(String[] folder) throws Throwable {
		ArrayList<String[]> result = new ArrayList<>() ;
		// folder[3] is the display path, and it is used both as the listing argument and as the
		// path reported in errors.
		JSONObject j = post("list_folder", new JSONObject().put("path", folder[3]), folder[3]) ;
		while (true) {
			JSONArray entries = j.getJSONArray("entries") ;
			for (int i = 0 ; i < entries.length() ; i++)
				result.add(entry(entries.getJSONObject(i))) ;
			if (!j.optBoolean("has_more"))
				return result ;
			// Later pages are asked for with only the cursor from the previous reply.
			j = post("list_folder/continue", new JSONObject().put("cursor", j.getString("cursor")), folder[3]) ;
		}
	}

	protected ResponseBody download(String[] file) throws Throwable {
		StringBuilder arg = new StringBuilder() ;
		for (char c : new JSONObject().put("path", file[3]).toString().toCharArray())
			arg.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c)) ;
		Request.Builder request = get("https://content.dropboxapi.com/2/files/download").header("Dropbox-API-Arg", arg.toString()) ;
		// The download endpoint is called with POST, so an empty body is attached, with no content
		// type.
		return call(request.post(RequestBody.create(null, new byte[0])), file[3]) ;
	}
}
