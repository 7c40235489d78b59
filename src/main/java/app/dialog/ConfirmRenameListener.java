/*
 * Checks the name typed into the rename dialog and, if it passes, queues a RenameMediaTask on the
 * download manager's callback executor to rename the owner's media; otherwise it reports
 * FILE_NAME_INVALID through the owner's validator. The dialog and owner go to
 * DownloadResultCallback, which receives the rename result.
 */
package app.dialog;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.download.DownloadManager;
import app.model.MediaInfo;
import app.rename.RenameMediaTask;

import com.video.downloader.VideoDownloaderApplication;

import java.util.regex.Pattern;

public final class ConfirmRenameListener implements View.OnClickListener {
    public final EditText nameInput;
    public final RenameDialog owner;
    public final AlertDialog dialog;

    public ConfirmRenameListener(EditText editText, RenameDialog renameDialog, AlertDialog alertDialog) {
        this.nameInput = editText;
        this.owner = renameDialog;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        EditText nameView = nameInput;
        RenameDialog renameDialog = owner;
        AlertDialog alertDialog = dialog;
        Editable text = nameView == null ? null : nameView.getText();
        String newName = text == null ? null : text.toString();
        // A null input view or null text ends the click here with no error shown.
        if (newName == null) {
            return;
        }
        // only word characters, whitespace, '-' and '_' are accepted
        Pattern pattern = Pattern.compile("^[\\w\\s-_]+$");
        // The + needs at least one character, so an empty name fails the match and reports the
        // error.
        if (pattern.matcher(newName).find()) {
            DownloadManager downloadManager = VideoDownloaderApplication.getInstance().getDownloadManager();
            MediaInfo mediaInfo = renameDialog.mediaInfo;
            // The owner's extension is joined after a dot; for example holiday with extension mp4
            // becomes holiday.mp4.
            String toFileName = newName + "." + renameDialog.getExtension();
            DownloadResultCallback downloadResultCallback = new DownloadResultCallback(alertDialog, renameDialog);
            downloadManager.callbackExecutor.execute(new RenameMediaTask(mediaInfo, downloadManager, toFileName, downloadResultCallback));
        } else {
            renameDialog.validator.reportError("FILE_NAME_INVALID");
        }
    }
}
