package com.torbeto.cclibrary.LocalData.Books.DBVersions;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.Data;

/**
 * Schema 7 changes no tables, and neither method alters the database.
 */
public class Version7 
{
	/**
	 * nothing to migrate for version 7, the step is only logged
	 */
	public void upgrade ( SQLiteDatabase db )
	{
		Data.l("Upgrade DB to V7" );

	}

	/**
	 * nothing to create for version 7
	 */
	public void create ( SQLiteDatabase db )
	{
		
		
	}
}
