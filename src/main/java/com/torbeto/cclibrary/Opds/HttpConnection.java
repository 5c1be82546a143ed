/*
 * Wraps the shared OPDS HTTP client for one content server: it builds full URLs from relative feed
 * paths, fetches them as bytes or text, and checks whether the server accepts the configured
 * login. The server URL sits in a static field that each constructor call replaces and that the
 * static helpers read. It also reads the server's library map as JSON, builds a base URL from
 * address and port, and packs or unpacks the stored username and password string.
 */
package com.torbeto.cclibrary.Opds;

import android.net.Uri;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.auth.AuthProtocolState;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnection {

	/**
	 * Loaded from app resources when the class is initialized, so the application context must
	 * already exist at first use.
	 */
	private static String csServerRefusedRequest = CCApplication.getAppContext().getString(R.string.csServerRefusedRequest);
	private static String csServerUrlError = CCApplication.getAppContext().getString(R.string.csServerUrlError);
	private static String csRefusesLogins = CCApplication.getAppContext().getString(R.string.csRefusesLogins);

	/**
	 * Shared by all instances; each constructor call replaces it, and buildCompleteUrl reads
	 * whichever value was set last.
	 */
	private static String serverUrl;

	private static final String PASSWORD_SEPARATOR = "##%sep%##";

	HttpConnection(String serverUrl) {
		HttpConnection.serverUrl = serverUrl;
		
		OpdsHttpClient.createClientIfNeeded(serverUrl);
	}

	void shutdown() {
		Data.l(10, "ContentServer: shutting down connection");
		OpdsHttpClient.shutdown();
	}

	/**
	 * Returns null when the reply is missing or not a JSON object, or when any error occurs.
	 */
	JSONObject getNewServerLibraryMap() {
		try {
			// must convert the library map from a string to a JSONObject
			String libraries = openUrlAsString("ajax/library-info");
			if (libraries != null) {
				try {
					return new JSONObject(libraries);
				} catch (JSONException e1) {
					// string isn't JSON represented map, so leave as nulls
				}
			}
		} catch (Throwable e) {
			Data.l("getNewServerLibraryMap exception", e);
		}
		return null;
	}

	static String buildCompleteUrl(String urlTail) {
		if (urlTail.toLowerCase().startsWith("http")) {
			return urlTail;
		}

		try {
			Uri u = Uri.parse(getServerUrl());
			String path = u.getPath();
			// Single building steps so that we properly encode the separate pieces.
			Uri.Builder b = Uri.parse(u.buildUpon().path("").toString()).buildUpon();
			// Our URLs may contain a query part and/or need to incorporate the
			// existing path with a REST path like /get/...

			String[] uparts = urlTail.split("\\?"); // must be escaped
			if (uparts[0].startsWith("/"))
				b = b.path(Uri.decode(uparts[0]));
			else {
				b = b.path(path); // need the server's root path
				// append tail segments onto our path, but we're clobbering our query
				String[] segs = uparts[0].split("/");
				for (String seg : segs) {
					// Each segment is decoded and then encoded again by appendPath, so an
					// already-encoded tail is not encoded twice.
					b = b.appendPath(Uri.decode(seg));
				}
			}

			// clobbered query but we still have it from URL. Still don't know which it is
			if (uparts.length > 1) {
				String query = uparts[1];
				String[] qps = query.split("&"); // unescaped so no conflict between & and %26
				for (String qp  : qps) {
					String[] qpparts = qp.split("=");
					if (qpparts.length == 2) {
						// The value is decoded and then encoded by appendQueryParameter; a part
						// without exactly one "=", such as "a=b=c", is set as the whole query
						// instead.
						b = b.appendQueryParameter(qpparts[0], Uri.decode(qpparts[1])); // should escape on put
					} else {
						// just clobber the single string. Can't handle any other cases.
						b = b.query(qp);
					}
				}
			}

			String urlt = b.toString();
			return urlt;
		} catch (Throwable t) {
			Data.l("ContentServer: Bad URL in buildCompleteUrl: " + getServerUrl() + ":" + urlTail);
			return null;
		}
	}

	/**
	 * Returns null if no URL can be built, "FAIL" on 401 or on a 200 with a failed auth state,
	 * "OK" on an accepted 200, and a formatted refusal message for any other status.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	String checkAuthentication() throws IOException {

		CloseableHttpResponse res = null;

		// GET THE XMLFEED
		try {
			Data.l(10, "ContentServer: checking authentication: %s", getServerUrl());
			// A fresh context per request, so the auth state read below belongs to this request
			// only.
			HttpContext localcontext = new BasicHttpContext();
			String url = buildCompleteUrl("opds");
			if (url == null) {
				return null;
			}
			try {
				HttpGet get = new HttpGet(url);
				res = OpdsHttpClient.getClient().execute(get, localcontext);
				if (res == null) {
					return csServerUrlError;
				} else {
					AuthState as = (AuthState) localcontext.getAttribute("http.auth.target-scope");
					int code = res.getStatusLine().getStatusCode();
					switch (code) {
					case 401:
						dumpSecurityInfo(as, res);
						return "FAIL";
					case 200:
						if (as.getState() == AuthProtocolState.FAILURE) {
							dumpSecurityInfo(as, res);
							return "FAIL";
						}
						return "OK";
					default:
						dumpSecurityInfo(as, res);
						String extra = "";
						try {
							// Appends the reply body in parentheses; if it can't be read, the
							// message goes without it.
							extra = " (" + EntityUtils.toString(res.getEntity()) + ")";
						} catch (Throwable t2) {
							// ignored
						}
						return Data.formatString(csServerRefusedRequest, code) + extra;
					}
				}
			} catch (IllegalStateException ise) {
				Data.l("ContentServer: checkAuthentication: illegal state", ise);
				return Data.formatString(csRefusesLogins, ise.getMessage());
			}
		} finally {
			if (res != null)
				res.close();
		}
	}

	private void dumpSecurityInfo(AuthState as, CloseableHttpResponse res) {
		Data.l(10, "ContentServer: Target auth state: " + as.getState());
		Data.l(10, "ContentServer: Target auth scheme: " + as.getAuthScheme());
		Data.l(10, "ContentServer: Target status code:" + res.getStatusLine().getStatusCode());

		Header[] hdrs = res.getAllHeaders();
		for (Header hdr : hdrs) {
			Data.l(10, "ContentServer: header: %s", hdr.toString() + ":" + hdr.getName() + ":" + hdr.getValue());
		}
	}

	/**
	 * Returns the body only for a 200 reply with an entity, and null otherwise; an IOException
	 * during the request or the read is logged here rather than thrown.
	 */
	byte[] openUrlAsBytes(String url) throws IOException {
		HttpContext localcontext = new BasicHttpContext();
		String completeUrl = buildCompleteUrl(url);
		if (completeUrl == null) {
			return null;
		}
		HttpGet get = new HttpGet(completeUrl);

		try {
			CloseableHttpResponse res = OpdsHttpClient.getClient().execute(get, localcontext);
			if (res != null && res.getStatusLine().getStatusCode() == 200) {
				try {
					HttpEntity entity = res.getEntity();
					if (entity != null) {
						return EntityUtils.toByteArray(entity);
					}
				} finally {
					res.close();
				}
			} else if (res != null) {
				res.close();
			}
		} catch (IOException e) {
			Data.l("ContentServer: openUrlAsString: IOException", e);
			Data.l("ContentServer: openUrlAsString: url=%s", url);
		}
		return null;
	}

	String openUrlAsString(String url) throws IOException {
		byte[] contents = openUrlAsBytes(url);

		if (contents != null) {
			// Decoded with the platform default charset.
			return new String(contents);
		}
		return null;
	}

	static String getBaseUrl(String address, int port) {
		// port 0, assume it's just a string of user choosing
		if (port == 0) {
			return address;
		}
		URIBuilder builder = new URIBuilder();
		builder.setScheme("http").setHost(address).setPort(port).setPath("/");
		try {
			URI uri = builder.build();
			return uri.toString();
		} catch (URISyntaxException e) {
			Data.l("ContentServer: Exception building base URL", e);
			return null;
		}
	}

	static String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Example: "ann##%sep%##pw" gives "ann"; "ann##%sep%##" splits into a single part because
	 * split drops trailing empty strings, so both getters return "".
	 */
	static String getUsernameFromPasswordEntry(String entry) {
		if (entry == null) {
			return "";
		}

		String[] parts = entry.split(PASSWORD_SEPARATOR);
		if (parts.length != 2) {
			return "";
		}
		return parts[0];
	}

	/**
	 * Gives "pw" for "ann##%sep%##pw", and "" for null or for any entry that does not split into
	 * exactly two parts.
	 */
	static String getPasswordFromPasswordEntry(String entry) {
		if (entry == null) {
			return "";
		}

		String[] parts = entry.split(PASSWORD_SEPARATOR);
		if (parts.length != 2) {
			return "";
		}
		return parts[1];
	}

	/**
	 * Nothing is escaped, so a username or password containing the separator splits into more than
	 * two parts and both getters then return "".
	 */
	static String buildPasswordEntry(String username, String password) {
		return username + PASSWORD_SEPARATOR + password;
	}

}
