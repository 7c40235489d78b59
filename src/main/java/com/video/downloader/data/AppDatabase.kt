package com.video.downloader.data

import d2.t_2
import database.MediaInfoDao

abstract class AppDatabase : t_2() {

    abstract fun dao(): MediaInfoDao

    companion object {
        /**
         * Volatile so a value written on one thread is seen by readers on others.
         */
        @Volatile
        var instance: AppDatabase? = null
    }
}
