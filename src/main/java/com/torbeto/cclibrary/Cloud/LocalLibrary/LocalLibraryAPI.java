/*
 * Serves a library that sits in the device's file system through the same interface as the cloud
 * providers. No sign-in or network is needed, and authentication is a no-op. Paths are resolved
 * against the library path, and a missing or non-regular file raises NoSuchFileException. Copying
 * metadata.db also records the update time and marks the libraries as not opened, the same way the
 * network providers do.
 */
package com.torbeto.cclibrary.Cloud.LocalLibrary;

import com.torbeto.cclibrary.Cloud.CloudAPIBase;
import com.torbeto.cclibrary.Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

public class LocalLibraryAPI extends CloudAPIBase {
	protected String getAccountPrefsName() { return "LocalLibraryPrefs" ; }
	public boolean initialize() { return true ; }
	public String getAuthenticationUri() { return "" ; }
	/**
	 * A placeholder redirect, since finishAuthentication ignores its argument and no sign-in takes
	 * place.
	 */
	public String getRedirectUri() { return "file://" ; }
	public void finishAuthentication(String url) { }
	public String getSimpleProviderName() { return "LocalLibrary" ; }
	public String getProviderName() { return "Local library" ; }
	public boolean needsNetwork() { return false ; }

	public boolean fileExists(String path) {
		return new File(path).exists() ;
	}

	/**
	 * listFiles returns null when the path is not a directory or cannot be read; both cases are
	 * reported as a missing folder. A child directory counts as a library when it holds a
	 * metadata.db entry.
	 */
	public ArrayList<FolderInfo> getFoldersAt(String folderPath) throws Throwable {
		File[] children = new File(folderPath).listFiles() ;
		if (children == null)
			throw new NoSuchFileException(folderPath) ;
		ArrayList<FolderInfo> result = new ArrayList<>() ;
		for (File child : children)
			if (child.isDirectory())
				result.add(new FolderInfo(child.getName(), new File(child, "metadata.db").exists())) ;
		return result ;
	}

	/**
	 * Resolves path against the library path. Directories and missing entries are refused, so
	 * every reader below sees a regular file or an exception.
	 */
	private File libraryFile(String path) throws NoSuchFileException {
		File f = new File(getLibraryPath(), path) ;
		if (!f.isFile())
			throw new NoSuchFileException(path) ;
		return f ;
	}

	public boolean getMetadataDb(File outputFile, CloudProgressReporter progressReporter) throws Throwable {
		Data.l(14, "LocalLibrary getMetadataDb from %s", getLibraryPath()) ;
		// Called only for its check, so that a missing source throws before FileOutputStream
		// creates or truncates outputFile.
		libraryFile("metadata.db") ;
		try (OutputStream os = new FileOutputStream(outputFile)) {
			getFile("metadata.db", os, progressReporter, "") ;
		}
		setLastUpdated() ;
		changeAllLibrariesOpened(getLibraryPath(), false) ;
		return true ;
	}

	public byte[] getFile(String path) throws Throwable {
		return Files.readAllBytes(libraryFile(path).toPath()) ;
	}

	/**
	 * Copies in 64 KiB chunks and reports the percentage read after each chunk. For a 262144-byte
	 * file, the first chunk reports 25. The max(1, …) prevents division by zero for an empty file,
	 * which reads nothing and so never reports.
	 */
	public boolean getFile(String path, OutputStream outputStream, CloudProgressReporter progressReporter, String saveHash) throws Throwable {
		File f = libraryFile(path) ;
		long done = 0 ;
		byte[] buf = new byte[65536] ;
		try (InputStream is = new FileInputStream(f)) {
			for (int n ; (n = is.read(buf)) > 0 ; ) {
				outputStream.write(buf, 0, n) ;
				done += n ;
				if (progressReporter != null)
					progressReporter.reportProgress("", (int) (done * 100 / Math.max(1, f.length()))) ;
			}
		}
		return true ;
	}
}
