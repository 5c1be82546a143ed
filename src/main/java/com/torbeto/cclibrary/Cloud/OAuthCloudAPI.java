/*
 * Implements OAuth2 sign-in for the network providers, adds the bearer token to their requests,
 * and walks their folder trees. A subclass supplies URLs, list, download and rootId; the base
 * class turns paths into the four-slot entries by listing each parent folder from the root down.
 * Tokens and their expiry live in the account prefs, and an interceptor on the shared client
 * refreshes them before expiry or after a 401. All request URLs can be redirected to another
 * server through one app setting.
 */
package com.torbeto.cclibrary.Cloud;

import static com.torbeto.cclibrary.CCApplication.getAppContext;

import android.content.Context;
import android.net.Uri;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/** OAuth2 sign-in and path handling shared by the network providers; a file is {name, "folder"|"file", revision, id}. */
public abstract class OAuthCloudAPI extends CloudAPIBase {
	/** Key in the "App settings" prefs: a base URL (e.g. http://127.0.0.1:8080) that replaces the services' https://host */
	public static final String SERVER_URL = "CLOUD_SERVER_URL" ;
	/**
	 * Sent as client_id both in the authorization URL and in every token request.
	 */
	protected static final String CLIENT_ID = "calibre-companion" ;
	/**
	 * Prefs key for the access token's expiry, as epoch milliseconds already brought forward by a
	 * minute. It is null when the token response gave no lifetime.
	 */
	private static final String EXPIRES = "EXPIRES" ;

	/**
	 * Every request made with this client passes through authorized(), which sets the bearer
	 * header. Subclasses reuse the client, including through Retrofit.
	 */
	protected final OkHttpClient http = new OkHttpClient.Builder().addInterceptor(this::authorized).build() ;

	protected abstract String authUrl() ;
	protected abstract String tokenUrl() ;
	/**
	 * Returns the folder's children as entries; folder[3] is whatever id the subclass stored
	 * there.
	 */
	protected abstract ArrayList<String[]> list(String[] folder) throws Throwable ;
	protected abstract ResponseBody download(String[] file) throws Throwable ;
	/**
	 * The id used for the root entry. The default "" holds only for providers that accept an empty
	 * id as the root.
	 */
	protected String rootId() throws Throwable { return "" ; }

	public boolean needsNetwork() { return true ; }
	/**
	 * Ready only once an access token has been stored; no request is made to check that it still
	 * works.
	 */
	public boolean initialize() { return getPref(ACCESS_TOKEN) != null ; }
	public String getRedirectUri() { return "http://localhost/calibrecompanion" ; }

	/**
	 * Joins the parameters with "&" when the provider's URL already carries a query (a scope, for
	 * example) and with "?" otherwise. The redirect URI is encoded because it becomes a query
	 * value.
	 */
	public String getAuthenticationUri() {
		return url(authUrl()) + (authUrl().contains("?") ? "&" : "?") + "response_type=code&client_id=" + CLIENT_ID
				+ "&redirect_uri=" + Uri.encode(getRedirectUri()) ;
	}

	/**
	 * The code is read from the redirect URL the sign-in page ended on. A URL without a code does
	 * nothing, and a failed exchange is only logged, so the caller learns of it through
	 * initialize() still being false.
	 */
	public void finishAuthentication(String url) {
		String code = Uri.parse(url).getQueryParameter("code") ;
		Data.l(14, "%s finishAuthentication, code received: %s", getSimpleProviderName(), code != null) ;
		try {
			if (code != null)
				requestToken(new FormBody.Builder().add("grant_type", "authorization_code").add("code", code).add("redirect_uri", getRedirectUri())) ;
		} catch (Throwable e) {
			Data.l("finishAuthentication", e) ;
		}
	}

	private void requestToken(FormBody.Builder form) throws Throwable {
		Request request = new Request.Builder().url(url(tokenUrl())).post(form.add("client_id", CLIENT_ID).build()).build() ;
		// A separate client without the interceptor, so that the token request carries no stale
		// bearer header and cannot trigger a refresh of its own.
		try (Response r = new OkHttpClient().newCall(request).execute()) {
			if (!r.isSuccessful())
				throw new IOException("token request failed: " + r.code()) ;
			JSONObject j = new JSONObject(r.body().string()) ;
			setPref(ACCESS_TOKEN, j.getString("access_token")) ;
			// A refresh response may leave out the refresh token, in which case the stored one
			// stays in use.
			if (j.has("refresh_token"))
				setPref(REFRESH_TOKEN, j.getString("refresh_token")) ;
			// An expires_in of 3600 received at time t gives t + 3600000 − 60000, which triggers a
			// refresh one minute early. Without expires_in, the expiry is cleared and only a 401
			// causes a refresh.
			setPref(EXPIRES, j.has("expires_in") ? String.valueOf(System.currentTimeMillis() + j.getLong("expires_in") * 1000 - 60000) : null) ;
		}
	}

