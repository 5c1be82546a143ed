/*
 * List adapter that renders the entries held by a DataManager as rows with two text lines, a
 * thumbnail and, for books, an on-device check box or a download spinner. Font and thumbnail sizes
 * are read once at construction, so changed settings take effect only in a new adapter. A missing
 * thumbnail is fetched in the background, and the whole list is refreshed once it arrives.
 */
package com.torbeto.cclibrary.Opds;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.FontSizeControl;
import com.torbeto.cclibrary.LocalData.AppSettings;

public class XmlAdapter extends BaseAdapter {
    private final OpdsActivity activity;
    private final DataManager dataManager;
    private final LayoutInflater inflater;
    private final double fontSizeLine1, fontSizeLine2;
    private final int thumbnailSize;

    public XmlAdapter(OpdsActivity activity, DataManager dm) {
        this.activity = activity;
        // A null dm gets a fresh DataManager tied to the activity.
        dataManager = dm != null ? dm : new DataManager(activity);
        inflater = LayoutInflater.from(activity);
        fontSizeLine1 = AppSettings.getFontSize(activity, 0);
        fontSizeLine2 = AppSettings.getFontSize(activity, 1);
        thumbnailSize = AppSettings.getThumbnailSize(activity);
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    @Override
    public int getCount() {
        return dataManager.getCount();
    }

    @Override
    public Entry getItem(int position) {
        return dataManager.getEntryAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // One-time setup for a newly inflated row. Recycled rows keep these fonts and hidden
        // views, so everything that varies per entry must be set below on every call.
        if (row == null) {
            row = inflater.inflate(R.layout.cloud_row, parent, false);
            TextView t1 = row.findViewById(R.id.text1), t2 = row.findViewById(R.id.text2);
            FontSizeControl.setFontSize(t1, fontSizeLine1);
            FontSizeControl.setFontSize(t2, fontSizeLine2);
            row.findViewById(R.id.text3).setVisibility(View.GONE);
            row.findViewById(R.id.cloudItemBookCount).setVisibility(View.GONE);
        }
        row.setTag(R.id.position, position);
        final Entry e = getItem(position);
        ((TextView) row.findViewById(R.id.text1)).setText(e.getPrimaryLine());
        TextView text2 = row.findViewById(R.id.text2);
        text2.setText(e.getSecondaryLine());
        // A null second line is hidden rather than left as an empty gap.
        text2.setVisibility(e.getSecondaryLine() == null ? View.GONE : View.VISIBLE);

        ImageView image = row.findViewById(R.id.image);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
        // Width and height are both forced to the configured size, so every thumbnail is square.
        lp.width = lp.height = thumbnailSize;
        image.setLayoutParams(lp);
        Entry.GetBitmapResult bitmap = e.getBitmap();
        image.setImageBitmap(bitmap.bitmap);
        // The download runs off the UI thread, and onPostExecute runs back on it.
        if (!bitmap.exists) {
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    e.downloadBitmap();
                    return null;
                }

                protected void onPostExecute(Void result) {
                    // The list refreshes only when a bitmap now exists. A failed download would
                    // otherwise refresh, rebind the row and start another download indefinitely.
                    if (e.getBitmap().exists)
                        notifyDataSetChanged();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        CheckBox onDevice = row.findViewById(R.id.checkBox);
        ProgressSpinner spinner = row.findViewById(R.id.downloadIndicator);
        boolean isBook = e.getLinkType() == Entry.TYPE_BOOK;
        row.findViewById(R.id.onDeviceLayout).setVisibility(isBook ? View.VISIBLE : View.GONE);
        // The spinner replaces the check box while the book is downloading or queued. INVISIBLE
        // keeps the box's space so the row does not shift. An entry with a null uuid never shows
        // the spinner.
        if (isBook && e.getUuid() != null && (activity.uuidDownloading(e.getUuid()) || activity.uuidInDownloadQueue(e.getUuid()))) {
            spinner.activate();
            onDevice.setVisibility(View.INVISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
            // setChecked runs on every bind so a recycled row never keeps the previous entry's
            // tick.
            onDevice.setVisibility(isBook ? View.VISIBLE : View.INVISIBLE);
            onDevice.setChecked(e.isOnDevice());
        }
        return row;
    }
}
