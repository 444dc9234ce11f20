package com.lanritix.superheronew;

import android.app.Activity;

// Sends a user's report about a wallpaper to the server
public class ReportSender {
    public interface ReportCallback {
        void onReportSent();

        void onReportFailed();
    }

    public static void send(Activity activity, String reason, int wallpaperId, final ReportCallback callback) {
        Server.call(activity, "report", Server.form("wallpaper_id", wallpaperId, "reason", reason), result -> {
            if (result != null) {
                callback.onReportSent();
            } else {
                callback.onReportFailed();
            }
        });
    }
}
