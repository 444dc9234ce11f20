/*
 * Posts the wallpaper id and reason as a form to the report path; Server.send picks which callback
 * runs, on the main thread.
 */
package com.lanritix.superheronew;

import android.app.Activity;

// Sends a user's report about a wallpaper to the server
public class ReportSender {
    public interface ReportCallback {
        void onReportSent();

        void onReportFailed();
    }

    public static void send(Activity activity, String reason, int wallpaperId, final ReportCallback callback) {
        Server.send(activity, "report", Server.form("wallpaper_id", wallpaperId, "reason", reason),
                callback::onReportSent, callback::onReportFailed);
    }
}
