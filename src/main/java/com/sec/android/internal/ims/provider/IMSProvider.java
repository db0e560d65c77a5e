/*
 * Serves one name/value settings table in a SQLite database through a content provider, with
 * requests chosen by matching the URI against the "setting" path or its numeric row form. onCreate
 * fetches a process-wide DatabaseHelper, which creates and seeds the table the first time the
 * database file is opened and upgrades an existing version-1000 file inside one transaction. query
 * and update both turn a "setting/#" URI into an extra rowid condition before running against the
 * same table. update also requires a write permission and notifies observers of the URI when rows
 * change. Because the helper is a static singleton, every provider instance in the process reads
 * and writes the same database.
 */
package com.sec.android.internal.ims.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.sec.android.ims.ImsLog;

public class IMSProvider extends ContentProvider {
    private static final String TAG = "IMSProvider";

    // Database
    private static final int DATABASE_VERSION = 1000 + 1;
    /**
     * The version declared above evaluates to 1001, so an existing file at 1000 goes through
     * onUpgrade, while a new file is created directly at 1001 by DatabaseHelper.onCreate.
     */
    private static final String DATABASE_NAME = "ims.db";

    // Tables
    private static final String SETTING_TABLE = "setting";

    // Variables
    private SQLiteOpenHelper mOpenHelper;

    // Uris variables
    private static final int URL_IMS     = 1;
    private static final int URL_CURRENT = 2;
    private static final int URL_ID      = 3;
    private static final int URL_RESTOREAPN = 4;
    private static final int URL_PREFERAPN  = 5;

    private static final String LOG_TAG = "IMSProvider";
    /**
     * Any URI not registered below yields NO_MATCH: query rejects it with
     * IllegalArgumentException, while update treats it like the plain table URI.
     */
    private static final UriMatcher s_urlMatcher = new UriMatcher(
                UriMatcher.NO_MATCH);

    static {
        ImsLog.v(TAG," loading imsprovider");
        s_urlMatcher.addURI("ims", "setting", URL_IMS);
        s_urlMatcher.addURI("ims", "setting/#", URL_ID);
    }

    /**
     * OnCreate
     */
    @Override
    public boolean onCreate() {
        ImsLog.v(this, "OnCreate() of IMSProvider");
        // Only the helper is obtained here; the database file is not opened until query or update
        // asks for a readable or writable database.
        if (getContext() != null) {
            mOpenHelper = DatabaseHelper.getInstance(getContext());
        } else {
            ImsLog.e(this, "OnCreate() Failed. Context is null");
            return false;
        }
        return true;
    }

    /**
     * Query
     */
    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {

        // Performs query based on URI
        SQLiteDatabase db = null;
        // For URL_ID the row id from the path is ANDed onto the caller's selection as a bound
        // argument: setting/5 with selection "name = ?" and args ["impu"] becomes "(name = ?) AND
        // (rowid = ?)" with ["impu", "5"].
        switch (s_urlMatcher.match(url)) {
            case URL_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "rowid = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] {url.getLastPathSegment()});
                // fall through to the table query with the row's id added
            case URL_IMS:
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(SETTING_TABLE);

                try {
                    // If opening fails, the method returns null instead of a cursor, so callers
                    // must handle a null result.
                    db = mOpenHelper.getReadableDatabase();
                } catch (SQLiteException sEx) {
                    Log.e(LOG_TAG, " SQLiteException occured ");
                    sEx.printStackTrace();
                    return null;
                }

                Cursor cursor = qb.query(db, projectionIn, selection,
                        selectionArgs, null, null, sort);
                // The notification URI is the exact requested URI, so an update through that same
                // URI is what wakes this cursor's observers.
                cursor.setNotificationUri(getContext().getContentResolver(),
                        url);
                return cursor;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        return null;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        return 0;
    }

    @Override
    public String getType(Uri url) {
        return null;
    }

    @Override
    public void shutdown() {
        ImsLog.v(this, "IMS provider is shutting down");
    }

    @Override
    public int update(Uri url, ContentValues values, String where,
            String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db;
        // The permission check runs before any database access, so a caller without it gets a
        // SecurityException and no row is touched.
        checkPermission();
        // Unlike query, any other URI, including unregistered ones, skips this narrowing and
        // updates every row matching where. A null where updates the whole table.
        if (s_urlMatcher.match(url) == URL_ID) {
            where = DatabaseUtils.concatenateWhere(where, "rowid = ?");
            whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] {url.getLastPathSegment()});
        }
        // If opening or updating throws, count is still 0 and the method returns without notifying
        // anyone.
        try {
            db = mOpenHelper.getWritableDatabase();
            count = db.update(SETTING_TABLE, values, where, whereArgs);
        } catch (SQLiteException sEx) {
            Log.e(LOG_TAG, " SQLiteException while update() called");
            sEx.printStackTrace();
            return count;
        }

