/*
 * Room contract for the media_info table. Writes take whole lists and complete their futures off
 * the caller's thread, while findByUrl returns its row directly.
 */
package database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.model.MediaInfo
import com.google.common.util.concurrent.ListenableFuture

/**
 * The download rows. The list calls run on Room's query executor and complete their futures
 * there; findByUrl runs on the calling thread.
 */
@Dao
interface MediaInfoDao {
    @Query("SELECT * FROM media_info")
    fun getAll(): ListenableFuture<List<MediaInfo>>

    /**
     * REPLACE means an item whose key already has a row overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(mediaInfos: List<MediaInfo>): ListenableFuture<List<Long>>

    @Update
    fun update(mediaInfos: List<MediaInfo>): ListenableFuture<Int>

    @Delete
    fun delete(mediaInfos: List<MediaInfo>): ListenableFuture<Int>

    /**
     * Removes only the rows of the given items, matched by key, exactly as delete does.
     */
    @Delete
    fun deleteAll(mediaInfos: List<MediaInfo>): ListenableFuture<Int>

    /** The row whose video URL is [url], or the audio-only row whose audio URL is [url]. */
    @Query("SELECT * FROM media_info WHERE videoUrl = :url OR (videoUrl = '' AND audioUrl = :url) LIMIT 1")
    fun findByUrl(url: String): MediaInfo?
}
