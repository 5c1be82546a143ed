/*
 * Feeds a list view with the rows of an EntryList, inflating cloud_row and reusing rows through a
 * Holder kept as a view tag. Book rows take authors and series from CalibreDbManager, on-device
 * state from MetadataManager by UUID, download state from CloudActivity and the cover from
 * CoverDbManager. When no cover is cached, a BitmapDownloader fetches cover.jpg through CloudAPI
 * off the UI thread and stores a resized copy. It then calls notifyDataSetChanged on the UI
 * thread, so the next getView decodes the cover from the cache. Other list types show a count or a
 * placeholder image only.
 */
package com.torbeto.cclibrary.Cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.FontSizeControl;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Opds.ProgressSpinner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

    public class CloudAdapter extends BaseAdapter {

    	private LayoutInflater inflater;
    	private CloudActivity activity ;
    	private EntryList entries ;
    	
    	private double fontSizeLine1, fontSizeLine2 ;
    	private CalibreDbManager dbInstance ;
    	private CoverDbManager coverDbInstance ;
    	private CoverBitmapUtilities coverBitmapUtilities ;
    	/**
    	 * Side length in pixels of the square cover thumbnail applied by setCover.
    	 */
    	private int thumbnailSize; 
    	private CloudAPI cloudApiInstance ;
    	private static final long COVER_EXPIRE_DURATION_MILLIS = DateUtils.DAY_IN_MILLIS / 2;
    	
    	EntryList getEntryList() {
    		return entries ;
    	}

    	EntryList.EntryType getEntryListType() {
    		return entries.getListType() ;
    	}

    	@Override
        public int getCount() { 
                return entries.size();
        }
    	
    	public Entry getItem(int position) { 
    		return(entries.get(position)) ;
    	}
    	
		/**
		 * The row id is the list position, not the book id held by the Entry.
		 */
		public long getItemId(int position) {
			return position;
		}
		
		CloudAdapter( CloudActivity activity, EntryList entryList, CalibreDbManager dbInstance, 
	    			 CoverDbManager coverDbManager, CloudAPI apiInstance ) {
			this.activity = activity ;
			entries = entryList ;
			this.inflater = LayoutInflater.from(activity);
			
			// Setting index 0 sizes the first text line and index 1 the second; the third line
			// reuses the second size.
			this.fontSizeLine1 = AppSettings.getFontSize(activity, 0) ;
	    	this.fontSizeLine2 = AppSettings.getFontSize(activity, 1) ;
	    	this.thumbnailSize = AppSettings.getThumbnailSize(activity) ;
	    	this.dbInstance = dbInstance ;
			this.coverDbInstance = coverDbManager ;
			this.cloudApiInstance = apiInstance ;
			coverBitmapUtilities = new CoverBitmapUtilities() ;
			
			if ((coverDbManager!=null) && (entryList.getListType()!= EntryList.EntryType.TYPE_TOP)) {
			}
	    			 
		}

		@Override
        public View getView(int position,  View convertView, ViewGroup parent) {
                Holder holder;
                String formattedSeries ;
                Bitmap result ;		        
                View row = convertView;
                
                // A new row gets a Holder that tags itself onto the view; a recycled row gets its
                // Holder back from that tag.
                if (row == null) {
		            row = inflater.inflate(R.layout.cloud_row, null);
		            holder = new Holder(row);
		            FontSizeControl.setFontSize(holder.text1, fontSizeLine1);
		            FontSizeControl.setFontSize(holder.text2, fontSizeLine2);
		            FontSizeControl.setFontSize(holder.text3, fontSizeLine2);
		        } else {
		        	holder = (Holder)row.getTag(R.id.holder);
		        }

                // The position tag is reset on every bind because a recycled row may have shown
                // another position.
                row.setTag(R.id.position,position);

                // Resetting to the placeholder first stops a recycled row from showing the
                // previous item's cover while the new one loads.
                holder.image.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.cs_placeholder_image));
                holder.position = position ;						// Save position so download can be shortcut if superceded
                Entry e = entries.get(position);

				// Only letter and category-value lists show a count, e.g. a count of 3 puts 3 on
				// the first line and the word from bookOrBooks on the second.
				if ((entries.getListType() == EntryList.EntryType.TYPE_FIRST_LETTER) || (entries.getListType() == EntryList.EntryType.TYPE_CATEGORY_VALUE)) {
					holder.bookCount.setVisibility(View.VISIBLE);
                    holder.bookCount.setText(Data.formatString("%d\n%s",e.getCount(),CloudActivity.bookOrBooks(activity,e.getCount())));
				} else 
					holder.bookCount.setVisibility(View.GONE);

                holder.text1.setText(e.getPrimaryLine());		            


                // Book lists need both database managers to be non-null, since this branch calls
                // each of them directly.
                if (entries.getListType() == EntryList.EntryType.TYPE_BOOK) {
                	int bookID = e.getItemId();
                	CoverDbManager.GetCoverBytesResult coverResult = coverDbInstance.getCoverBytes(bookID);
                	// Authors are joined with " & ", so the list [A, B] shows as A & B.
                	holder.text2.setText( TextUtils.join(" & ", dbInstance.getAuthorsForBook(bookID)));
					formattedSeries = dbInstance.getFormattedSeriesForBook(bookID) ;
					holder.text3.setText(formattedSeries);

	        		// The book counts as on the device when any local book has the same UUID.
	        		List<Book> books = MetadataManager.getInstance().getBooksWithUUID( dbInstance.getUUID(bookID)) ;
	        		setOnDevice(holder,e,books.size() > 0) ;
	        		// Called after setOnDevice so that, for a downloading or queued book, hiding
	        		// the on-device checkbox here overrides the VISIBLE set there.
	        		setDownloadingIndicator(holder,bookID) ;
		            
                	// A cached cover is decoded on the UI thread; only an absent cover starts a
                	// background download.
                	if ((coverResult!=null) && (coverResult.coverBytes!=null)) {
                		result = BitmapFactory.decodeByteArray(coverResult.coverBytes,0,coverResult.coverBytes.length) ;
	                	setCover(holder,result);
                	} else {
                		holder.image.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.cs_placeholder_image));
               			loadBitmap(holder);
                	}    
                } else {
                	// Non-book rows hide the second and third lines and the on-device controls,
                	// and get a mutable copy of the placeholder sized like a cover.
                	holder.onDeviceLayout.setVisibility(View.GONE);
                	holder.onDevice.setVisibility(View.INVISIBLE);
                	holder.text2.setVisibility(View.GONE);
                	holder.text3.setVisibility(View.GONE);
                	
                	Bitmap cachedBitmap = BitmapFactory.decodeResource(CCApplication.getAppContext().getResources(),R.drawable.cs_placeholder_image) ;
                	Bitmap mutableBitmap = cachedBitmap.copy(cachedBitmap.getConfig(),true) ; 
                	setCover(holder, mutableBitmap) ;
                }	
				return(row);
        }
    	
        private void setCover(Holder holder,Bitmap coverBitmap) {
        	// The cast relies on the image sitting in a LinearLayout; width and height both become
        	// thumbnailSize, giving a square.
        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
        	lp.width = lp.height = thumbnailSize ; 
			holder.image.setLayoutParams(lp);
			holder.image.setImageBitmap(coverBitmap);
		}

		private void setOnDevice(Holder holder, Entry e, Boolean onDeviceStatus) {
        	// onDeviceStatus == false if not on device, null if device list not available, true if on device
       		e.setOnDevice(false) ;
        	if (onDeviceStatus!=null) {
        		holder.onDeviceLayout.setVisibility(View.VISIBLE) ;
        		holder.onDevice.setVisibility(View.VISIBLE) ;
        		holder.onDevice.setChecked(onDeviceStatus) ;
           		e.setOnDevice(onDeviceStatus) ;
        	}

        }
        
        private void setDownloadingIndicator( Holder holder, int bookID ) {
        	// Downloading and queued books show the same spinner; any other book hides it.
        	if (activity.idDownloading(bookID)) {
                holder.downloadIndicator.activate() ;
                holder.onDevice.setVisibility(View.INVISIBLE) ;
        	} else if (activity.idInDownloadQueue(bookID)) {
        		holder.downloadIndicator.activate() ;
                holder.onDevice.setVisibility(View.INVISIBLE) ;
        	} else 
        		holder.downloadIndicator.setVisibility(View.GONE) ;	
        }
        

		/**
		 * Per-row view cache stored under the R.id.holder tag; position is the row's current
		 * position, and bitmapDownloader is the cover task started for it.
		 */
		class Holder {
            TextView text1 ;
            TextView text2 ;
            TextView text3 ;
            TextView bookCount;
            ImageView image;
            CheckBox onDevice ;
            LinearLayout onDeviceLayout ;
            ProgressSpinner downloadIndicator ;
            /**
             * A weak reference, so the holder does not keep a finished task from being collected;
             * a cleared reference makes loadBitmap start a new task.
             */
            WeakReference<BitmapDownloader> bitmapDownloader;
            int position ;
            
            Holder( View rowView ) {
            	text1 = rowView.findViewById(R.id.text1) ;
    			text2 = rowView.findViewById(R.id.text2) ;
    			text3 = rowView.findViewById(R.id.text3) ;
    			bookCount = rowView.findViewById(R.id.cloudItemBookCount);
    			image = rowView.findViewById(R.id.image);
    			onDevice = rowView.findViewById(R.id.checkBox) ;
    			onDeviceLayout = rowView.findViewById(R.id.onDeviceLayout) ;
    			downloadIndicator = rowView.findViewById(R.id.downloadIndicator) ;
    			rowView.setTag(R.id.holder,this);
            }
        }
        
    	private void notifyChanges() {
			// doInBackground calls this off the UI thread, and adapter changes must be announced
			// on the UI thread, so the call is posted there.
			Runnable updateDisplay = new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			};
			activity.runOnUiThread(updateDisplay); 
    	}

        
        private class BitmapDownloader extends AsyncTask<Void, Void, Void> {
        	int bookID ;
        	int position ;
        	
            BitmapDownloader( Holder holder ) {
                // Position and book id are captured on the UI thread when the task is created;
                // loadBitmap compares this position with the holder's to detect that the row was
                // reused.
                position = holder.position ;
            	bookID = getItem(position).getItemId() ;
            }
            
            @Override
            protected Void doInBackground(Void... params) {
            try {
            	CoverDbManager.GetCoverBytesResult result ;
            	Bitmap coverBitmap,mutableBitmap ;
            	long now ;
            	
            	result = coverDbInstance.getCoverBytes(bookID);
        		// Another task may already have cached this cover, in which case only a refresh is
        		// needed.
        		if ((result != null) && (result.coverBytes!=null)) {
        			notifyChanges() ;
        		} else {
        			now = System.currentTimeMillis() ;
        			// Books with a cover are fetched as cover.jpg inside the book's folder; books
        			// without one get the placeholder stored in the cache, so later binds decode
        			// it instead of starting another task.
        			if (dbInstance.getHasCover(bookID)) {
           				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
           				String bookPath = dbInstance.getPathForBook(bookID);
           				File folder = new File(bookPath );
           				String coverPath = new File(folder, "cover.jpg").getPath();
            			// cancel(false) from loadBitmap does not interrupt a running task, so this
            			// check is the point where a superseded task skips the download.
            			if (isCancelled())
            				return null ;

            			try {
	            			byte[] coverBytes = cloudApiInstance.getFile(coverPath) ;
	                    	CoverBitmapUtilities.ResizeCoverBytesBitmapResult resizeResult = coverBitmapUtilities.resizeCoverBytesBitmap(coverBytes);
	                    	// Only a non-null resized result is cached, but the list is refreshed
	                    	// either way.
	                    	if (resizeResult.coverBytes!=null)
	                    		coverDbInstance.setCoverBytes(bookID, resizeResult.coverBytes, now);
	            			notifyChanges() ;
            			} catch (CloudAPI.NoSuchFileException e) {
            				// No cover file in the cloud: keep the placeholder
            			} catch (NullPointerException e) {
            				Data.l("cloudadapter fetch file NPE") ;
            			} catch (Throwable e) {
            				Data.l("cloudadapter",e) ;
            			}
        			} else {
            			coverBitmap = BitmapFactory.decodeResource(CCApplication.getAppContext().getResources(),R.drawable.cs_placeholder_image) ;
            			mutableBitmap = coverBitmap.copy(coverBitmap.getConfig(),true) ; 
                        coverDbInstance.setCoverBytes(bookID, coverBitmapUtilities.bitmapToBytes(mutableBitmap),now);
        			}

        		}
            } catch (Throwable e) {
                Data.l("Exception when trying to load cover thumb",e);
            }
        	
            return null;
            }
        }

        private void createBitmapDownloader( Holder holder ) {
        	
        	BitmapDownloader thisDownloader = new BitmapDownloader( holder) ;
        	
            try {
            	holder.bitmapDownloader = new WeakReference<>(thisDownloader);
            	// Runs on the shared thread pool so several covers can load in parallel; if
            	// starting throws, the reference is cleared so the next loadBitmap tries again.
            	thisDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Throwable e) {
            	Data.l("CloudAdapter: Too many threads") ;
            	holder.bitmapDownloader=null ;
            }
        	
        }
        
        private void loadBitmap( Holder holder ) {
        	// Start running a bitmap download, making sure only one exists for each item
        	
        	if (holder.bitmapDownloader==null) {
        		createBitmapDownloader(holder) ;
        	} else {
				// The referenced task may have been garbage collected, in which case a new one is
				// started.
				BitmapDownloader bitmapDownloader = holder.bitmapDownloader.get();
				if (bitmapDownloader == null) {
					createBitmapDownloader(holder);
				} else {
					// Is this the bitmap we want
					if (bitmapDownloader.position != holder.position) {	// superceded, cancel it
						// For example, a row recycled from position 5 to 12 still holds the task
						// for 5; that task is cancelled without interruption and a task for 12
						// starts. When the positions match, the running task is kept and nothing
						// new starts.
						bitmapDownloader.cancel(false);
						createBitmapDownloader(holder);
					}
				}
        	}
        }
    }
