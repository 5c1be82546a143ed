/*
 * Deletes expired news books on the IntentService worker thread when the delete-older-news setting
 * is on. Candidates come from MetadataManager by the configured news tag, and only books whose
 * concatenated authors are exactly calibre are considered. The first usable cc_delete_after_N tag
 * sets the retention in days; otherwise the default days setting applies. A book is deleted from
 * storage first; only then are its metadata removed, widgets refreshed and a database change
 * announced, and every decision is written to the connection log.
 */
package com.torbeto.cclibrary;

import android.app.IntentService;
import android.content.Intent;

import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Widgets.UpdateReaderWidgets;

import java.util.Calendar;
import java.util.Date;

public class DeleteNewsAlarmService extends IntentService {
	
	public DeleteNewsAlarmService() {
		super("DeleteNewsAlarmService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Data.l(0, "DeleteNewsAlarmService onHandleIntent");
		if (AppSettings.getDeleteOlderNews(getApplicationContext())) {
			try {
				java.text.DateFormat dateFormat =
						android.text.format.DateFormat.getDateFormat(getApplicationContext());
				// Taken once so every book is compared against the same instant.
				Calendar now = Calendar.getInstance();
				Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG,
						"DeleteNewsService: Starting process: %s",
							dateFormat.format(now.getTime()));
				int deleteOlderThan = AppSettings.getDeleteNewsOlderThanDays(getApplicationContext());
				BookList possibleBooks = MetadataManager.getInstance()
										.getPossibleNewsToDelete(AppSettings.getNewsTag(getApplicationContext()));
				for (Book b : possibleBooks) {
					Data.l(0, "DeleteNewsService: possible news book %s:%s",
							new Object[]{b.getTitle(), b.getDateAddedToCC()});
					// Lots can go wrong, so test everything each step of the way.
					if (!"calibre".equals(b.getAuthorsConcatenated()))
						continue;
					// Cannot skip books that are read. Deleting is an unconditional operation.
					boolean shouldDelete = false;
					boolean cutoffDecided = false;
					String[] tags = b.getTags();
					// The first tag that yields a non-negative day count decides; tags that fail
					// to parse or are negative are skipped and the next one is tried.
					for (String tag : tags) {
						if (!tag.startsWith("cc_delete_after_"))
							continue;
						// For cc_delete_after_7 the text after the last underscore is 7, giving 7
						// days.
						int lastUnderscore = tag.lastIndexOf('_');
						if (lastUnderscore <= 0)
							continue;
						try {
							String t = tag.substring(lastUnderscore+1);
							int days = Integer.parseInt(t);
							if (days < 0)
								continue;
							Calendar itemDate = Calendar.getInstance();
							String dateText = b.getDateAddedToCC();
							Date parsedDate = Book.parseDate(dateText);
							// When parseDate returns null, itemDate stays at the current time, so
							// with any non-negative days the cutoff is not before now and the book
							// is kept.
							if (parsedDate != null)
								itemDate.setTime(parsedDate);
							itemDate.add(Calendar.DATE, days);
							// A book added on day D with 7 days is deleted once now is past D plus
							// 7 days.
							if (itemDate.before(now)) {
								shouldDelete= true;
								Data.l(0, "DeleteNewsService: delete book because of tag %s (%s)",
										new Object[]{tag, dateFormat.format(itemDate.getTime())});
								Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG,
										"DeleteNewsService: delete book because of tag %s (%s)",
											tag, dateFormat.format(itemDate.getTime()));
							} else {
								Data.l(0, "DeleteNewsService: not deleting book because of tag %s (%s)",
										new Object[]{tag, dateFormat.format(itemDate.getTime())});
								Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG,
										"DeleteNewsService: not deleting book because of tag %s (%s)",
											tag, dateFormat.format(itemDate.getTime()));
							}
							// Set for both outcomes, so once a tag is read the default period is
							// not applied.
							cutoffDecided = true;
							break;
						} catch (Throwable t) {
							Data.l("DeleteNewsService:Problem computing should delete for tag " + tag, t);
							Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG,
									"DeleteNewsService: Problem computing should delete for tag %s:%s",
										tag, b.getTitle());
						}
					}
					// Default retention applies only with a parseable date; without one the book
					// is kept and logged as not deleted.
					if (!cutoffDecided) {
						Calendar itemDate = Calendar.getInstance();
						String dateText = b.getDateAddedToCC();
						Date parsedDate = Book.parseDate(dateText);
						if (parsedDate != null) {
							itemDate.setTime(parsedDate);
							itemDate.add(Calendar.DATE, deleteOlderThan);
							if (itemDate.before(now)) {
								shouldDelete= true;
								Data.l(0, "DeleteNewsService: delete book because of default %d (%s)",
										new Object[]{deleteOlderThan, dateFormat.format(itemDate.getTime())});
								Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG,
										"DeleteNewsService: delete book because of default %d (%s)",
											deleteOlderThan, dateFormat.format(itemDate.getTime()));
							}
						} else {
							Data.l(0, "DeleteNewsService: not deleting book because of default %d (%s)",
									new Object[]{deleteOlderThan, dateFormat.format(itemDate.getTime())});
							Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG,
									"DeleteNewsService: not deleting book because of default %d (%s)",
										deleteOlderThan, dateFormat.format(itemDate.getTime()));
						}
						
					}
					if (shouldDelete) {
						String lpath = b.getLpath();
						Data.l(0, "DeleteNewsService: trying to delete book %s:%s",
								new Object[]{lpath, b.getTitle()});
						Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG,
								"DeleteNewsService: trying to delete book %s:%s", lpath, b.getTitle());
						// Metadata are removed only after the file delete succeeds, so a failed
						// delete leaves the book listed.
						if (FileManager.deleteBook(getApplicationContext(), lpath)) {
							MetadataManager.getInstance().deleteBook(lpath, false);
							UpdateReaderWidgets.updateReaderWidgets(getApplicationContext());
							Data.l(0, "DeleteNewsService: deleted news \"%s\"", new Object[]{b.getTitle()});
							Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG,
									"DeleteNewsService: deleted news \"%s\"", b.getTitle());
							// Sent once per deleted book.
							MetadataManager.getInstance().notifyDbChange();
						} else {
							Data.l(13, "DeleteNewsService: failed to delete book %s", new Object[]{lpath});
							Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG,
									"DeleteNewsService: failed to delete book %s", lpath);
						}
					}
				}
			} catch (Throwable t) {
				Data.l("DeleteNewsAlarmService: exception processing list", t);
				Data.writeExceptionToLog(LogFileControl.WhichLog.CONNECTION_LOG,
						"DeleteNewsAlarmService: exception processing list", t);
			}			
		} else {
			Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "DeleteNewsService: Option to delete is false");
		}
	}
}
