/*
 * Holds the entries of a paged feed as blocks of consecutive positions, each block from one page
 * fetch and kept in position order. The list reads entries by position and gets a placeholder
 * where no block covers it; reading near the end asks the activity to load the next page, and
 * addData stores that page and allows the next load. clear sets the feed URL whose pages are
 * accepted, and pages from any other base URL are dropped.
 */
package com.torbeto.cclibrary.Opds;

import android.net.Uri;

import com.torbeto.cclibrary.Data;

import java.util.ArrayList;
import java.util.List;

public class DataManager {
    private OpdsActivity activity;
    /**
     * URL of the next page, or null when none is known or a fetch is under way.
     */
    private String nextLoadLocation;
    private Entry placeHolder;
    /**
     * Ordered by start; new blocks only go before the first or after the last.
     */
    private List<Block>blocks;
    /**
     * Prevents a second preload until addData runs for the pending page.
     */
    private boolean gettingMoreData;
    private String currentUrl;

    DataManager(OpdsActivity a) {
        setActivity(a);
        placeHolder.setPrimaryLine("[Data is reloading]");
        blocks = new ArrayList<>(4);
    }

    public synchronized void setActivity(OpdsActivity a) {
        activity = a;
        placeHolder = new Entry(a);
    }

    synchronized Entry getEntryAt(int position) {
        // Runs before the lookup, so a position near the end starts the next load even when its
        // entry is present.
        checkIfMoreDataShouldBeDownloaded(position);
        int blockNumber = getBlockNumberForPosition(position);
        if (blockNumber == -1) {
            return placeHolder;
        }
        Block block = blocks.get(blockNumber);
        Entry bRet = block.getWholeListPosition(position);
        if (bRet != null) {
            bRet.setActivity(activity);
            return bRet;
        }
        return placeHolder;
    }

    synchronized void addData(int startPosition, int finishPosition, String url, List<Entry> data) {
        // Compared without the query string and ignoring case: with current URL feed/x, a page
        // from feed/x?offset=50 is accepted, while pages from a previous feed are dropped.
        if (currentUrl != null && !currentUrl.equalsIgnoreCase(baseUrl(url))) {
            // ignore old data.
            return;
        }
        Data.l(8, "Opds DataManager addData: start=%d, finish=%d, url=%s", startPosition, finishPosition, url);

        Block block = new Block();
        block.start = startPosition;
        block.finish = finishPosition;
        block.url = url;
        block.data = data.toArray(new Entry[0]);
        int blockStart = getLowestBlockStart();
        int blockFinish = getHighestBlockFinish();
        // A block starting inside the range already covered is not stored.
        if (startPosition < blockStart || blockStart == -1) {
            blocks.add(0, block);
        }
        else if (startPosition > blockFinish) {
            blocks.add(block);
        }
        else {
            // Discard for now
        }
        // Cleared even when the block was dropped, so another preload can start.
        gettingMoreData = false;
    }

    /**
     * Sums block sizes, so blocks 0-49 and 50-99 give 100.
     */
    public synchronized int getCount() {
        int count = 0;
        for (Block b : blocks) {
            count += b.finish - b.start + 1;
        }
        return count;
    }

    private String baseUrl(String url) {
        int index = url.indexOf('?');
        if (index < 0) {
            return url;
        }
        return url.substring(0, index);
    }

    public synchronized void clear(String newUrl) {
        currentUrl = baseUrl(newUrl);
        blocks.clear();
        nextLoadLocation = null;
    }

    private void checkIfMoreDataShouldBeDownloaded(int position) {
        if (gettingMoreData) {
            return;
        }
        int finish = getHighestBlockFinish();
        // With the last block ending at 99, reading position 95 or later triggers the load, since
        // 99 < 95 + 5.
        if ((finish < (position + 5)) && nextLoadLocation != null) {
            Data.l(8, "Opds DataManager preloading at position %d, URL %s", position, nextLoadLocation);
            activity.loadData(nextLoadLocation, FeedParser.LoadType.APPEND);
            // Cleared so the same page is not requested twice; a later page hint may set it again.
            nextLoadLocation = null;
            gettingMoreData = true;
        }
    }

    synchronized void setPossibleNextLoadLocation(String next) {
        if (next == null) {
            return;
        }
        if (nextLoadLocation == null) {
            nextLoadLocation = next;
        }
        else {
            // Parse the URL -- we only want the largest 'offset' value
            try {
                // With offset=50 held, a hint with offset=100 replaces it and one with offset=25
                // does not; if either lacks an offset the current value stays.
                Uri parsedUri1 = Uri.parse(nextLoadLocation);
                String s1 = parsedUri1.getQueryParameter("offset");
                Uri parsedUri2 = Uri.parse(next);
                String s2 = parsedUri2.getQueryParameter("offset");
                if (s1!= null && s2 != null) {
                    int i1 = Integer.parseInt(s1);
                    int i2 = Integer.parseInt(s2);
                    if (i1 < i2) {
                        nextLoadLocation = next;
                    }
                }
            }
            catch (Throwable tr) {
                // offsets can't be compared, take the new value
                nextLoadLocation = next;
            }
        }
    }

    private int getHighestBlockFinish() {
        if (blocks.size() == 0) {
            return -1;
        }
        return blocks.get(blocks.size()-1).finish;
    }

    private int getLowestBlockStart() {
        if (blocks.size() == 0) {
            return -1;
        }
        return blocks.get(0).start;
    }

    private int getBlockNumberForPosition(int position) {
        int blocksSize = blocks.size();
        for (int blockNum = 0; blockNum < blocksSize; blockNum++) {
            Block block = blocks.get(blockNum);
            if (position >= block.start && position <= block.finish) {
                return blockNum;
            }
        }
        return   -1;
    }

    synchronized boolean markBookDownloadedIfInList(String uuid, boolean setOnDevice) {
        for (Block b : blocks) {
            if (b.data != null) {
                for (Entry e : b.data) {
                    if (uuid.equals(e.getUuid())) {
                        if (setOnDevice) {
                            e.setOnDevice(true);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    class Block {
        int start;
        int finish;
        String url;
        Entry[] data;

        Entry getWholeListPosition(int pos) {
            if (data == null) {
                return null;
            }
            // Position 57 in a block starting at 50 maps to data[7]; the caller has already
            // checked that the position lies in this block.
            pos -= start;
            return data[pos];
        }
    }
}
