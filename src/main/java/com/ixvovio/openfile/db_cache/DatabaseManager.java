/*
 * Shares one writable SQLiteDatabase from a CacheDBHelper among callers by counting opens. The
 * first openDatabase opens it, and the closeDatabase that brings the count back to zero closes it.
 * initializeInstance must run before getInstance, and each openDatabase must be paired with one
 * closeDatabase.
 */
package com.ixvovio.openfile.db_cache;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

    private static DatabaseManager instance;
    private static CacheDBHelper mDatabaseHelper;

    private SQLiteDatabase mDatabase;

    private int mOpenCounter;

    public static DatabaseManager getInstance() {
        synchronized (DatabaseManager.class) {
            if (instance == null) {
                throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                        " is not initialized, call initializeInstance(..) method first.");
            }
            return instance;
        }
    }

    public static void initializeInstance(CacheDBHelper helper) {
        synchronized (DatabaseManager.class) {
            if (instance == null) {
                instance = new DatabaseManager();
                // Only the first call stores a helper; helpers passed to later calls are ignored.
                mDatabaseHelper = helper;
            }
        }
    }

    public void closeDatabase() {
        synchronized (this) {
            // Example: two opens then one close leave the count at 1 and the database open; the
            // second close reaches 0 and closes it.
            mOpenCounter--;
            if (mOpenCounter == 0) {
                // Closing database
                mDatabase.close();
            }
        }
    }

    public SQLiteDatabase openDatabase() {
        synchronized (this) {
            mOpenCounter++;
            // Only the open that takes the count from 0 to 1 asks the helper for the database; the
            // others get the same instance back.
            if (mOpenCounter == 1) {
                // Opening new database
                mDatabase = mDatabaseHelper.getWritableDatabase();
            }
            return mDatabase;
        }
    }
}
