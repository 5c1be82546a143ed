/*
 * Shared base for cloud storage providers that keeps each account's settings in its own
 * SharedPreferences file, named by getAccountPrefsName. That file holds the library path, tokens,
 * the set of opened libraries and a last-update time for each library. Subclasses supply the
 * authentication and file-transfer methods. The helpers here read and write that file, committing
 * with apply, and the static methods either pick a provider from the app setting or wipe every
 * provider's stored data.
 */
package com.torbeto.cclibrary.Cloud;

import static android.content.Context.MODE_PRIVATE;
import static com.torbeto.cclibrary.CCApplication.getAppContext;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.torbeto.cclibrary.Cloud.Amazon.AmazonAPI;
import com.torbeto.cclibrary.Cloud.Box.BoxAPI;
import com.torbeto.cclibrary.Cloud.Dropbox.DropboxAPI;
import com.torbeto.cclibrary.Cloud.Google.GoogleAPI;
import com.torbeto.cclibrary.Cloud.LocalLibrary.LocalLibraryAPI;
import com.torbeto.cclibrary.Cloud.Onedrive.OnedriveAPI;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract  class CloudAPIBase implements CloudAPI {
	/**
	 * Keys used inside each provider's own preferences file, so every provider keeps a separate
	 * value under the same key.
	 */
	protected static final String LIBRARY_PATH = "LIBRARY_PATH" ;
	protected static final String ACCESS_TOKEN = "ACCESS_TOKEN" ;
	protected static final String METADATA_DB_REV = "METADATA_DB_REV" ;
	protected static final String REFRESH_TOKEN = "REFRESH_TOKEN" ;
	protected static final String LIBRARIES_OPENED = "LIBRARIES_OPENED" ;

	/**
	 * Name of the SharedPreferences file that every helper here opens; two providers returning the
	 * same name would share, and clear, each other's settings.
	 */
	abstract protected String getAccountPrefsName() ;
	
	public void clearConnectionInformation() {
		Data.l(14, "%s clearConnectionInformation", getSimpleProviderName() ) ;
		SharedPreferences prefs = getAppContext().getSharedPreferences( getAccountPrefsName(), MODE_PRIVATE ) ;
		Editor editor = prefs.edit() ; 
		// Removes every key in this account's file, including the library path, opened-library set
		// and last-update times; apply updates memory at once and writes to disk in the
		// background.
		editor.clear() ;
		editor.apply() ;
	}
	
	public String getLibraryPath() {
		return getPref(LIBRARY_PATH) ;
	}

	public void setLibraryPath(String newLibraryPath) {
		setPref(LIBRARY_PATH,newLibraryPath) ;
		
	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> getAllLibrariesOpened() {
		SharedPreferences prefs = getAppContext().getSharedPreferences( getAccountPrefsName(), MODE_PRIVATE ) ;
		Set<String> libraries = (Set<String>)prefs.getStringSet(LIBRARIES_OPENED, null) ;
		// When no set is stored yet, the result is an empty list, never null; the list order
		// follows the set's iteration and has no defined order.
		if (libraries==null)
			return new ArrayList<>() ;
		else
			return new ArrayList<>(libraries) ;
	}

    protected void changeAllLibrariesOpened( String newLibraryPath, boolean removeIt ) {
    	HashSet<String> libraries ;

    	// A null path is ignored, leaving the stored set unchanged.
    	if (newLibraryPath==null)
    		return ;
        
		SharedPreferences prefs = getAppContext().getSharedPreferences( getAccountPrefsName(), MODE_PRIVATE ) ;
		Set<String> writeSet = prefs.getStringSet(LIBRARIES_OPENED, null) ;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// The set returned by getStringSet must not be modified, so a copy is edited and then
		// stored in its place.
		if (writeSet==null) 
			libraries = new HashSet<String>() ;
		else
			 libraries = new HashSet<String>(writeSet) ;

		// Because this is a HashSet, adding a path already present or removing one that is absent
		// leaves the set as it was.
		if (removeIt)
			libraries.remove(newLibraryPath) ;
		else
			libraries.add(newLibraryPath) ;
		prefsEditor.putStringSet(LIBRARIES_OPENED, libraries) ;
        prefsEditor.apply();
    }

	public void removeFromLibrariesOpened( String libraryPathToRemove ) {
		changeAllLibrariesOpened(libraryPathToRemove,true) ;
	}

	public abstract void finishAuthentication( String authenticationResult) ;
    
    public abstract String getAuthenticationUri() ;

    public abstract boolean initialize() ;
    

	public abstract byte[] getFile( String path ) throws Throwable ;

	public abstract boolean getFile( String path, OutputStream outputStream, CloudProgressReporter progressReporter, String saveHash ) throws Throwable ;

	public File getLocalLibraryPath() {
		if ( getPref(LIBRARY_PATH)==null) 
			return null ;
		
		// Slashes in the library path become dots to form one folder name, e.g. /Books/Calibre
		// gives .Books.Calibre under <cache>/<simple provider name>; mkdirs creates it if needed,
		// and null is returned when no library path is stored.
		File path = new File( FileManager.getCloudCachePath(getAppContext()), getSimpleProviderName() + "/" + getPref(LIBRARY_PATH).replace("/",".")) ;
		path.mkdirs() ;
		return path ;
	}

	protected void setLastUpdated() {
		long now = new Date().getTime() ;

		SharedPreferences prefs = getAppContext().getSharedPreferences( getAccountPrefsName(), MODE_PRIVATE ) ;
		Editor editor = prefs.edit() ; 
		// The timestamp is kept per library: for the path /Books/Calibre the key is
		// updated.Books.Calibre, so switching libraries keeps each library's own time.
		editor.putLong("updated"+getPref(LIBRARY_PATH).replace("/", "."), now) ;
		editor.apply() ;
		
	}

	public Date getLastUpdated(  ) {
		SharedPreferences prefs = getAppContext().getSharedPreferences( getAccountPrefsName(), MODE_PRIVATE ) ;
		// With no stored time the default 0 gives the Date of the epoch, which reads as never
		// updated.
		long timeVal = prefs.getLong( "updated"+getPref(LIBRARY_PATH).replace("/", "."), 0 ) ;
		return new Date(timeVal) ;
	}

	public abstract boolean getMetadataDb( File outputFile, CloudProgressReporter progressReporter) throws Throwable ;

	public abstract ArrayList<FolderInfo> getFoldersAt(String folderPath) throws Throwable ;

	public abstract boolean fileExists(String path) ;

	public abstract String getProviderName()  ;
	
	public abstract String getSimpleProviderName() ;
	
    /**
     * Percent-encodes only [, ] and #, e.g. a[1]#b becomes a%5B1%5D%23b; every other character
     * passes through unchanged.
     */
    protected String encodeBracketsEtc( String s ) {
    	s = s.replace("[", "%5B") ;
    	s = s.replace("]", "%5D") ;
    	s = s.replace("#", "%23") ;
    	return s ;
    }


    protected String getPref( String key ) {
		SharedPreferences prefs = getAppContext().getSharedPreferences( getAccountPrefsName(), MODE_PRIVATE ) ;
		// Returns null when the key is absent.
		return prefs.getString(key, null) ;
	}
	
	protected void setPref( String key, String value ) {
		SharedPreferences prefs = getAppContext().getSharedPreferences( getAccountPrefsName(), MODE_PRIVATE ) ;
		Editor editor = prefs.edit() ; 
		editor.putString( key, value) ;
		editor.apply() ;
	}

	protected void setHashMapPreference( String key, HashMap<?, ?> hashMap ) {
		SharedPreferences prefs = getAppContext().getSharedPreferences( getAccountPrefsName(), MODE_PRIVATE ) ;
		Editor editor = prefs.edit() ; 
		// The map is stored as the string from AppSettings.serialize and read back with
		// getHashMapPreference.
		editor.putString( key, AppSettings.serialize( hashMap)) ;
		editor.apply() ;
	}
	
	protected HashMap<?, ?> getHashMapPreference( String key ) {
		SharedPreferences prefs = getAppContext().getSharedPreferences( getAccountPrefsName(), MODE_PRIVATE ) ;
		String serialized = prefs.getString(key, null) ;
		Object deserialized ;
		// Nothing stored gives an empty map; stored data that deserializes to null, or to
		// something other than a HashMap, gives null, so callers must handle both outcomes.
		if (serialized==null) 
			return new HashMap<>() ;
		else {
			deserialized = AppSettings.deserialize( serialized ) ;
			if (deserialized!=null) {
				try {
					@SuppressWarnings("unchecked")
					HashMap<? extends Object,? extends Object> result = (HashMap<? extends Object,? extends Object> )deserialized ;
					return result ;
				} catch (Throwable e) {
					return null ;
				}
			} else
				return null ;
		}
	}

	/**
	 * Builds a fresh provider object on each call from the name saved in app settings; a missing
	 * or unrecognised name returns null.
	 */
	public static CloudAPI getCurrentProvider() {
		String cloudProvider = AppSettings.getCurrentCloudProvider(getAppContext()) ;
		if (cloudProvider==null) 
			return null ;

		switch (cloudProvider) {
		case "Dropbox":
			return(new DropboxAPI());
		case "Onedrive":
			return(new OnedriveAPI());
		case "Box":
			return(new BoxAPI());
		case "Amazon Cloud Drive":
			return(new AmazonAPI());
		case "Google":
			return(new GoogleAPI());
		case "LocalLibrary":
			return(new LocalLibraryAPI());
		default:
			return null;
		}
	}

    /**
     * Creates each of the six providers only to clear its own preferences file.
     */
    public static void clearAllConnectionInformation() {
		(new DropboxAPI()).clearConnectionInformation() ;
		(new OnedriveAPI()).clearConnectionInformation() ;
		(new BoxAPI()).clearConnectionInformation() ;
		(new AmazonAPI()).clearConnectionInformation() ;
		(new GoogleAPI()).clearConnectionInformation() ;
		(new LocalLibraryAPI()).clearConnectionInformation() ;
    }

}
