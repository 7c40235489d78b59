/*
 * Sets up the rename dialog once it is shown: it finds its views in the dialog window, shows the
 * owner's extension, wires the cancel and confirm buttons and hints the current name. The error
 * TextView is stored in the owner's errorView field, and the same confirm button goes both to
 * NameTextWatcher, which sees each edit of the name field, and to ConfirmRenameListener.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.listener.DetailClickHandler;

import com.all.social.video.downloader.R;

public final class RenameDialogShowListener implements DialogInterface.OnShowListener {
    public final RenameDialog owner;
    public final AlertDialog dialog;

    public RenameDialogShowListener(RenameDialog renameDialog, AlertDialog alertDialog) {
        this.owner = renameDialog;
        this.dialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        RenameDialog renameDialog = owner;
        AlertDialog alertDialog = dialog;
        // The window can be null, in which case each lookup yields null and the step that needs
        // that view is skipped.
        Window dialogWindow = alertDialog.getWindow();
        renameDialog.errorView = dialogWindow == null ? null : (TextView) dialogWindow.findViewById(R.id.tvError);
        Window dialogWindow1 = alertDialog.getWindow();
        EditText nameView = dialogWindow1 == null ? (EditText) null : (EditText) dialogWindow1.findViewById(R.id.editName);
        Window dialogWindow2 = alertDialog.getWindow();
        View confirmButton = dialogWindow2 == null ? null : dialogWindow2.findViewById(R.id.tvOK);
        Window dialogWindow3 = alertDialog.getWindow();
        if (dialogWindow3 != null) {
            EditText extensionView = (EditText) dialogWindow3.findViewById(R.id.editExtension);
            if (extensionView != null) {
                // The extension field shows a leading dot, so mp4 is shown as .mp4.
                extensionView.setText("." + renameDialog.getExtension());
            }
        }
        Window dialogWindow4 = alertDialog.getWindow();
        View cancelButton = dialogWindow4 == null ? null : dialogWindow4.findViewById(R.id.tvCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new DetailClickHandler(alertDialog));
        }
        if (nameView != null) {
            String fileName = renameDialog.mediaInfo.title;
            // The hint is the stored file name, cut at the first "."; a name without one is kept.
            int dotIndex = fileName.indexOf(".");
            // Example: clip.final.mp4 gives the hint clip, and a title starting with a dot gives
            // an empty hint.
            String fileNameWithoutExt = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
            nameView.setHint(fileNameWithoutExt);
        }
        if (nameView != null) {
            nameView.addTextChangedListener(new NameTextWatcher(confirmButton));
        }
        if (confirmButton != null) {
            // The confirm listener receives nameView even when it is null; ConfirmRenameListener
            // then ignores the click.
            confirmButton.setOnClickListener(new ConfirmRenameListener(nameView, renameDialog, alertDialog));
        }
    }
}
