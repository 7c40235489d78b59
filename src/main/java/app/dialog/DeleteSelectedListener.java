/*
 * Runs when the delete-all confirmation is pressed: it dismisses the dialog, collects the
 * downloaded items from the manager's full media list and removes them from memory and storage.
 * The list updates call LiveData.setValue, which needs the main thread that dialog clicks run on.
 * After the database delete completes, DelayedInterstitialLoadTask runs on the callback executor
 * with the same list.
 */
package app.dialog;

import android.content.DialogInterface;

import app.download.DownloadManager;
import app.download.task.DownloadMediaTask;
import app.model.MediaInfo;
import app.util.DelayedInterstitialLoadTask;

import com.video.downloader.VideoDownloaderApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Deletes every downloaded item. All merges stop first; then each item leaves the task map and the
 * shown list; last, the database rows are deleted in one call.
 */
public final class DeleteSelectedListener implements DialogInterface.OnClickListener {
    public static final DeleteSelectedListener INSTANCE = new DeleteSelectedListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        ArrayList<MediaInfo> list;
        DownloadManager downloadManager = VideoDownloaderApplication.getInstance().getDownloadManager();
        ArrayList<MediaInfo> allMedia = (ArrayList<MediaInfo>) downloadManager.allMediaLiveData.getValue();
        Iterator<MediaInfo> mediaIterator;
        // With no media value, or nothing downloaded, the dismiss is the only effect.
        if (allMedia == null) {
            list = null;
        } else {
            list = new ArrayList<>();
            // Only items whose isDownloaded() is true are collected; every other item is left
            // untouched.
            for (MediaInfo mediaInfo : allMedia) {
                if (mediaInfo.isDownloaded()) {
                    list.add(mediaInfo);
                }
            }
        }
        if (list != null && !list.isEmpty()) {
            Iterator<MediaInfo> taskIterator = list.iterator();
            while (taskIterator.hasNext()) {
                DownloadMediaTask task = downloadManager.getDownloadTask(taskIterator.next());
                // An item with no task in the manager has nothing to stop and is skipped.
                if (task == null) {
                    continue;
                }
                task.stopMerge();
            }
            // This second pass starts only after every downloaded item's task has stopped merging.
            mediaIterator = list.iterator();
            while (mediaIterator.hasNext()) {
                MediaInfo info = mediaIterator.next();
                // The task is dropped from taskMap by key even when the item is not in the shown
                // list.
                downloadManager.taskMap.remove(info.key);
                List<MediaInfo> mediaList = downloadManager.mediaListLiveData == null ? null : downloadManager.mediaListLiveData.getValue();
                Integer position;
                if (mediaList == null) {
                    position = null;
                } else {
                    // The position is searched again for each item because every removal shifts
                    // later indexes; matching uses equals, so the first equal entry is taken.
                    // Example: shown list [A, B, C], deleting A then C finds A at 0, then C at 1.
                    Iterator<MediaInfo> listIterator = mediaList.iterator();
                    int index = 0;
                    while (true) {
                        if (!listIterator.hasNext()) {
                            index = -1;
                            break;
                        } else if (Objects.equals(listIterator.next(), info)) {
                            break;
                        } else {
                            index++;
                        }
                    }
                    position = Integer.valueOf(index);
                }
                // A missing list or an item that is not shown (index -1) skips the list update for
                // that item only.
                if (position == null || position.intValue() < 0) {
                    continue;
                }
                ArrayList<MediaInfo> listData = downloadManager.mediaListLiveData.getValue();
                if (listData == null) {
                    continue;
                }
                MediaInfo removedMedia = listData.remove(position.intValue());
                // Setting the same list again makes the LiveData tell its observers.
                downloadManager.mediaListLiveData.setValue(listData);
            }
            // The rows of all collected items are deleted in one DAO call, and the listener runs
            // once the returned future completes.
            downloadManager.database.mediaInfoDao().deleteAll(list).addListener(new DelayedInterstitialLoadTask(list, downloadManager), downloadManager.callbackExecutor);
        }
    }
}
