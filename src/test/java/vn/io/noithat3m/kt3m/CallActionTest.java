/*
 * Drives an incoming call end to end: the messaging service posts a call notification, and its
 * buttons, the call screen, the screen's 45 s timeout and CALL_FINISHED broadcasts each lead to a
 * native-action report. Each report is read back from the MockWebServer rule, which gets one
 * queued response per expected request.
 */
package vn.io.noithat3m.kt3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallActionTest {
  @Rule
  public final AppHost host = new AppHost();
  @Rule
  public final MockWebServer server = ServerStandIn.start();

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

  /**
   * Waits up to 5 s for the next request the server got, checks that it is the native-action POST
   * asking for JSON, and gives its parsed body.
   */
  private JSONObject reported() throws Exception {
    RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("POST /api/calls/native-action HTTP/1.1", request.getRequestLine());
    assertEquals("application/json", request.getHeader("Accept"));
    return new JSONObject(request.getBody().readUtf8());
  }

  /**
   * The call opens only after the report's callback reaches the main looper, so this polls the
   * looper for up to 5 s and gives null when nothing starts.
   */
  private Intent nextStartedActivityAfterAnswer() throws Exception {
    Intent[] started = new Intent[1];
    AppHost.runMainLooperUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
    return started[0];
  }

  /**
   * Delivers an incoming_call data message to a fresh service and takes the first notification it
   * posted.
   */
  private Notification incomingCall() {
    Robolectric.buildService(Kt3mMessagingService.class).create().get().onMessageReceived(MessagingServiceTest.message(
      "type", "incoming_call", "call_token", "call-1", "call_action_token", "action-1", "url", "/chat/5"));
    return shadowOf(notifications).getAllNotifications().get(0);
  }

  @Test
  public void answeringFromTheNotificationReportsItAndOpensTheCall() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(200));
    Notification notification = incomingCall();

    // Action 1 is the answer button, as the "answer" report shows; action 0 declines.
    notification.actions[1].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    // CALL_FINISHED is expected as the second broadcast and carries the call's token, so other
    // screens for that call can close.
    Intent finished = shadowOf(app).getBroadcastIntents().get(1);
    assertEquals("vn.io.noithat3m.kt3m.CALL_FINISHED", finished.getAction());
    assertEquals("call-1", finished.getStringExtra("call_token"));
    JSONObject report = reported();
    assertEquals("answer", report.getString("action"));
    assertEquals("call-1", report.getString("call_token"));
    assertEquals("action-1", report.getString("call_action_token"));
    Intent opened = nextStartedActivityAfterAnswer();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    // The message's url /chat/5 gains the call token and answer_call=1.
    assertEquals("/chat/5?call_token=call-1&answer_call=1", opened.getStringExtra("url"));
    assertTrue(opened.getBooleanExtra("kt3m_answered_locked_call", false));
  }

  @Test
  public void decliningFromTheNotificationReportsItAndOpensNothing() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(200));
    incomingCall().actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("decline", reported().getString("action"));
    assertNull(nextStartedActivityAfterAnswer());
  }

  /**
   * Opens the call screen with a caller, a video call type, both tokens and a target url that
   * already holds the call token.
   */
  private IncomingCallActivity callScreen() {
    return Robolectric.buildActivity(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class)
      .putExtra("caller_name", "lan")
      .putExtra("call_type", "video")
      .putExtra("call_token", "call-1")
      .putExtra("call_action_token", "action-1")
      .putExtra("target_url", "/chat/5?call_token=call-1")).setup().get();
  }

  /**
   * Depth-first walk that gathers every TextView; buttons are TextViews too, so the answer and
   * decline buttons are found this way.
   */
  private static void collectTexts(View view, List<TextView> texts) {
    if (view instanceof TextView) {
      texts.add((TextView) view);
    } else if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        collectTexts(((ViewGroup) view).getChildAt(index), texts);
      }
    }
  }

  /**
   * Gives the first TextView whose text matches exactly, or null.
   */
  private static TextView textView(IncomingCallActivity activity, String text) {
    List<TextView> texts = new ArrayList<>();
    collectTexts(activity.getWindow().getDecorView(), texts);
    for (TextView view : texts) {
      if (text.contentEquals(view.getText())) {
        return view;
      }
    }
    return null;
  }

  @Test
  public void theCallScreenShowsTheCallerAndAnswersIt() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(200));
    IncomingCallActivity activity = callScreen();
    // The caller's name, a single "L" and the two video-call labels must each be some view's exact
    // text.
    for (String text : new String[] { "lan", "L", "CUỘC GỌI VIDEO NỘI BỘ", "Cuộc gọi video đến…" }) {
      assertTrue(text, textView(activity, text) != null);
    }

    textView(activity, "Nghe máy").performClick();

    assertEquals("answer", reported().getString("action"));
    Intent opened = nextStartedActivityAfterAnswer();
    // The target url already has the call token, so only answer_call=1 is appended.
    assertEquals("/chat/5?call_token=call-1&answer_call=1", opened.getStringExtra("url"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void theCallScreenDeclinesOrReportsAMissedCallAfter45Seconds() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(200).setHeadersDelay(1, TimeUnit.SECONDS));
    IncomingCallActivity declined = callScreen();
    // 44 s of the 45 s timeout pass, so the decline comes one second before it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
    textView(declined, "Từ chối").performClick();
    // The server answers the decline after the 45 s are up, and no missed call follows it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("decline", reported().getString("action"));
    assertTrue(AppHost.runMainLooperUntil(declined::isFinishing));
    assertNull(shadowOf(app).getNextStartedActivity());
    // No second request arrives within 200 ms, so no missed-call report followed the decline.
    assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));

    server.enqueue(new MockResponse().setResponseCode(200));
    IncomingCallActivity missed = callScreen();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
    // At 44 s nothing has been reported yet; the next second crosses 45 s and sends "missed".
    assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("missed", reported().getString("action"));
    assertTrue(AppHost.runMainLooperUntil(missed::isFinishing));
  }

  @Test
  public void theCallScreenClosesWhenItsCallFinishes() {
    IncomingCallActivity activity = callScreen();
    // A different call's token, call-2, must leave this screen open; only call-1 closes it.
    app.sendBroadcast(new Intent("vn.io.noithat3m.kt3m.CALL_FINISHED").setPackage(app.getPackageName()).putExtra("call_token", "call-2"));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());
    app.sendBroadcast(new Intent("vn.io.noithat3m.kt3m.CALL_FINISHED").setPackage(app.getPackageName()).putExtra("call_token", "call-1"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void theCallerLearnsWhenTheReportFails() throws Exception {
    List<String> results = new ArrayList<>();
    // Records the result and whether the callback ran on the main looper.
    NativeActionSender.Callback callback = success ->
      results.add(success + (Looper.myLooper() == Looper.getMainLooper() ? " on the main looper" : ""));

    // 500 is outside 200 to 299, so this report counts as failed.
    server.enqueue(new MockResponse().setResponseCode(500));
    NativeActionSender.sendNativeAction("call-1", "action-1", "missed", callback);
    AppHost.runMainLooperUntil(() -> results.size() == 1);
    // With the server shut down the connection fails, and that error path must also give false on
    // the main looper.
    server.shutdown();
    NativeActionSender.sendNativeAction("call-1", "action-1", "missed", callback);
    AppHost.runMainLooperUntil(() -> results.size() == 2);
    assertEquals(Arrays.asList("false on the main looper", "false on the main looper"), results);
  }
}
