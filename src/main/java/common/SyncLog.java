package common;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LogHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the last sync run, kept in files/sync.log: begin() starts it, a failure is marked and
 * each failed step adds a line "action\tstatus\tdetail".
 */
public final class SyncLog {
    private static File file() {
        return new File(BaseAtok.getInstance().getFilesDir(), "sync.log");
    }

    public void begin() {
        write("begin\t" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()), false);
    }

    public void markFailed() {
        write("failed", true);
    }

    public void append(String action, String status, String detail) {
        write(action + "\t" + status + "\t" + detail, true);
    }

    private static void write(String line, boolean append) {
        try (FileWriter writer = new FileWriter(file(), append)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            LogHelper.logWarningMessage("" + e.getMessage());
        }
    }
}
