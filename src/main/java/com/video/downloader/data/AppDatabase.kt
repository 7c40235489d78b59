/*
 * Declares the Room database that stores MediaInfo rows at schema version 1, exposes its DAO and
 * keeps one shared instance slot.
 */
package com.video.downloader.data

import androidx.room.Database
import androidx.room.RoomDatabase
import app.model.MediaInfo
import database.MediaInfoDao

@Database(entities = [MediaInfo::class], version = 1)
abstract class AppDatabase : RoomDatabase() {

    abstract fun mediaInfoDao(): MediaInfoDao

    companion object {
        @Volatile
        var instance: AppDatabase? = null
    }
}