        // Observers are notified only when at least one row actually changed, and only for the URI
        // that was passed in.
        if (count > 0) {
            Uri setUri = url;
            getContext().getContentResolver().notifyChange(setUri, null);
        }
        ImsLog.v(this, "Found " + count + " records to update");
        return count;
    }

    /**
     * Check if the calling application has a permission to write the IMS DB. If
     * not the method throws an Exception
     */
    private void checkPermission() {
        ImsLog.v(this, "checkPermission called");
        // enforceCallingOrSelfPermission throws a SecurityException with this message when neither
        // the IPC caller nor this process holds the permission.
        getContext().enforceCallingOrSelfPermission("android.permission.WRITE_IMS",
                "No permission to write ims.db ");
    }

    /**
     * Database helper class
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        // Database singleton
        private static DatabaseHelper sDatabaseHelperInstance = null;

        // Database members
        private Context mContext;

        /**
         * SQLiteOpenHelper only records the name and version here; the file is created or upgraded
         * later, on the first get*Database call.
         */
        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            ImsLog.v(this, "DatabaseHelper constructor");
            mContext = context;
        }

        /**
         * @param context
         *            : application context
         * @return the database for this context
         */
        static synchronized DatabaseHelper getInstance(Context context) {
            // Because the method is synchronized, only one helper is built per process. Later
            // calls ignore their context and return the helper built from the first one.
            if (sDatabaseHelperInstance == null) {
                sDatabaseHelperInstance = new DatabaseHelper(context);
            }
            return sDatabaseHelperInstance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            ImsLog.v(this, " -> DatabaseHelper ->onCreate()");

            try {
                // name is the primary key, so each setting appears at most once. A repeated name
                // makes db.insert return -1 instead of adding a second row.
                db.execSQL("CREATE TABLE " + SETTING_TABLE + "(" + "name TEXT "
                        + " PRIMARY KEY," + "value TEXT" + ");");
                initDatabase(db);
            } catch (SQLiteException sEx) {
                Log.e(LOG_TAG, " SQLiteException occured ");
                sEx.printStackTrace();
            } catch (Exception ex) {
                Log.e(LOG_TAG, " Exception occured ");
                ex.printStackTrace();
            }
        }

        private void initDatabase(SQLiteDatabase db){
            loadSettings(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ImsLog.m(this, "Upgrading database from version " + oldVersion
                    + " to " + newVersion + " which will destroy all old data");
            // Only a file at version 1000 has an upgrade step; any other old version falls through
            // to default and is left unchanged. The step runs in a transaction, so if it throws
            // before setTransactionSuccessful, endTransaction rolls its changes back.
            switch (oldVersion) {
            case 1000:
                if (newVersion > 1000) {
                    db.beginTransaction();
                    try{
                        upgradeDatabaseToVersion1001(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable ex) {
                        Log.e(LOG_TAG, ex.getMessage(), ex);
                    } finally {
                        db.endTransaction();
                    }
                }
                break;
            default:
                break;
            }
        }

        /**
         * Upgrade the database to version 1001
         */
        private void upgradeDatabaseToVersion1001(SQLiteDatabase db) {
            ImsLog.m(this, "upgradeDatabaseToVersion1001 ");
            try{
                ContentValues value = new ContentValues();
                value.put("value", "false");
                // Forces the existing IsSmsOverIms row to "false", the same value loadSettings
                // seeds for new databases. count is 0 when no row has that name.
                int count = db.update("setting", value, "name = 'IsSmsOverIms'", null);

                ImsLog.m(this, "[IMSDb] upgradeDatabaseToVersion1001: updated " + count);
            } catch(Exception ex){
                Log.e(LOG_TAG, "[IMSDb] upgradeDatabaseToVersion1001 caught ", ex);
            }
        }

        /**
         * Loads default settings into the database
         *
         * @param db
         */
        private void loadSettings(SQLiteDatabase db) {
            ImsLog.v(this, "inside loadsettings");
            // One ContentValues is reused for every row. Each pair of puts overwrites both the
            // name and value keys, so every insert sees only the current pair, never a leftover
            // from the previous one.
            ContentValues map = new ContentValues();

            // Rows are inserted one by one through insertAddingDefaults, and all values are stored
            // as text. Numbers and booleans below are kept as strings such as "3" or "false".
            map.put("name", "smsformat");
            map.put("value", "3gpp2");
            insertAddingDefaults(db, SETTING_TABLE, map);

            map.put("name", "sms_storage_to_uicc");
            map.put("value", "false");
            insertAddingDefaults(db, SETTING_TABLE, map);

            map.put("name", "HomeDomainName");
            map.put("value", "operator.example");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // Set IMS SMS Settings off by default
            map.put("name", "IsSmsOverIms");
            map.put("value", "false");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // SIP Timer values
            map.put("name", "SipT1Timer");
            // The three SIP timer rows share the same table and are read back by name like every
            // other setting.
            map.put("value", "3");
            insertAddingDefaults(db, SETTING_TABLE, map);

            map.put("name", "SipT2Timer");
            map.put("value", "16");
            insertAddingDefaults(db, SETTING_TABLE, map);

            map.put("name", "SipTFTimer");
            map.put("value", "30");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // Transaction Reference Numbers
            map.put("name", "TPRefNum");
            map.put("value", "100");
            insertAddingDefaults(db, SETTING_TABLE, map);

            map.put("name", "RPRefNum");
            map.put("value", "200");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // public user identity
            map.put("name", "impu");
            map.put("value", "abc");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // private user identity
            map.put("name", "impi");
            map.put("value", "xyz");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // IMS Authentication .. For UICC based Authentication set the
            // "msisdnimpu" value
            // to msisdn number of the mobile.
            map.put("name", "msisdnimpu");
            map.put("value", "none");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // IMS Authentication .. For UICC based Authentication set the
            // "imsiimpu" value
            // to imsi number of the mobile.
            map.put("name", "imsiimpu");
            map.put("value", "none");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // IMS Authentication .. For UICC based Authentication set the
            // "telimpu" value to
            // msisdn number of the mobile.
            map.put("name", "telimpu");
            map.put("value", "none");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // Always route SMS to IMS if registered.
            map.put("name", "smsprefered");
            map.put("value", "true");
            insertAddingDefaults(db, SETTING_TABLE, map);

            map.put("name", "impudomain");
            map.put("value", "operator.example");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // Knockoff behavior , no need to perform SIM based authentication.
            // default it should be false in normal case.
            map.put("name", "imstestmode");
            map.put("value", "false");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // Add pcsfcqdn and portno here
            map.put("name", "pcscfqdn");
            map.put("value", "172.22.22.1");
            insertAddingDefaults(db, SETTING_TABLE, map);

            // The port is stored as the text "5060" alongside the pcscfqdn row above it.
            map.put("name", "pcscfportno");
            map.put("value", "5060");
            insertAddingDefaults(db, SETTING_TABLE, map);
        }

        /**
         * Add a row if it doesn't already exist
         *
         * @param db
         * @param table
         * @param row
         */
        private void insertAddingDefaults(SQLiteDatabase db, String table,
                ContentValues row) {
            // Initial defaults
            db.insert(SETTING_TABLE, null, row);
        }
    }
}
