/*
 * Creates and opens the SQLite database behind AppDatabase. createOpenHelper gives the configured
 * open-helper factory a RoomOpenHelper whose delegate creates the media_info table and records
 * IDENTITY_HASH in room_master_table. On every open, the delegate hands the connection to
 * RoomDatabase and starts the invalidation tracker, which watches media_info. The one DAO instance
 * is built on first request and then shared by all callers.
 */
package com.video.downloader.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

import database.MediaInfoDao;
import database.MediaInfoDao_Impl;

/**
 * Hand-written implementation of {@link AppDatabase} that Room.databaseBuilder loads by name (no
 * annotation processor runs in this build): one table, media_info, version 1.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Inserted into room_master_table on create and passed as both the identity hash and the
     * legacy hash. RoomOpenHelper compares the stored value on open, so changing this string makes
     * databases created with the old value fail that check.
     */
    private static final String IDENTITY_HASH = "media_info_v1";

    /**
     * Volatile so that the double-checked locking in mediaInfoDao hands a fully built DAO to other
     * threads.
     */
    private volatile MediaInfoDao _mediaInfoDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate version 1 is the schema version that RoomOpenHelper compares with the file's
        // user version to decide between create, open and migrate.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `media_info` (`key` TEXT NOT NULL, `userName` TEXT NOT NULL, "
                        + "`avatarUrl` TEXT NOT NULL, `description` TEXT NOT NULL, `type` TEXT NOT NULL, "
                        + "`videoUrl` TEXT NOT NULL, `audioUrl` TEXT NOT NULL, `mimeType` TEXT NOT NULL, "
                        + "`quality` TEXT NOT NULL, `resolution` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, "
                        + "`duration` INTEGER NOT NULL, `fileSize` INTEGER NOT NULL, `downloaded` INTEGER NOT NULL, "
                        + "`status` INTEGER NOT NULL, `id` TEXT NOT NULL, `title` TEXT NOT NULL, `uri` TEXT NOT NULL, "
                        + "`timestamp` INTEGER NOT NULL, PRIMARY KEY(`key`))");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `media_info`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                mDatabase = db;
                // Starts change tracking on this connection, so observers of media_info hear of
                // writes made through the DAO.
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build();
        return config.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, and media_info is the only table whose writes
        // notify observers.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "media_info");
    }

    @Override
    public void clearAllTables() {
        // Room throws when this is called on the main thread, since the delete, the checkpoint and
        // the VACUUM all block.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `media_info`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // Runs after endTransaction, outside the transaction. A FULL checkpoint copies the WAL
            // back into the main file before VACUUM rebuilds it.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open on this connection.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public MediaInfoDao mediaInfoDao() {
        // Once the DAO is set, this path skips the lock. The second check inside the lock keeps
        // two racing threads from building two DAOs.
        if (_mediaInfoDao == null) {
            synchronized (this) {
                if (_mediaInfoDao == null) {
                    _mediaInfoDao = new MediaInfoDao_Impl(this);
                }
            }
        }
        return _mediaInfoDao;
    }
}
