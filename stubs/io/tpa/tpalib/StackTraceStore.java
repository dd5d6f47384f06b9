// Stand-in for the crash-report library's trace store: one file a crash in the app's files folder, posted to the report server.
package io.tpa.tpalib;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import io.tpa.tpalib.crash.Constants;
import io.tpa.tpalib.util.ReportSender;

public class StackTraceStore {
    public static final String SUFFIX = ".stacktrace";

    public static void init(Context context) {
        Constants.FILES_PATH = context.getFilesDir().getAbsolutePath();
        Constants.APP_ID = context.getPackageName();
    }

    /**
     * @return The names of the recorded trace files
     */
    public static String[] getStackTraces() {
        String[] names = new File(Constants.FILES_PATH).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(SUFFIX);
            }
        });
        return names != null ? names : new String[0];
    }

    /**
     * Posts each trace to the report server and deletes the ones it took
     */
    public static void submit(String[] names) {
        for (String name : names) {
            File file = new File(Constants.FILES_PATH, name);
            try {
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream trace = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    trace.write(buffer, 0, n);
                }
                in.close();
                if (ReportSender.post("crash", trace.toByteArray(), "text/plain")) {
                    file.delete();
                }
            } catch (IOException e) {
                Log.w(Constants.LOG_TAG, "Could not read " + name, e);
            }
        }
    }
}
