/*
 * Reaches OneDrive through a Retrofit interface that shares the base class's authorized client, so
 * every call carries the bearer header. Entries keep the item's path in slot 3, which lets find
 * fetch a path's metadata in one call instead of walking the tree. list joins child names onto the
 * folder's path and follows nextLink pages with Gson. A 404 is reported as a missing path.
 */
package com.torbeto.cclibrary.Cloud.Onedrive;

import com.google.gson.Gson;
import com.torbeto.cclibrary.Cloud.OAuthCloudAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OnedriveAPI extends OAuthCloudAPI {
	protected String getAccountPrefsName() { return "OnedrivePrefs" ; }
	public String getSimpleProviderName() { return "Onedrive" ; }
	public String getProviderName() { return "OneDrive" ; }
	protected String authUrl() { return "https://login.live.com/oauth20_authorize.srf?scope=onedrive.readonly%20wl.offline_access" ; }
	protected String tokenUrl() { return "https://login.live.com/oauth20_token.srf" ; }
	/**
	 * The root is addressed by the path "/", which matches the path-based ids in slot 3.
	 */
	protected String rootId() { return "/" ; }

	/**
	 * A new Retrofit instance is built for each call. The base URL passes through url(), so the
	 * server override also applies here.
	 */
	private OnedriveFileAPI api() {
		return new Retrofit.Builder().baseUrl(url(OnedriveFileAPI.ENDPOINT)).client(http)
				.addConverterFactory(GsonConverterFactory.create()).build().create(OnedriveFileAPI.class) ;
	}

	/**
	 * Unlike the base class's call(), only a 404 counts as a missing path; every other failure
	 * becomes an IOException.
	 */
	private <T> T body(Call<T> call, String path) throws Throwable {
		Response<T> r = call.execute() ;
		if (r.code() == 404)
			throw new NoSuchFileException(path) ;
		if (!r.isSuccessful())
			throw new IOException(path + ": " + r.code() + " " + r.message()) ;
		return r.body() ;
	}

	/**
	 * Slot 3 receives the path that was passed in, not a server id, so later listing and download
	 * calls address the item by path.
	 */
	private String[] entry(Metadata m, String path) {
		return new String[] { m.name, m.folder != null ? "folder" : "file", m.eTag, path } ;
	}

	protected String[] find(String path) throws Throwable {
		if (new File(path).getParent() == null)
			return super.find(path) ;
		return entry(body(api().getMetadata(path), path), path) ;
	}

	protected ArrayList<String[]> list(String[] folder) throws Throwable {
		ArrayList<String[]> result = new ArrayList<>() ;
		Children children = body(api().getChildren(folder[3]), folder[3]) ;
		while (true) {
			for (Metadata m : children.value)
				result.add(entry(m, new File(folder[3], m.name).getPath())) ;
			if (children.nextLink == null)
				return result ;
			// nextLink is already a full URL. It goes through get(), which applies the override
			// and the authorized client, and is then parsed by hand into the same model.
			children = new Gson().fromJson(call(get(children.nextLink), folder[3]).string(), Children.class) ;
		}
	}

	protected ResponseBody download(String[] file) throws Throwable {
		return body(api().getFile(file[3]), file[3]) ;
	}
}
