/*
 * Forwards a dialog button press to a callback as the dialog plus a boolean flag, and only kind
 * decides the flag, so the button index given to onClick is ignored. The listener never dismisses
 * the dialog itself, so closing it is left to the callback.
 */
package app.dialog;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ButtonCallbackListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Function2<DialogInterface, Boolean, Unit> callback;

    /**
     * Kind is stored as given, with no range check.
     */
    public ButtonCallbackListener(Function2<DialogInterface, Boolean, Unit> biConsumerFunction, int i) {
        this.kind = i;
        this.callback = biConsumerFunction;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Kinds 0, 2 and 4 pass TRUE and kinds 1 and 3 pass FALSE; for example kind 3 results in
        // invoke(dialog, FALSE).
        switch (this.kind) {
            case 0:
                Function2<DialogInterface, Boolean, Unit> biConsumerFunction = callback;
                if (biConsumerFunction != null) {
                    biConsumerFunction.invoke(dialogInterface, Boolean.TRUE);
                }
                return;
            case 1:
                Function2<DialogInterface, Boolean, Unit> biConsumerFunction2 = callback;
                if (biConsumerFunction2 != null) {
                    biConsumerFunction2.invoke(dialogInterface, Boolean.FALSE);
                }
                return;
            case 2:
                Function2<DialogInterface, Boolean, Unit> biConsumerFunction3 = callback;
                if (biConsumerFunction3 != null) {
                    biConsumerFunction3.invoke(dialogInterface, Boolean.TRUE);
                }
                return;
            case 3:
                Function2<DialogInterface, Boolean, Unit> biConsumerFunction4 = callback;
                if (biConsumerFunction4 != null) {
                    biConsumerFunction4.invoke(dialogInterface, Boolean.FALSE);
                }
                return;
            case 4:
                Function2<DialogInterface, Boolean, Unit> biConsumerFunction5 = callback;
                if (biConsumerFunction5 != null) {
                    biConsumerFunction5.invoke(dialogInterface, Boolean.TRUE);
                }
                return;
            // Every kind outside 0 to 4, negative ones included, lands here and passes FALSE. A
            // null callback makes the press do nothing for every kind.
            default:
                Function2<DialogInterface, Boolean, Unit> biConsumerFunction6 = callback;
                if (biConsumerFunction6 != null) {
                    biConsumerFunction6.invoke(dialogInterface, Boolean.FALSE);
                }
                return;
        }
    }
}
