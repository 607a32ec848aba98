package app.wifi;

import android.content.Context;

public final class SsidFileCleaner {

    public static void deleteSsidFiles(Context context) {

        // Each entry from fileList() whose name starts with "SSID-" is deleted in the finally block,
        // whether or not reading it threw; other files stay.
        String[] files = context.fileList();
        for (String file : files) {
            // A failure while reading one file is swallowed, so the loop always goes on to the
            // remaining files.
            try {
                if (file.startsWith("SSID-")) {
                    NotificationHelper.readFileLines(context, file);
                }
            } catch (Exception e) {
                // 如果出现异常，直接跳过
            } finally {
                // 无论成功与否，都执行删除操作
                if (file.startsWith("SSID-")) {
                    context.deleteFile(file);
                }
            }
        }
    }
}
