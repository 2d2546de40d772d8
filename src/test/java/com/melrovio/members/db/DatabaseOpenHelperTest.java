/*
 * Robolectric tests check that the database helper reaches schema version 6, both on a fresh
 * install and by upgrading from each older version, and that a failed upgrade leaves the old
 * database unchanged. Older databases are built by calling the helper's private per-version step
 * methods through reflection, so the tests use the same schema code the upgrade runs. Schemas are
 * compared as text dumps of sqlite_master sorted by name, all in the "masterdata" file.
 */
package com.melrovio.members.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void freshInstallCreatesAllTablesAtVersion6() {
		DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(context);
		// Repeated calls must yield the same instance.
		assertSame(helper, DatabaseOpenHelper.getInstance(context));
		SQLiteDatabase db = helper.getWritableDatabase();
		assertEquals(6, db.getVersion());
		// Nine tables, not counting android_metadata, which Android adds on its own.
		assertEquals(9, count(db, "select * from sqlite_master where type = 'table' and name != 'android_metadata'"));

		ContentValues shop = new ContentValues();
		shop.put("shop_id", 1);
		shop.put("update_datetime", "2026-12-18 00:00:00");
		shop.put("brand_ids", "3,4");
		db.insertOrThrow(DatabaseOpenHelper.TABLE_NAME_SHOP, null, shop);
		try (Cursor c = db.query(DatabaseOpenHelper.TABLE_NAME_SHOP, new String[] {"brand_ids", "delete_flg"}, "shop_id = ?", new String[] {"1"}, null, null, null)) {
			c.moveToFirst();
			assertEquals("3,4", c.getString(0));
			// delete_flg was never set, so reading 0 checks its default.
			assertEquals(0, c.getInt(1));
		}
		// v2, v4 and v6 columns
		count(db, "select control_id, action_id from " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
		// These queries only have to run without throwing on a missing column; their counts are
		// ignored.
		count(db, "select mypage_non_disp_flg from " + DatabaseOpenHelper.TABLE_NAME_EVENT);
		count(db, "select purchase_item_cd from " + DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION);
	}

	@Test
	public void upgradeFromEachOlderVersionMatchesFreshSchemaAndKeepsRows() throws Exception {
		// Reference schema for every upgrade path; the loop deletes this file before building each
		// older database.
		String fresh = schema(new DatabaseOpenHelper(context).getWritableDatabase());
		for (int version = 1; version < 6; version++) {
			context.deleteDatabase("masterdata");
			SQLiteDatabase old = olderDatabase(version);
			ContentValues his = new ContentValues();
			his.put("beacon_notification_id", 10);
			his.put("member_id", 7);
			// Only two columns are set, so whatever version the row is written at, the later
			// columns must come out as control_id 1 and action_id 0.
			old.insertOrThrow(DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS, null, his);
			old.close();

			SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
			assertEquals(6, db.getVersion());
			// The message names the starting version, so a mismatch shows which path broke.
			assertEquals("from version " + version, fresh, schema(db));
			try (Cursor c = db.rawQuery("select member_id, control_id, action_id from " + DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS, null)) {
				assertEquals(1, c.getCount());
				c.moveToFirst();
				assertEquals(7, c.getInt(0));
				assertEquals(1, c.getInt(1));
				assertEquals(0, c.getInt(2));
			}
			db.close();
		}
	}

	@Test
	public void failingUpgradeStepRollsBackEarlierSteps() throws Exception {
		// The event table that step 3 creates is already there, so step 3 fails after step 2 has run.
		SQLiteDatabase old = olderDatabase(1);
		// Running step 3 early leaves the version at 1 while its table already exists.
		step(3, old);
		String before = schema(old);
		old.close();

		assertThrows(SQLiteException.class, () -> new DatabaseOpenHelper(context).getWritableDatabase());

		// Opened directly and read-only so that no upgrade is attempted again.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("masterdata").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, db.getVersion());
		// Same version and same dump as before show that nothing from step 2 survived.
		assertEquals(before, schema(db));
		db.close();
	}

	/** A "masterdata" database at the given version, built by the helper's own steps. */
	private SQLiteDatabase olderDatabase(int version) throws Exception {
		SQLiteDatabase db = context.openOrCreateDatabase("masterdata", Context.MODE_PRIVATE, null);
		for (int i = 1; i <= version; i++)
			step(i, db);
		// Recording the version makes the helper treat the file as that older database when it
		// opens it.
		db.setVersion(version);
		return db;
	}

	private void step(int version, SQLiteDatabase db) throws Exception {
		// Renaming any updateDbVersion method makes this lookup throw.
		Method m = DatabaseOpenHelper.class.getDeclaredMethod("updateDbVersion" + version, SQLiteDatabase.class);
		m.setAccessible(true);
		m.invoke(new DatabaseOpenHelper(context), db);
	}

	private static String schema(SQLiteDatabase db) {
		StringBuilder s = new StringBuilder();
		// Sorting makes the dump independent of creation order, and the stored CREATE text is
		// compared verbatim.
		try (Cursor c = db.rawQuery("select name, sql from sqlite_master where name != 'android_metadata' order by name", null)) {
			while (c.moveToNext())
				s.append(c.getString(0)).append(": ").append(c.getString(1)).append('\n');
		}
		return s.toString();
	}

	private static int count(SQLiteDatabase db, String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.getCount();
		}
	}
}
