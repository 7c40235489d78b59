/*
 * Reports a dialog cancel, such as a back press or an outside touch on a cancelable dialog, to a
 * callback as the dialog plus FALSE.
 */
package app.dialog;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CancelCallbackListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Function2<DialogInterface, Boolean, Unit> callback;

    public CancelCallbackListener(Function2<DialogInterface, Boolean, Unit> biConsumerFunction, int i) {
        this.kind = i;
        this.callback = biConsumerFunction;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // All three branches do the same thing, so whatever kind holds, the callback gets FALSE
        // and kind changes nothing here. A null callback turns the cancel into a no-op with no
        // other effect.
        switch (this.kind) {
            case 0:
                Function2<DialogInterface, Boolean, Unit> biConsumerFunction = callback;
                if (biConsumerFunction != null) {
                    biConsumerFunction.invoke(dialogInterface, Boolean.FALSE);
                }
                return;
            case 1:
                Function2<DialogInterface, Boolean, Unit> biConsumerFunction2 = callback;
                if (biConsumerFunction2 != null) {
                    biConsumerFunction2.invoke(dialogInterface, Boolean.FALSE);
                }
                return;
            default:
                Function2<DialogInterface, Boolean, Unit> biConsumerFunction3 = callback;
                if (biConsumerFunction3 != null) {
                    biConsumerFunction3.invoke(dialogInterface, Boolean.FALSE);
                }
                return;
        }
    }
}
