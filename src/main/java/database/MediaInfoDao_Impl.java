/*
 * Carries out the media_info DAO calls with Room's statement adapters. insert, update and delete
 * each run their adapter inside one transaction on Room's query executor and return a future.
 * getAll reads every row on that executor, while findByUrl queries on the caller's thread. bindAll
 * maps fields to parameters by position, in COLUMNS order, and read maps columns back to fields by
 * name. The adapters are built once in the constructor and reuse their compiled statements across
 * calls.
 */
package database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.model.MediaInfo;

/**
 * Hand-written implementation of {@link MediaInfoDao} (no annotation processor runs in this
 * build). Every value goes into the statements as a bound parameter.
 */
public final class MediaInfoDao_Impl implements MediaInfoDao {
    /**
     * This order fixes the parameter positions that bindAll uses: key is 1 and timestamp is 19.
     * Adding a column means changing this list, the placeholder count, bindAll, the update query
     * and read together.
     */
    private static final String COLUMNS = "`key`,`userName`,`avatarUrl`,`description`,`type`,`videoUrl`,`audioUrl`,"
            + "`mimeType`,`quality`,`resolution`,`thumbnailUrl`,`duration`,`fileSize`,`downloaded`,`status`,`id`,"
            + "`title`,`uri`,`timestamp`";

    private final RoomDatabase __db;
    private final EntityInsertionAdapter<MediaInfo> __insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<MediaInfo> __deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<MediaInfo> __updateAdapter;

