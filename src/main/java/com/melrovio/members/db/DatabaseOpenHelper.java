/*
 * Creates and migrates the local SQLite database "masterdata", holding shop, beacon, action, link,
 * event and news tables plus two beacon-notification history tables. A fresh install goes through
 * onCreate, which replays every schema step from 1 to 6 in order. An existing database goes
 * through onUpgrade, which replays only the steps newer than its stored version. Callers share one
 * helper obtained from getInstance.
 */
package com.melrovio.members.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Each updateDbVersionN step assumes the schema left by step N-1, so both entry points must call
 * the steps in ascending order.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "masterdata";
	/**
	 * Must equal the highest updateDbVersionN step. When raising it, add the new step to both
	 * onCreate and onUpgrade, or fresh installs and upgraded installs will end up with different
	 * schemas.
	 */
	private static final int DB_VERSION = 6;
	/**
	 * Written only inside the synchronized getInstance, so concurrent first calls cannot construct
	 * two helpers over the same file.
	 */
	private static DatabaseOpenHelper instance = null;
	/**
	 * The Context passed on the first call is the one the helper keeps. Contexts passed on later
	 * calls are ignored, because the cached instance is returned as is.
	 */
	public static synchronized DatabaseOpenHelper getInstance(Context context)
	{
		if (instance == null)
			instance = new DatabaseOpenHelper(context);
		return instance;
	}
	
	//MasterData Tables
	public static final String TABLE_NAME_SHOP = String.format("t_%s_t_td_shp_shop", "20039");
	public static final String TABLE_NAME_BEACON= String.format("t_%s_t_td_bcn_beacon", "20039");
	public static final String TABLE_NAME_SHOP_ACTION= String.format("t_%s_t_td_shp_shop_action", "20039");
	public static final String TABLE_NAME_BEACON_ACTION= String.format("t_%s_t_td_bcn_beacon_action", "20039");
	public static final String TABLE_NAME_BEACON_SHOP = String.format("t_%s_t_td_bcn_beacon_shop", "20039");
	public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS = String.format("t_%s_t_tt_bcn_beacon_notification_his", "20039");
	public static final String TABLE_NAME_EVENT = String.format("t_%s_t_td_evt_event", "20039");
	public static final String TABLE_NAME_NEWS = String.format("t_%s_t_td_nws_news", "20039");
		
	//Data Tables
	public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL = "t_beacon_notification_his_trans_fil";
	
	public DatabaseOpenHelper(Context context)
	{
		// A null cursor factory makes SQLiteOpenHelper use its default cursors.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All six steps run in one transaction. If any statement throws, endTransaction in the
		// finally block rolls everything back, and no half-built schema is left behind.
		db.beginTransaction();
		try {
			//v1
			this.updateDbVersion1(db);
			//v2
			this.updateDbVersion2(db);
			//v3
			this.updateDbVersion3(db);
			//v4
			this.updateDbVersion4(db);
			//v5
			this.updateDbVersion5(db);
			//v6
			this.updateDbVersion6(db);			
			// Reached only after every step succeeds. Without this call, endTransaction would
			// discard all the created tables.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// When the versions are equal, nothing runs and no transaction is opened.
		if(oldVersion < newVersion)
		{
			database.beginTransaction();
			try {
				// The ifs deliberately have no else, so each later step also runs. For example,
				// oldVersion 3 runs steps 4, 5 and 6 in that order. Step 1 is never called here:
				// the default open path sends a database with no stored version to onCreate, not
				// here.
				if (oldVersion < 2) {
					// v2
					this.updateDbVersion2(database);
				}
				// Step 3 uses plain create table, so it must run at most once per database. This
				// gate, tied to the stored version, prevents it from running again and failing.
				if (oldVersion < 3){
					// v3
					this.updateDbVersion3(database);
				}
				if (oldVersion < 4){
					// v4
					this.updateDbVersion4(database);
				}
				if (oldVersion < 5){
					// v5
					this.updateDbVersion5(database);
				}
				if (oldVersion < 6){
					// v6
					this.updateDbVersion6(database);
				}
				// The stored version is raised to newVersion only if this commit happens. A failed
				// upgrade therefore keeps the old version and is retried on the next open.
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}
	/**
	 * バージョン1アップデート
	 */
	private void updateDbVersion1(SQLiteDatabase db) {
		//店舗マスタテーブル（全件更新・差分更新）
		db.execSQL(new StringBuffer(String.format("create table %s (",TABLE_NAME_SHOP))
				.append("shop_id integer unique not null,")				// 店舗識別値
				.append("latitude text,")								// 緯度
				.append("longitude text,")								// 経度
				.append("update_datetime text not null,")				// 更新日時
				.append("delete_datetime text,")						// 削除日時
				.append("delete_flg boolean not null default 0);")		// 削除FLG
				.toString());
		
		//Beacon　Mマスタテーブル（全件更新・差分更新）
		db.execSQL(new StringBuffer(String.format("create table %s (",TABLE_NAME_BEACON))
				.append("beacon_id integer unique not null,")				// beacon識別値
				.append("proximity_uuid text not null,")					// UUID
				.append("major_val integer not null,")						// Major Value
				.append("minor_val integer not null,")						// Minor Value
				.append("update_datetime text not null,")					// 更新日時
				.append("delete_datetime text,")							// 削除日時
				.append("delete_flg boolean not null default 0);")			// 削除FLG
				.toString());
				
		//店舗Ａｃｔｉｏｎマスタテーブル（全件更新・差分更新）
		db.execSQL(new StringBuffer(String.format("create table %s (",TABLE_NAME_SHOP_ACTION))
				.append("shop_action_id integer unique not null,")			// 店舗Action識別値
				.append("shop_id integer not null,")						// 店舗識別値（外部キー）
				.append("control_id integer not null,")						// 制御番id号（外部キー）
				.append("action_id integer not null,")						// ActionID（外部キー）
				.append("control_val integer default 0,")					// 制御値
				.append("update_datetime text not null,")					// 更新日時
				.append("delete_datetime text,")							// 削除日時
				.append("delete_flg boolean not null default 0);")			// 削除FLG
				.toString());
		
		//Beacon　Ａｃｔｉｏｎマスタテーブル（全件更新・差分更新）
		db.execSQL(new StringBuffer(String.format("create table %s (",TABLE_NAME_BEACON_ACTION))
				.append("beacon_action_id integer unique not null,")			// beacon_Action識別値
				.append("beacon_id integer not null,")							// beacon識別値（外部キー）
				.append("control_id integer not null,")							// 制御番id号（外部キー）
				.append("action_id integer not null,")							// ActionID（外部キー）
				.append("control_val integer default 0,")						// 制御値
				.append("update_datetime text not null,")						// 更新日時
				.append("delete_datetime text,")								// 削除日時
				.append("delete_flg boolean not null default 0);")				// 削除FLG
				.toString());
		
		//Beacon店舗紐付きマスタテーブル（全件更新・差分更新）
		db.execSQL(new StringBuffer(String.format("create table %s (",TABLE_NAME_BEACON_SHOP))
				.append("beacon_shop_id integer unique not null,")			// beacon_店舗識別値
				.append("beacon_id integer not null,")						// beacon識別値
				.append("shop_id integer not null,")						// 店舗識別値
				.append("update_datetime text not null,")					// 更新日時
				.append("delete_datetime text,")							// 削除日時
				.append("delete_flg boolean not null default 0);")			// 削除FLG
				.toString());

		//Beacon通知履歴テーブル（）
		db.execSQL(new StringBuffer(String.format("create table %s (",TABLE_NAME_BEACON_NOTIFICATION_HIS))
				.append("beacon_notification_id integer unique,")			// beacon通知通番
				.append("beacon_id integer,")								// beacon_id
				.append("shop_id integer,")									// 店舗識別値
				.append("member_id integer not null,")						// 会員ID
				.append("notification_datetime text,")						// 検出日時（通知日時）
				.append("delete_datetime text,")							// 削除日時
				.append("delete_flg boolean not null default 0);")			// 削除FLG
				.toString());

		//Beacon通知履歴テーブル（取引ファイル）（）
		db.execSQL(new StringBuffer(String.format("create table %s (",TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL))
				.append("beacon_id integer,")								// beacon_id
				.append("shop_id integer,")									// 店舗識別値
				.append("member_id integer not null,")						// 会員ID
				.append("update_datetime text not null);")					// 更新日時
				.toString());
	}

	/**
	 * バージョン2アップデート
	 */
	private void updateDbVersion2(SQLiteDatabase db) {
		// SQLite requires a default when adding a not-null column to a table that may already hold
		// rows. Existing history rows get control_id 1 and action_id 0.
		db.execSQL(new StringBuffer(String.format("alter table %s",TABLE_NAME_BEACON_NOTIFICATION_HIS))
				.append(" add control_id integer not null default 1")
				.toString());
		db.execSQL(String.format("alter table %s add action_id integer not null default 0",TABLE_NAME_BEACON_NOTIFICATION_HIS));

		// The transaction-file table receives the same two columns with the same defaults, so rows
		// copied between the two history tables keep matching columns.
		db.execSQL(new StringBuffer(String.format("alter table %s",TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL))
				.append(" add control_id integer not null default 1")
				.toString());
		// The action_id default of 0 here matches the value used for the notification history
		// table.
		db.execSQL(String.format("alter table %s add action_id integer not null default 0",TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
	}

	/**
	 * バージョン3アップデート
	 */
	private void updateDbVersion3(SQLiteDatabase db) {
		//イベントマスタテーブル（全件更新）
		db.execSQL(new StringBuffer(String.format("create table %s (",TABLE_NAME_EVENT))
				.append("event_id integer unique,")					// イベントID
				.append("period_start text,")						// 公開期間（開始）
				.append("period_end text);")						// 公開期間（終了）
				.toString());

		//ニュースマスタテーブル（全件更新）
		db.execSQL(new StringBuffer(String.format("create table %s (",TABLE_NAME_NEWS))
				.append("news_id integer unique,")					// ニュースID
				.append("period_start text,")						// 公開期間（開始）
				.append("period_end text);")						// 公開期間（終了）
				.toString());
	}

	/**
	 * バージョン4アップデート
	 */
	private void updateDbVersion4(SQLiteDatabase db) {
		//イベントマスタテーブル　マイページ非表示フラグ追加
		db.execSQL(String.format("alter table %s add mypage_non_disp_flg integer not null default 0",TABLE_NAME_EVENT));
	}

	/**
	 * バージョン5アップデート
	 */
	private void updateDbVersion5(SQLiteDatabase db) {
		//店舗マスタテーブル　ブランドID追加
		db.execSQL(String.format("alter table %s add brand_ids text",TABLE_NAME_SHOP));
	}

	/**
	 * バージョン6アップデート
	 */
	private void updateDbVersion6(SQLiteDatabase db) {
		//Beacon Ａｃｔｉｏｎマスタテーブル　商材CD追加
		db.execSQL(String.format("alter table %s add purchase_item_cd text",TABLE_NAME_BEACON_ACTION));
	}

}
