/*
 * Handles the answer and decline actions sent from the call notification. onReceive stops the
 * ringer and cancels the notification. It then broadcasts a call-finished event carrying the call
 * token, so an open IncomingCallActivity for that call closes. Next it reports the choice through
 * NativeActionSender, holding the broadcast open with goAsync. After the report returns, an answer
 * opens MainActivity on an in-app route built by launchAnswerActivity, which IncomingCallActivity
 * also uses.
 */
package vn.io.noithat3m.kt3m;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (!"vn.io.noithat3m.kt3m.DECLINE_CALL".equals(action) && !"vn.io.noithat3m.kt3m.ANSWER_CALL".equals(action)) {
            return;
        }

        // Without a notification_id extra, the id is derived from the call token the same way
        // IncomingCallActivity derives it, so both cancel the same notification.
        int notificationId = intent.getIntExtra(
            "notification_id",
            generateNotificationId(intent.getStringExtra("call_token"))
        );
        dismissNotification(context, notificationId);

        Intent finishedIntent = new Intent("vn.io.noithat3m.kt3m.CALL_FINISHED")
            .setPackage(context.getPackageName())
            .putExtra("call_token", intent.getStringExtra("call_token"));
        context.sendBroadcast(finishedIntent);

        // goAsync keeps the broadcast pending after onReceive returns; result.finish() in the
        // callback ends it once NativeActionSender invokes the callback.
        final PendingResult result = goAsync();
        String platformAction = "vn.io.noithat3m.kt3m.ANSWER_CALL".equals(action) ? "answer" : "decline";
        NativeActionSender.sendNativeAction(
            intent.getStringExtra("call_token"),
            intent.getStringExtra("call_action_token"),
            platformAction,
            success -> {
                if ("vn.io.noithat3m.kt3m.ANSWER_CALL".equals(action)) {
                    launchAnswerActivity(
                        context,
                        intent.getStringExtra("target_url"),
                        intent.getStringExtra("call_token"),
                        notificationId
                    );
                }
                result.finish();
            }
        );
    }

    /**
     * A null or blank token maps to 3108. Otherwise, token "a" hashes to 97, giving 97 % 100000 +
     * 3108 = 3205, so ids fall between 3108 and 103107.
     */
    static int generateNotificationId(String callToken) {
        if (callToken == null || callToken.trim().isEmpty()) return 3108;
        // Non-negative hash folded into a fixed range above the base id.
        return (callToken.hashCode() & 0x7fffffff) % 100_000 + 3108;
    }

    static void launchAnswerActivity(Context context, String targetUrl, String callToken, int notificationId) {
        // Only app-relative paths are accepted; anything else falls back to the dashboard.
        String routeUrl = (targetUrl != null && targetUrl.startsWith("/") && !targetUrl.startsWith("//"))
            ? targetUrl
            : "/dashboard?open_chat=1&incoming_call=1";

        // With target "/chat" and token abc, the route becomes
        // "/chat?call_token=abc&answer_call=1"; a route that already has a call_token parameter
        // keeps it unchanged.
        if (callToken != null && !callToken.isEmpty() && !routeUrl.contains("call_token=")) {
            routeUrl += (routeUrl.contains("?") ? "&" : "?") + "call_token=" + callToken;
        }
        routeUrl += (routeUrl.contains("?") ? "&" : "?") + "answer_call=1";

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, and NEW_TASK is needed because
        // the context may be a receiver rather than an activity.
        Intent openApp = new Intent(context, MainActivity.class);
        openApp.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        openApp.putExtra("url", routeUrl);
        openApp.putExtra("target_url", routeUrl);
        openApp.putExtra("kt3m_answered_locked_call", true);
        openApp.putExtra("call_token", callToken);
        openApp.putExtra("notification_id", notificationId);
        context.startActivity(openApp);
    }

    /**
     * The ringer is stopped before the cancel, so every caller that dismisses the notification
     * also silences the call.
     */
    static void dismissNotification(Context context, int notificationId) {
        NotificationRinger.stop(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
