package tasks;

import android.content.Context;
import android.widget.Toast;

/**
 * A posted UI step chosen by kind; kind 15 shows its text as a long toast from the given context.
 */
public final class CapabilityCheckTask implements Runnable {
    private final int kind;
    private final Object context;
    private final Object text;

    public CapabilityCheckTask(int kind, Object context, Object text) {
        this.kind = kind;
        this.context = context;
        this.text = text;
    }

    @Override
    public final void run() {
        if (this.kind == 15) {
            Toast.makeText((Context) this.context, (String) this.text, Toast.LENGTH_LONG).show();
        }
    }
}
