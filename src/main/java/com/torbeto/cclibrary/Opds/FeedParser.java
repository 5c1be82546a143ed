/*
 * Fetches one OPDS feed page in the background, parses it with DOM into Entry rows, and hands them
 * to the activity's list on the UI thread. onPreExecute signals the start. doInBackground
 * downloads through HttpConnection, reads the feed's own id to detect categories or a
 * multi-library server, then builds one Entry per feed entry. onPostExecute stores the page in the
 * adapter's DataManager under this url, records the next-page link, and restores the saved scroll
 * position on a REPLACE load. The fields set in the background are read afterwards in
 * onPostExecute.
 */
package com.torbeto.cclibrary.Opds;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedParser extends AsyncTask<Void, Void, List<Entry>> {

	/**
	 * REPLACE discards the data stored under this url and installs a fresh adapter, while APPEND
	 * adds the page to the existing DataManager, as handled in onPostExecute.
	 */
	public enum LoadType {
		REPLACE,
		APPEND
	};

	private OpdsActivity activity;
	private String url;
	/**
	 * isCategory, categoryName and categoryId come from the feed's own id in doInBackground and
	 * are passed to the activity in onPostExecute.
	 */
	private boolean isCategory;
	private String categoryName;
	private String categoryId;

	private LoadType loadType;

	/**
	 * Set only for a "urn:calibre:main" feed whose start link carries a library_id; read later on
	 * the UI thread.
	 */
	private boolean isNewServer;
	private String currentLibraryId;
	private JSONObject availableLibrariesMap;
	
	/**
	 * href of the rel="next" link chosen by addNavigationButtons, or null; given to the
	 * DataManager as the place to load the next page from.
	 */
	private String nav_next;
	/**
	 * List position and pixel offset from the top, restored after a REPLACE load.
	 */
	private int showPosition;
	private int showOffset;

	FeedParser(OpdsActivity activity, String url, int showPosition, int showOffset) {
		this.activity = activity;
		this.loadType = LoadType.REPLACE;
		// initial url can be null
		this.url = (url == null) ? "opds" : url;
		this.showPosition = showPosition;
		this.showOffset = showOffset;
	}

	FeedParser setLoadType(LoadType loadType) {
		this.loadType = loadType;
		return this;
	}

	@Override
	protected void onPreExecute() {
		activity.onBackgroundOperationStarted();
	}

	@Override
	protected List<Entry> doInBackground(Void... params) {
		List<Entry> entries = new ArrayList<Entry>();
		// Constructing the connection stores the current server URL again in its shared static
		// field and creates the HTTP client if needed.
		HttpConnection cxnmgr = new HttpConnection(HttpConnection.getServerUrl());

		Document dom;
		Element docElement;
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		NodeList nl;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
		} catch (Throwable t) {
			Data.l("ContentServer: Error parsing in DOM", t);
			// Returning null here, unlike the empty list below, makes onPostExecute show the error
			// dialog and finish the activity.
			return null;
		}

		try {
			Data.l(8, "Feedparser have url=%s", url);
			// openUrlAsBytes returns null on a bad URL or a non-200 reply; buf.length then throws,
			// and the catch below yields an empty list.
			byte[] buf = cxnmgr.openUrlAsBytes(url);
			InputStream is = new ByteArrayInputStream(buf);
			Data.l(8, "Feedparser have bytearray length=%d", buf.length);
			dom = db.parse(is);
			is.close();
			docElement = dom.getDocumentElement();

			isCategory = false;
			// getElementsByTagName searches all descendants in document order, so item(0) is the
			// feed's own id when it comes before the entries.
			nl = docElement.getElementsByTagName("id");
		} catch (Throwable t) {
			// feed could not be fetched or parsed: show an empty list
			Data.l("ContentServer: Error fetching or parsing feed", t);
			return entries;
		}

		try {
			if (nl.getLength() > 0) {
				Element entry = (Element) nl.item(0);
				String id = entry.getTextContent();
				Data.l(8, "Feedparser got category string %s", id);
				if (id.startsWith("calibre-category:")) {
					// Example: "calibre-category:Authors:a1" gives categoryName "Authors" and
					// categoryId "a1"; with fewer than three fields the outer catch returns null.
					String[] fields = id.split(":");
					isCategory = true;
					categoryName = fields[1];
					categoryId = fields[2];
				} else if (id.startsWith("calibre-all:")) {
					String[] fields = id.split(":");
					isCategory = true;
					// Example: "calibre-all:x" gives categoryName "calibre-all:" and categoryId
					// "x".
					categoryName = fields[0] + ":";
					categoryId = fields[1];
				} else if (id.startsWith("urn:calibre:main")) {
					try {
						// must find the "start" link and analyse
						// Need "library_id" from href
						NodeList nodes = docElement.getElementsByTagName("link");
						for (int i = 0; i < nodes.getLength(); i++) {
							Element link = (Element) nodes.item(i);
							NamedNodeMap attrs = link.getAttributes();
							Node relNode = attrs.getNamedItem("rel");
							if (relNode != null) {
								String ftype = relNode.getNodeValue();
								if (ftype.equals("start")) {
									Node hrefNode = attrs.getNamedItem("href");
									String startHref = hrefNode.getNodeValue();
									// search for "library_id"
									Uri startHrefUri = Uri.parse(startHref);
									// Example: a start href "opds?library_id=Books" yields
									// "Books"; with no such parameter the server is handled as
									// single-library and the activity's static library id is
									// cleared.
									currentLibraryId = startHrefUri.getQueryParameter("library_id");
									isNewServer = (currentLibraryId != null);
									Data.l(8, "Feedparser isNewServer %b, %s", isNewServer, currentLibraryId);
									if (isNewServer) {
										// A second network call on this background thread; the map
										// is null if the reply is missing or not JSON.
										availableLibrariesMap = cxnmgr.getNewServerLibraryMap();
									} else {
										OpdsActivity.currentLibraryId = null;
									}
								}
							}
						}
					} catch (Throwable t) {
						Data.l("Feedparser ftype link analysis exception", t);
					}
				}
			}

			addNavigationButtons(docElement);
			nl = docElement.getElementsByTagName("entry");
			// Each entry needs title and id elements; if either is missing, the exception ends the
			// loop and the method returns null.
			for (int i = 0; i < nl.getLength(); i++) {
				Element entry = (Element) nl.item(i);
				Element title = (Element) entry.getElementsByTagName("title").item(0);
				Element id = (Element) entry.getElementsByTagName("id").item(0);
				String idtxt = id.getTextContent();
				if (idtxt.startsWith("calibre-library:")) {
					// ignore in multi-library calibre, can't do anything with it.
					continue;
				}
				Entry e = new Entry(activity);
				e.setPrimaryLine(title.getTextContent());

				// get author element, if it exists. If not, fall back on the <content> element.
				Element author = (Element) entry.getElementsByTagName("author").item(0);
				if (author != null) {
					addAuthors(e, author, entry);
				} else {
					addContent(e, entry);
				}
				if (idtxt.startsWith("urn:uuid:")) {
					// Drops the 9-character "urn:uuid:" prefix, so "urn:uuid:abc" stores "abc";
					// any other id leaves the uuid unset.
					String uuid = idtxt.substring(9);
					e.setUuid(uuid);
				}
				addLinks(e, entry);
				// The entry is flagged on-device when local metadata holds any book with its uuid.
				checkOnDeviceFlag(e, MetadataManager.getInstance());

				entries.add(e);
			}
		} catch (Throwable t) {
			Data.l("ContentServer: Error parsing in DOM", t);
			return null;
		}
		return (entries);
	}

	@Override
	protected void onPostExecute(List<Entry> entries) {
		// Reported before the null check, so a detected library map reaches the activity even when
		// parsing failed.
		if (isNewServer) {
			activity.onFoundNewContentServer(currentLibraryId, availableLibrariesMap);
		}

		if (entries == null) {
			activity.onBackgroundOperationFinished(isCategory, categoryName, categoryId);
			AlertDialog.Builder builder = Data.getBuilder(activity);
			builder.setMessage(activity.getString(R.string.csDoesntAnswerCorrectly)).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
			try {
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Throwable t){}
			return;
		}

		// get the offset (starting location) to compute the ending location
		int offset = 0;
		try {
			Uri uri = Uri.parse(url);
			String offsets = uri.getQueryParameter("offset");
			if (offsets != null) {
				offset = Integer.parseInt(offsets);
			}
		} catch (Throwable t) {
			Data.l("malformed URI in feedparser", t);
		}
		// Example: url "opds?offset=25" with 10 entries covers positions 25 through 34; no offset
		// means 0, and an empty list gives offsetEnd one below offset.
		int offsetEnd = offset + entries.size() - 1;

		// new or existing manager ?
		XmlAdapter entryAdapter = (XmlAdapter) activity.getListAdapter();
		DataManager dm = entryAdapter.getDataManager();

		// If have previous list with the same key and replacing, have a new one.
		switch (loadType) {
		case REPLACE:
			// Removes the data held for this url before the new adapter is built over the same
			// manager, so the page is stored afresh.
			dm.clear(url);
			entryAdapter = new XmlAdapter(activity, dm);
			activity.setListAdapter(entryAdapter);
			dm.addData(offset, offsetEnd, url, entries);
			break;

		case APPEND:
			dm.addData(offset, offsetEnd, url, entries);
			break;
		}

		// remember where the next page of the feed can be loaded from
        dm.setPossibleNextLoadLocation(nav_next);
        ListView lv = activity.getListView();

		if (loadType == LoadType.REPLACE) {
			// Need to hook in after notifyDataSetChanged() has positioned the listview at
			// the top, and then do a new setSelection{FromTop} with the two values we have
			// saved.
			// Track layout changes, which happen after adapter set/notifyDataSetChanged
			lv.setSelection(0);
			Data.l("OPDS FeedParser: before add change listener. showPosition=%d, showOffset=%d, LV count=%d, manager count=%d",
					showPosition, showOffset, lv.getCount(), dm.getCount());

			activity.getListView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
					Data.l("OPDS FeedParser: before remove change listener and post");
					// Removing itself first makes the restore run only on the first layout after
					// this load, and later layouts keep the user's scroll.
					lv.removeOnLayoutChangeListener(this);
					// Posting defers setSelectionFromTop until the current layout pass has
					// finished.
					new Handler().post(new Runnable() {
						public void run() {
							Data.l("OPDS FeedParser: in post before setSelection");
							lv.setSelectionFromTop(showPosition, showOffset);
						}
					});
				}
			});
		}

		Data.l("OPDS FeedParser: before notifyDataSetChanged");
		// The layout that follows this change is what the listener registered above waits for.
		entryAdapter.notifyDataSetChanged();

		activity.onBackgroundOperationFinished(isCategory, categoryName, categoryId);
	}

	/**
	 * Joins every <name> under author with " & ", so "Ann" and "Bob" give "Ann & Bob", then adds
	 * the first "SERIES: " line of the content in parentheses, e.g. "Ann & Bob (Foundation [2])".
	 */
	private void addAuthors(Entry e, Element author, Element entry) {
		NodeList nl = author.getElementsByTagName("name");
		StringBuilder aa = new StringBuilder();

		for (int i = 0; i < nl.getLength(); i++) {
			Element name = (Element) nl.item(i);
			aa.append(name.getTextContent());
			if (i != nl.getLength() - 1) {
				aa.append(" & ");
			}
		}

		Element content = (Element) entry.getElementsByTagName("content").item(0);
		if (content != null) {
			try {
				String[] lines = content.getTextContent().split("\n");
				for (String line : lines) {
					line = line.trim();
					if (line.startsWith("SERIES: ")) {
						aa.append(" (").append(getJustSeriesInfo(line)).append(")");
						break;
					}
				}
			} catch (Throwable t){}
		}
		
		e.setSecondaryLine(aa.toString());
	}
	
	/**
	 * Example: "SERIES: Foundation [2] of 7" matches and returns "Foundation [2]", while "SERIES:
	 * Foundation" returns "Foundation"; 8 is the length of "SERIES: ".
	 */
	private String getJustSeriesInfo(String publicationInfo) {
		// Strips the "SERIES: " prefix; if a series index "[n]" follows the name,
		// anything after it is dropped.
		if (publicationInfo.matches("SERIES: [^\\[]+?\\[\\d+\\].*")) {
			// has series index
			return publicationInfo.substring(8, publicationInfo.indexOf(']') + 1);			
		}
		return publicationInfo.substring(8);
	}

	/**
	 * Used only when the entry has no author; with no content either, the secondary line stays
	 * unset.
	 */
	private void addContent(Entry e, Element entry) {
		Element content = (Element) entry.getElementsByTagName("content").item(0);
		if (content != null) {
			e.setSecondaryLine(content.getTextContent());
		}
	}

	/**
	 * A link without rel sets link type 0 and an acquisition link sets type 1; both thumbnail rels
	 * set the cover URL, and a later matching link overwrites an earlier one.
	 */
	private void addLinks(Entry e, Element entry) {
		NodeList nl = entry.getElementsByTagName("link");
		for (int i = 0; i < nl.getLength(); i++) {
			Element link = (Element) nl.item(i);
			NamedNodeMap attrs = link.getAttributes();
			Node relNode = attrs.getNamedItem("rel");
			if (relNode != null) {
				if (relNode.getNodeValue().equals("http://opds-spec.org/acquisition")) {
					e.setLinkType(1);
					Node hrefNode = attrs.getNamedItem("href");
					e.setLink(hrefNode.getNodeValue());
				} else if (relNode.getNodeValue().equals("http://opds-spec.org/thumbnail")) {
					Node hrefNode = attrs.getNamedItem("href");
					e.setBitmapUrl(hrefNode.getNodeValue());
				} else if (relNode.getNodeValue().equals("http://opds-spec.org/image/thumbnail")) {
					Node hrefNode = attrs.getNamedItem("href");
					e.setBitmapUrl(hrefNode.getNodeValue());
				}
			} else {
				e.setLinkType(0);
				Node hrefNode = attrs.getNamedItem("href");
				e.setLink(hrefNode.getNodeValue());
			}
		}
	}
	
	private void checkOnDeviceFlag(Entry entry, MetadataManager mm) {
		if (mm.getBooksWithUUID(entry.getUuid()).size() > 0) {
			entry.setOnDevice(true);
		}
    }
	
	/**
	 * Because getElementsByTagName also descends into entries, a rel="next" link anywhere counts
	 * and the last one found wins; nav_next is reset first, so a feed without one yields null.
	 */
	private void addNavigationButtons(Element docElement) {
		NodeList links = docElement.getElementsByTagName("link");
		nav_next = null;
		if (links != null) {
			int len = links.getLength();
			for (int i = 0; i < len; i++) {
				Element link = (Element) links.item(i);
				String type = link.getAttribute("rel");
				if (type != null) {
					if (type.equals("next")) {
						nav_next = link.getAttribute("href");						
					}
				}
			}
		}
    }
}
