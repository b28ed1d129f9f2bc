/*
 * Adapts a no-argument action to a view click listener. Every click invokes the stored action
 * once, whatever the kind value, and ignores what it returns.
 */
package app.demo;

import kotlin.jvm.functions.Function0;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Function0<Object> action;

    public ActionClickListener(Function0<Object> action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
