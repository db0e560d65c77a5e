/*
 * Exercises the IMS settings provider through the app's ContentResolver, the way any client
 * reaches it. The read and write helpers address the settings table by its name column: read asks
 * for name and value and takes the value, while write changes only the value column and returns
 * the row count. The tests cover the shipped defaults, change notification, an update by row URI,
 * an unknown name, the WRITE_IMS permission, and the upgrade of a database left at version 1000.
 */
package com.sec.android.internal.ims.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sec.android.ims.ImsConstants;
import com.sec.android.internal.ims.ImsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings provider, as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class IMSProviderTest extends ImsTestSupport {

    /**
     * Gives column 1, the value, of the first matching row, or null when no row has that name. The
     * cursor is closed by try-with-resources.
     */
    private String read(String name) {
        try (Cursor c = app.getContentResolver().query(ImsConstants.IMSSettings.CONTENT_URI,
                new String[] {"name", "value"}, "name = ?", new String[] {name}, null)) {
            return c.moveToFirst() ? c.getString(1) : null;
        }
    }

    /**
     * Gives the number of rows updated, so 1 means the name exists and 0 means it does not.
     */
    private int write(String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        return app.getContentResolver().update(ImsConstants.IMSSettings.CONTENT_URI, cv, "name = ?",
                new String[] {name});
    }

    @Test
    public void queryGivesDefaultsAndUpdateChangesValueAndNotifies() {
        assertEquals("3gpp2", read("smsformat"));
        assertEquals("5060", read("pcscfportno"));
        assertEquals("false", read("imstestmode"));
        // A one-element array lets the anonymous observer set a flag the test can read, because a
        // captured local must be effectively final.
        final boolean[] notified = new boolean[1];
        app.getContentResolver().registerContentObserver(ImsConstants.IMSSettings.CONTENT_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified[0] = true;
                    }
                });

        assertEquals(1, write("SipT1Timer", "4"));

        assertEquals("4", read("SipT1Timer"));
        // The flag is checked only after idleMain runs, so the change need not be delivered during
        // the update call itself.
        idleMain();
        assertTrue(notified[0]);
    }

    @Test
    public void updateThroughRowUriChangesThatRowAlone() {
        ContentValues cv = new ContentValues();
        cv.put("value", "3gpp");
        // Row id 1 must be the smsformat row for the read below to see "3gpp", and
        // sms_storage_to_uicc keeping "false" shows that no other row changed.
        assertEquals(1, app.getContentResolver().update(
                Uri.withAppendedPath(ImsConstants.IMSSettings.CONTENT_URI, "1"), cv, null, null));
        assertEquals("3gpp", read("smsformat"));
        assertEquals("false", read("sms_storage_to_uicc"));
    }

    @Test
    public void updateOfUnknownNameChangesNothing() {
        // A count of 0 followed by a null read shows that update never inserts a missing name.
        assertEquals(0, write("nosuchsetting", "1"));
        assertEquals(null, read("nosuchsetting"));
    }

    @Test
    public void updateNeedsWriteImsPermission() {
        shadowOf(app).denyPermissions(WRITE_IMS);
        try {
            write("smsformat", "3gpp");
            fail("update without WRITE_IMS");
        } catch (SecurityException expected) {
        }
        // smsformat still holds its default of "3gpp2", so the refused update wrote nothing before
        // it threw.
        assertEquals("3gpp2", read("smsformat"));
    }

    @Test
    public void upgradeFrom1000TurnsSmsOverImsOff() {
        // ims.db is created before the provider first opens it, at version 1000 and holding only
        // IsSmsOverIms = true, so the provider's open must upgrade this file rather than build a
        // new one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ims.db"), null);
        db.execSQL("CREATE TABLE setting(name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("INSERT INTO setting VALUES ('IsSmsOverIms', 'true')");
        db.setVersion(1000);
        db.close();

        assertEquals("false", read("IsSmsOverIms"));
        assertFalse(app.getDatabasePath("ims.db").length() == 0);
    }
}
