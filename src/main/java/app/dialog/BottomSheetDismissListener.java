package app.dialog;

import android.view.View;

import app.core.UnitValue;
import app.function.Action;

/**
 * Kind 0 only dismisses the sheet. Any other kind dismisses it and then runs onConfirm if one is
 * set, so onConfirm always runs after dismiss().
 */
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
                com.google.android.material.bottomsheet.b_2 sheet = (com.google.android.material.bottomsheet.b_2) this.owner;
                int defaultState = InvalidUrlSheet.DEFAULT_STATE;
                sheet.dismiss();
                return;
            default:
                InvalidUrlSheet invalidUrlSheet = this.owner;
                int defaultState2 = InvalidUrlSheet.DEFAULT_STATE;
                invalidUrlSheet.dismiss();
                Action<UnitValue> onConfirm = invalidUrlSheet.onConfirm;
                if (onConfirm != null) {
                    onConfirm.invoke();
                    return;
                }
                return;
        }
    }
}
