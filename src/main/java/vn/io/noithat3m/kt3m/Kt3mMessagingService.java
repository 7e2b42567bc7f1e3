/*
 * Receives Firebase data messages and turns two kinds of them into native call handling, passing
 * every other message to the Capacitor push plugin. An "incoming_call" message first makes sure
 * the call channel exists. It then builds three pending intents that carry the same call extras
 * (open full-screen, decline, answer), starts the ringer and posts an ongoing notification whose
 * id is derived from the call token. A "call_cancel" message derives the same id from the token to
 * dismiss that notification, then broadcasts CALL_FINISHED inside the app so MainActivity can
 * reset its call window. New FCM tokens go straight to the plugin.
 */
package vn.io.noithat3m.kt3m;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.resources.DrawableIds;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class Kt3mMessagingService extends FirebaseMessagingService {
  /**
   * Takes the text before the first " đang gọi" marker as the caller name. An index of 0 (marker
   * at the start) or -1 (marker absent) falls back to the fixed label; for example "X đang gọi
   * video" gives "X".
   */
  private String extractCallerName(String body) {
    int separatorIndex = body.indexOf(" đang gọi");
    if (separatorIndex > 0) {
      return body.substring(0, separatorIndex).trim();
    }

    return "Nhân sự Acme";
  }

  private void handleCallCancel(Map<String, String> data) {
    // A missing token becomes the empty string, exactly as in showIncomingCallNotification, so
    // both derive the same notification id for a tokenless call.
    String callToken = firstNonBlank(data.get("call_token"), "");
    int notificationId = CallActionReceiver.generateNotificationId(callToken);
    CallActionReceiver.dismissNotification(this, notificationId);

    // setPackage keeps the broadcast inside this app. MainActivity's receiver resets its window
    // only when this token is blank or equals its active call token.
    sendBroadcast(new Intent("vn.io.noithat3m.kt3m.CALL_FINISHED")
      .setPackage(getPackageName())
      .putExtra("call_token", callToken));
  }

  /**
   * Creation is skipped below API 26 and when the channel id already exists, so edits to the
   * settings below do not reach devices that already have "kt3m_calls_v2".
   */
  private void createCallNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null || manager.getNotificationChannel("kt3m_calls_v2") != null) {
      return;
    }

    NotificationChannel channel = new NotificationChannel(
      "kt3m_calls_v2",
      "Cuộc gọi Acme",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Cuộc gọi thoại và video nội bộ");
    channel.enableLights(true);
    channel.setLightColor(Color.rgb(78, 108, 235));
    // Vibration and sound are off on the channel; audible alerting comes from
    // NotificationRinger.start instead.
    channel.enableVibration(false);
    channel.setSound(null, null);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    manager.createNotificationChannel(channel);
  }

  /**
   * Gives the activity intent and both broadcast intents identical extras, so IncomingCallActivity
   * and CallActionReceiver read the same keys.
   */
  private void putCallExtras(
    Intent intent,
    String callerName,
    String callType,
    String targetUrl,
    String callToken,
    String callActionToken,
    int notificationId
  ) {
    intent.putExtra("caller_name", callerName);
    intent.putExtra("call_type", callType);
    intent.putExtra("target_url", targetUrl);
    intent.putExtra("call_token", callToken);
    intent.putExtra("call_action_token", callActionToken);
    intent.putExtra("notification_id", notificationId);
  }

  /**
   * Returns the trimmed value, or the fallback when the value is null, empty or whitespace only.
   * The fallback is returned as given, untrimmed.
   */
  private String firstNonBlank(String value, String fallback) {
    return value != null && !value.trim().isEmpty() ? value.trim() : fallback;
  }

  private void showIncomingCallNotification(Map<String, String> data) {
    createCallNotificationChannel();

    String body = firstNonBlank(data.get("body"), "Có cuộc gọi nội bộ đến");
    String callerName = firstNonBlank(data.get("caller_name"), extractCallerName(body));
    // Any call_type other than "video" (case-insensitive), including a missing one, becomes
    // "audio".
    String callType = "video".equalsIgnoreCase(data.get("call_type")) ? "video" : "audio";
    String callToken = firstNonBlank(data.get("call_token"), "");
    String callActionToken = firstNonBlank(data.get("call_action_token"), "");
    String fallbackTargetUrl = "/dashboard?open_chat=1&incoming_call=1";
    String targetUrl = firstNonBlank(data.get("url"), fallbackTargetUrl);
    // Appends the token unless the URL already has one, choosing "&" or "?" by whether a query
    // exists. For example, the fallback URL with token "abc" becomes
    // "/dashboard?open_chat=1&incoming_call=1&call_token=abc".
    if (!callToken.isEmpty() && !targetUrl.contains("call_token=")) {
      targetUrl += targetUrl.contains("?") ? "&" : "?";
      targetUrl += "call_token=" + callToken;
    }

    int notificationId = CallActionReceiver.generateNotificationId(callToken);
    // The three pending intents use request codes requestBase, +1 and +2 so they stay distinct
    // from each other. The mask clears the sign bit that the multiply can set on overflow.
    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing pending intent.
    int requestBase = (notificationId * 13) & 0x7fffffff;
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    Intent openIntent = new Intent(this, IncomingCallActivity.class);
    putCallExtras(openIntent, callerName, callType, targetUrl, callToken, callActionToken, notificationId);
    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent openPendingIntent = PendingIntent.getActivity(
      this,
      requestBase,
      openIntent,
      flags
    );

    Intent declineIntent = new Intent(this, CallActionReceiver.class);
    declineIntent.setAction("vn.io.noithat3m.kt3m.DECLINE_CALL");
    putCallExtras(declineIntent, callerName, callType, targetUrl, callToken, callActionToken, notificationId);
    PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
      this,
      requestBase + 1,
      declineIntent,
      flags
    );

    Intent answerIntent = new Intent(this, CallActionReceiver.class);
    answerIntent.setAction("vn.io.noithat3m.kt3m.ANSWER_CALL");
    putCallExtras(answerIntent, callerName, callType, targetUrl, callToken, callActionToken, notificationId);
    PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
      this,
      requestBase + 2,
      answerIntent,
      flags
    );

    // The notification is ongoing and not auto-cancelled, so it stays until it is cancelled by id
    // or it times out after 45 s. Its delete intent is the decline intent, so clearing it is sent
    // as a decline.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "kt3m_calls_v2")
      .setSmallIcon(DrawableIds.iconRes)
      .setColor(Color.rgb(78, 108, 235))
      .setContentTitle(callerName)
      .setContentText("Cuộc gọi " + ("video".equals(callType) ? "video" : "thoại") + " đến")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setTimeoutAfter(45000)
      .setFullScreenIntent(openPendingIntent, true)
      .setContentIntent(openPendingIntent)
      .setDeleteIntent(declinePendingIntent)
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Từ chối", declinePendingIntent)
      .addAction(android.R.drawable.ic_menu_call, "Nghe máy", answerPendingIntent);

    NotificationRinger.start(this, callToken);

    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.notify(notificationId, builder.build());
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // Routing uses only the data "type" field. A message that is neither a cancel nor an incoming
    // call, including one with no type, goes to the push plugin.
    if ("call_cancel".equals(data.get("type"))) {
      handleCallCancel(data);
      return;
    }

    if ("incoming_call".equals(data.get("type"))) {
      showIncomingCallNotification(data);
      return;
    }

    PushNotificationsPlugin.sendRemoteMessage(message);
  }

  @Override
  public void onNewToken(String token) {
    PushNotificationsPlugin.onNewToken(token);
  }
}