    public MediaInfoDao_Impl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapter = new EntityInsertionAdapter<MediaInfo>(db) {
            @Override
            protected String createQuery() {
                // With OR REPLACE, a row whose key already exists is deleted and the new row
                // inserted in its place.
                return "INSERT OR REPLACE INTO `media_info` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, MediaInfo value) {
                bindAll(stmt, value);
            }
        };
        this.__deletionAdapter = new EntityDeletionOrUpdateAdapter<MediaInfo>(db) {
            @Override
            protected String createQuery() {
                // Only the primary key picks the row to delete; the other fields of the passed
                // object are ignored.
                return "DELETE FROM `media_info` WHERE `key` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, MediaInfo value) {
                stmt.bindString(1, value.key);
            }
        };
        this.__updateAdapter = new EntityDeletionOrUpdateAdapter<MediaInfo>(db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `media_info` SET `key` = ?,`userName` = ?,`avatarUrl` = ?,`description` = ?,"
                        + "`type` = ?,`videoUrl` = ?,`audioUrl` = ?,`mimeType` = ?,`quality` = ?,`resolution` = ?,"
                        + "`thumbnailUrl` = ?,`duration` = ?,`fileSize` = ?,`downloaded` = ?,`status` = ?,`id` = ?,"
                        + "`title` = ?,`uri` = ?,`timestamp` = ? WHERE `key` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, MediaInfo value) {
                bindAll(stmt, value);
                // The WHERE key takes parameter 20, after the 19 SET values. Because the same key
                // is both set and matched, an update never moves a row to a new key.
                stmt.bindString(20, value.key);
            }
        };
    }

    /**
     * Fills parameters 1 to 19 in COLUMNS order: strings with bindString and numbers with
     * bindLong.
     */
    private static void bindAll(SupportSQLiteStatement stmt, MediaInfo value) {
        stmt.bindString(1, value.key);
        stmt.bindString(2, value.userName);
        stmt.bindString(3, value.avatarUrl);
        stmt.bindString(4, value.description);
        stmt.bindString(5, value.type);
        stmt.bindString(6, value.videoUrl);
        stmt.bindString(7, value.audioUrl);
        stmt.bindString(8, value.mimeType);
        stmt.bindString(9, value.quality);
        stmt.bindString(10, value.resolution);
        stmt.bindString(11, value.thumbnailUrl);
        stmt.bindLong(12, value.duration);
        stmt.bindLong(13, value.fileSize);
        stmt.bindLong(14, value.downloaded);
        stmt.bindLong(15, value.status);
        stmt.bindString(16, value.id);
        stmt.bindString(17, value.title);
        stmt.bindString(18, value.uri);
        stmt.bindLong(19, value.timestamp);
    }

    /** Runs the call on Room's query executor; its result or exception completes the future. */
    private <T> ListenableFuture<T> submit(Callable<T> callable) {
        // An exception thrown by the callable completes the future with that failure, so callers
        // see it only through the future.
        ListenableFutureTask<T> task = ListenableFutureTask.create(callable);
        __db.getQueryExecutor().execute(task);
        return task;
    }

    /** Runs the call inside one transaction. */
    private <T> T inTransaction(Callable<T> callable) throws Exception {
        // If the callable throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back. For example, inserting three rows where the second fails leaves none of the three
        // stored.
        __db.beginTransaction();
        try {
            T result = callable.call();
            __db.setTransactionSuccessful();
            return result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public ListenableFuture<List<MediaInfo>> getAll() {
        return submit(() -> {
            // Taken from Room's shared query pool with zero arguments. The finally block closes
            // the cursor and then releases the query back to the pool.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM media_info", 0);
            Cursor cursor = DBUtil.query(__db, query, false, null);
            try {
                // getCount sizes the list up front; an empty table gives an empty list, never
                // null.
                List<MediaInfo> result = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    result.add(read(cursor));
                }
                return result;
            } finally {
                cursor.close();
                query.release();
            }
        });
    }

    @Override
    public ListenableFuture<List<Long>> insert(List<MediaInfo> mediaInfos) {
        // The future yields the SQLite row id of each inserted item, in list order.
        return submit(() -> inTransaction(() -> __insertionAdapter.insertAndReturnIdsList(mediaInfos)));
    }

    @Override
    public ListenableFuture<Integer> update(List<MediaInfo> mediaInfos) {
        // The future yields the total number of rows changed. An item whose key has no row adds
        // zero rather than failing.
        return submit(() -> inTransaction(() -> __updateAdapter.handleMultiple(mediaInfos)));
    }

    @Override
    public ListenableFuture<Integer> delete(List<MediaInfo> mediaInfos) {
        return submit(() -> inTransaction(() -> __deletionAdapter.handleMultiple(mediaInfos)));
    }

    @Override
    public ListenableFuture<Integer> deleteAll(List<MediaInfo> mediaInfos) {
        // Removes only the listed rows, matched by key; every other row stays.
        return delete(mediaInfos);
    }

    @Override
    public MediaInfo findByUrl(String url) {
        // The same URL is bound to both placeholders. Example: with row A (videoUrl v1, audioUrl
        // a1) and row B (videoUrl empty, audioUrl a2), v1 finds A and a2 finds B. a1 finds
        // nothing, because A has a video URL. When several rows match, LIMIT 1 keeps whichever row
        // SQLite returns first.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM media_info WHERE videoUrl = ? OR (videoUrl = '' AND audioUrl = ?) LIMIT 1", 2);
        query.bindString(1, url);
        query.bindString(2, url);
        // Room throws here if the calling thread is inside a suspending transaction, since this
        // blocking query would run outside it.
        __db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(__db, query, false, null);
        try {
            // When no row matches, the result is null; otherwise only the first row is mapped.
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
            query.release();
        }
    }

    private static MediaInfo read(Cursor c) {
        MediaInfo m = new MediaInfo();
        // Columns are found by name, so read does not depend on the column order of SELECT *.
        // getColumnIndexOrThrow throws if a column is absent.
        m.key = c.getString(CursorUtil.getColumnIndexOrThrow(c, "key"));
        m.userName = c.getString(CursorUtil.getColumnIndexOrThrow(c, "userName"));
        m.avatarUrl = c.getString(CursorUtil.getColumnIndexOrThrow(c, "avatarUrl"));
        m.description = c.getString(CursorUtil.getColumnIndexOrThrow(c, "description"));
        m.type = c.getString(CursorUtil.getColumnIndexOrThrow(c, "type"));
        m.videoUrl = c.getString(CursorUtil.getColumnIndexOrThrow(c, "videoUrl"));
        m.audioUrl = c.getString(CursorUtil.getColumnIndexOrThrow(c, "audioUrl"));
        m.mimeType = c.getString(CursorUtil.getColumnIndexOrThrow(c, "mimeType"));
        m.quality = c.getString(CursorUtil.getColumnIndexOrThrow(c, "quality"));
        m.resolution = c.getString(CursorUtil.getColumnIndexOrThrow(c, "resolution"));
        m.thumbnailUrl = c.getString(CursorUtil.getColumnIndexOrThrow(c, "thumbnailUrl"));
        m.duration = c.getLong(CursorUtil.getColumnIndexOrThrow(c, "duration"));
        m.fileSize = c.getLong(CursorUtil.getColumnIndexOrThrow(c, "fileSize"));
        m.downloaded = c.getLong(CursorUtil.getColumnIndexOrThrow(c, "downloaded"));
        // status is read as an int, while the other numeric columns are read as longs.
        m.status = c.getInt(CursorUtil.getColumnIndexOrThrow(c, "status"));
        m.id = c.getString(CursorUtil.getColumnIndexOrThrow(c, "id"));
        m.title = c.getString(CursorUtil.getColumnIndexOrThrow(c, "title"));
        m.uri = c.getString(CursorUtil.getColumnIndexOrThrow(c, "uri"));
        m.timestamp = c.getLong(CursorUtil.getColumnIndexOrThrow(c, "timestamp"));
        return m;
    }
}