	/**
	 * Refreshes before the request when the stored expiry has passed. After a 401 it refreshes
	 * once and retries once. Both steps happen only if a refresh token exists; without one, the
	 * response is returned as it is.
	 */
	private Response authorized(Interceptor.Chain chain) throws IOException {
		boolean canRefresh = getPref(REFRESH_TOKEN) != null ;
		if (canRefresh && getPref(EXPIRES) != null && System.currentTimeMillis() > Long.parseLong(getPref(EXPIRES)))
			refresh() ;
		Response r = chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + getPref(ACCESS_TOKEN)).build()) ;
		if (r.code() != 401 || !canRefresh)
			return r ;
		// The failed response is closed before the request is sent a second time, so its
		// connection is released.
		r.close() ;
		refresh() ;
		return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + getPref(ACCESS_TOKEN)).build()) ;
	}

	/**
	 * Interceptors can only throw IOException, so any failure during the token exchange is wrapped
	 * in one.
	 */
	private void refresh() throws IOException {
		try {
			requestToken(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", getPref(REFRESH_TOKEN))) ;
		} catch (Throwable e) {
			throw new IOException("token refresh failed", e) ;
		}
	}

	/**
	 * With the override set, the regex replaces only the leading https scheme and host, so the
	 * path and query stay as they are. URLs that do not start with https are returned unchanged.
	 */
	protected String url(String realUrl) {
		String base = getAppContext().getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE).getString(SERVER_URL, null) ;
		return base == null ? realUrl : realUrl.replaceFirst("^https://[^/]+", base) ;
	}

	protected Request.Builder get(String realUrl) {
		return new Request.Builder().url(url(realUrl)) ;
	}

	/**
	 * A successful response's body is returned open and must be consumed or closed by the caller.
	 * Both 404 and 409 are reported as NoSuchFileException, and any other failure as an
	 * IOException that names the path.
	 */
	protected ResponseBody call(Request.Builder request, String path) throws Throwable {
		Response r = http.newCall(request.build()).execute() ;
		if (r.isSuccessful())
			return r.body() ;
		r.close() ;
		if (r.code() == 404 || r.code() == 409)
			throw new NoSuchFileException(path) ;
		throw new IOException(path + ": " + r.code() + " " + r.message()) ;
	}

	protected JSONObject json(Request.Builder request, String path) throws Throwable {
		// string() reads the whole body and closes it.
		return new JSONObject(call(request, path).string()) ;
	}

	/**
	 * Walks from the root. "/Lib/metadata.db" lists the children of find("/Lib"), and that call
	 * lists the root returned for "/". Each path component therefore costs one folder listing, and
	 * the first child whose name matches exactly is used.
	 */
	protected String[] find(String path) throws Throwable {
		File f = new File(path) ;
		if (f.getParent() == null)
			return new String[] { "", "folder", null, rootId() } ;
		for (String[] e : list(find(f.getParent())))
			if (e[0].equals(f.getName()))
				return e ;
		throw new NoSuchFileException(path) ;
	}

	/**
	 * A folder also has to list successfully, which confirms it can be read. Any exception,
	 * including a missing path or a failed sign-in, is logged and gives false.
	 */
	public boolean fileExists(String path) {
		try {
			String[] e = find(path) ;
			if (e[1].equals("folder"))
				list(e) ;
			return true ;
		} catch (Throwable e) {
			Data.l(14, "%s fileExists %s: %s", getSimpleProviderName(), path, e) ;
			return false ;
		}
	}

	public ArrayList<FolderInfo> getFoldersAt(String folderPath) throws Throwable {
		ArrayList<FolderInfo> result = new ArrayList<>() ;
		// Each subfolder is listed as well, to look for a metadata.db file, so N subfolders cost N
		// extra listings.
		for (String[] e : list(find(folderPath))) {
			if (!e[1].equals("folder"))
				continue ;
			boolean isLibrary = false ;
			for (String[] child : list(e))
				isLibrary |= child[0].equals("metadata.db") && child[1].equals("file") ;
			result.add(new FolderInfo(e[0], isLibrary)) ;
		}
		return result ;
	}

	public boolean getMetadataDb(File outputFile, CloudProgressReporter progressReporter) throws Throwable {
		String[] e = find(new File(getLibraryPath(), "metadata.db").getPath()) ;
		// The download is skipped only when the output file exists and the remote revision matches
		// the one stored at the last download. A null revision always downloads again.
		if (!outputFile.exists() || e[2] == null || !e[2].equals(getPref(METADATA_DB_REV))) {
			try (OutputStream os = new FileOutputStream(outputFile)) {
				copy(download(e), os, progressReporter, Data.formatString(getAppContext().getString(R.string.downloadingFile), "metadata.db")) ;
			}
			// The revision is stored only after the copy has finished and the stream has closed,
			// so an interrupted download is fetched again on the next call.
			setPref(METADATA_DB_REV, e[2]) ;
		}
		setLastUpdated() ;
		changeAllLibrariesOpened(getLibraryPath(), false) ;
		return true ;
	}

	public byte[] getFile(String path) throws Throwable {
		// Buffers the whole file in memory.
		ByteArrayOutputStream os = new ByteArrayOutputStream() ;
		getFile(path, os, null, "") ;
		return os.toByteArray() ;
	}

	public boolean getFile(String path, OutputStream outputStream, CloudProgressReporter progressReporter, String saveHash) throws Throwable {
		// path is relative to the library; the full path is resolved with find before the download
		// starts.
		copy(download(find(new File(getLibraryPath(), path).getPath())), outputStream, progressReporter, "") ;
		return true ;
	}

	private void copy(ResponseBody body, OutputStream os, CloudProgressReporter progressReporter, String message) throws IOException {
		// contentLength is -1 when the size is unknown, which the max turns into 1. The min then
		// caps the reported percentage at 100. For 131072 of 262144 bytes, the report is 50.
		long done = 0, total = Math.max(1, body.contentLength()) ;
		byte[] buf = new byte[65536] ;
		// Closing the byte stream also releases the HTTP response.
		try (InputStream is = body.byteStream()) {
			for (int n ; (n = is.read(buf)) > 0 ; ) {
				os.write(buf, 0, n) ;
				done += n ;
				if (progressReporter != null)
					progressReporter.reportProgress(message, (int) Math.min(100, done * 100 / total)) ;
			}
		}
	}
}
