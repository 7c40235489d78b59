/*
 * Handles clicks on an InvalidUrlSheet's views, with kind choosing whether the click only closes
 * the sheet or also runs its confirm action.
 */
package app.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BottomSheetDismissListener implements View.OnClickListener {
    public final int kind;
    public final InvalidUrlSheet owner;

    public BottomSheetDismissListener(InvalidUrlSheet invalidUrlSheet, int i) {
        this.kind = i;
        this.owner = invalidUrlSheet;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.dismiss();
                return;
            default:
                InvalidUrlSheet invalidUrlSheet = this.owner;
                // The sheet is dismissed before onConfirm runs; when onConfirm is null, any kind
                // other than 0 acts the same as kind 0.
                invalidUrlSheet.dismiss();
                Function0<Unit> onConfirm = invalidUrlSheet.onConfirm;
                if (onConfirm != null) {
                    onConfirm.invoke();
                    return;
                }
                return;
        }
    }
}
