// Stand-in for WorkManager's manager implementation (outside code); DeviceUtils.enqueue casts itself to it.
package workimpl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import device.DeviceUtils;
import fontprovider.FontInfo;
import fontres.FontFamilyEntry;
import work.WorkRequestSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class WorkManagerCore extends DeviceUtils {
    public final TaskExecutor taskExecutor;
    // The requests enqueued so far, in order.
    public final List<WorkRequestSpec> work = Collections.synchronizedList(new ArrayList<>());

    public WorkManagerCore(Executor taskThread) {
        taskExecutor = new TaskExecutor(taskThread);
    }

    public static final class TaskExecutor {
        private final Executor taskThread;

        TaskExecutor(Executor taskThread) {
            this.taskThread = taskThread;
        }

        public void executeOnTaskThread(Runnable runnable) {
            taskThread.execute(runnable);
        }
    }

    // The members below belong to the other helpers merged into DeviceUtils; WorkManager has none of them.

    @Override
    public String formatItems(int count, ArrayList<?> items, boolean flag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLabel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyEntry entry,
            Resources resources, int style) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSupported() {
        throw new UnsupportedOperationException();
    }
}
