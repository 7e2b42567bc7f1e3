/*
 * Feeds data-only FCM messages to a Kt3mMessagingService built fresh before each test. For an
 * incoming call it checks the notification and vibration, and for a cancelled call the cleanup and
 * the CALL_FINISHED broadcast. It also checks that other pushes and new tokens reach the
 * PushNotifications plugin of a running MainActivity. The call tests read the shadow
 * NotificationManager and Vibrator, while the plugin test reads events back through listeners
 * added the way the page would add them.
 */
package vn.io.noithat3m.kt3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
  @Rule
  public final AppHost host = new AppHost();

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  /**
   * Its shadow shows whether the service started or stopped the ringing vibration.
   */
  private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
  private Kt3mMessagingService service;

  @Before
  public void createService() {
    // Each test gets a new service, built through its lifecycle so that onCreate has already run.
    service = Robolectric.buildService(Kt3mMessagingService.class).create().get();
  }

  /**
   * Builds a data message from alternating keys and values. An odd count throws
   * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
   */
  static RemoteMessage message(String... keysAndValues) {
    Map<String, String> data = new HashMap<>();
    for (int index = 0; index < keysAndValues.length; index += 2) {
      data.put(keysAndValues[index], keysAndValues[index + 1]);
    }
    return new RemoteMessage.Builder("office@fcm.googleapis.com").setData(data).build();
  }

  @Test
  public void anIncomingCallRingsWithAFullScreenCallNotification() {
    service.onMessageReceived(message(
      "type", "incoming_call",
      "body", "Lan đang gọi cho bạn",
      "call_type", "VIDEO",
      "call_token", "call-1",
      "call_action_token", "action-1",
      "url", "/chat/5"
    ));

    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    Notification notification = posted.get(0);
    // Calls go on the kt3m_calls_v2 channel. The title Lan is taken from the body, as asserted,
    // and call_type VIDEO selects the video wording.
    assertEquals("kt3m_calls_v2", notification.getChannelId());
    assertEquals("Lan", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Cuộc gọi video đến", notification.extras.getString(Notification.EXTRA_TEXT));
    // The full-screen intent opens IncomingCallActivity, and the call token is appended to its
    // target as a query parameter: /chat/5 with call-1 gives /chat/5?call_token=call-1.
    Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
    assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("/chat/5?call_token=call-1", screen.getStringExtra("target_url"));
    // Decline must be the first action and answer the second, each carrying its own intent action.
    assertEquals("Từ chối", notification.actions[0].title);
    assertEquals("vn.io.noithat3m.kt3m.DECLINE_CALL", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
    assertEquals("Nghe máy", notification.actions[1].title);
    assertEquals("vn.io.noithat3m.kt3m.ANSWER_CALL", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
    assertTrue(shadowOf(vibrator).isVibrating());

    // Without caller_name or a body to take it from, the call is an audio call from the fixed name.
    service.onMessageReceived(message("type", "incoming_call", "caller_name", "  Minh ", "call_token", "call-2"));
    // The notification id is derived from the token, so each call has its own notification.
    // caller_name is trimmed, and with no call_type the voice wording is used.
    Notification second = shadowOf(notifications).getNotification(CallActionReceiver.generateNotificationId("call-2"));
    assertEquals("Minh", second.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Cuộc gọi thoại đến", second.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void aCancelledCallStopsRingingAndClosesItsScreens() {
    service.onMessageReceived(message("type", "incoming_call", "call_token", "call-1"));
    // Cancelling with the same token removes the notification and stops the vibration. It also
    // broadcasts CALL_FINISHED with that token, which MainActivity uses to leave lock-screen mode.
    service.onMessageReceived(message("type", "call_cancel", "call_token", "call-1"));

    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    assertFalse(shadowOf(vibrator).isVibrating());
    Intent finished = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals("vn.io.noithat3m.kt3m.CALL_FINISHED", finished.getAction());
    assertEquals("call-1", finished.getStringExtra("call_token"));
  }

  @Test
  public void otherPushesAndNewTokensReachThePushNotificationsPlugin() throws Exception {
    // The plugin lives inside a running activity, so one is launched first.
    MainActivity activity = AppHost.launch(null).get();

    service.onMessageReceived(message("type", "chat", "title", "Tin nhắn mới"));
    // The listener is added only after the push arrived and still receives it, so the event is
    // held for a later listener. The message data sits under data.data.
    JSONObject received = AppHost.callFromPage(activity, "PushNotifications", "addListener",
      new JSONObject().put("eventName", "pushNotificationReceived"));
    assertEquals("Tin nhắn mới", received.getJSONObject("data").getJSONObject("data").getString("title"));

    // onNewToken reaches the same plugin as a registration event, with the token as its value.
    service.onNewToken("token-1");
    JSONObject registration = AppHost.callFromPage(activity, "PushNotifications", "addListener",
      new JSONObject().put("eventName", "registration"));
    assertEquals("token-1", registration.getJSONObject("data").getString("value"));
  }
}
