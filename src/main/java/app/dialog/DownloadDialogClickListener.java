/*
 * Handles confirm buttons of download-related dialogs, where kind picks the action and target
 * holds either a media item or the home fragment. Kind 0 removes the media through the download
 * manager, kind 1 first stops merging and deletes the task's cache files, and kind 2 requests
 * storage write permission.
 */
package app.dialog;

import android.Manifest;
import android.content.DialogInterface;

import androidx.activity.result.ActivityResultLauncher;

import app.download.DownloadManager;
import app.download.task.DownloadMediaTask;
import app.model.MediaInfo;
import app.ui.HomeFragment;

import com.video.downloader.VideoDownloaderApplication;

public final class DownloadDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * Kind is stored unchecked; any value other than 0 or 1 reaches the default branch, which
     * casts target to HomeFragment.
     */
    public DownloadDialogClickListener(MediaInfo mediaInfo, int i) {
        this.kind = i;
        this.target = mediaInfo;
    }

    public DownloadDialogClickListener(HomeFragment homeFragment) {
        this.kind = 2;
        this.target = homeFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                MediaInfo mediaInfo = (MediaInfo) this.target;
                dialogInterface.dismiss();
                VideoDownloaderApplication.getInstance().getDownloadManager().removeMedia(mediaInfo);
                return;
            case 1:
                MediaInfo mediaInfo2 = (MediaInfo) this.target;
                dialogInterface.dismiss();
                DownloadManager downloadManager = VideoDownloaderApplication.getInstance().getDownloadManager();
                DownloadMediaTask task = downloadManager.taskMap.get(mediaInfo2.key);
                // Without a task in taskMap only removeMedia runs, so nothing is stopped or
                // deleted from cache.
                if (task != null) {
                    task.stopMerge();
                    task.deleteCacheFiles();
                }
                downloadManager.removeMedia(mediaInfo2);
                return;
            default:
                HomeFragment homeFragment = (HomeFragment) this.target;
                // When the fragment is not attached to a context the click does nothing and the
                // dialog stays open.
                if (homeFragment.getContext() != null) {
                    dialogInterface.dismiss();
                    ActivityResultLauncher<String> launcher = homeFragment.storagePermissionLauncher;
                    // With a null launcher the dialog is still dismissed, but no permission
                    // request is made.
                    if (launcher != null) {
                        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
                return;
        }
    }
}
