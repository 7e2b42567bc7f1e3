/*
 * Drives MainActivity under Robolectric through the AppHost rule. It checks what the activity sets
 * up at start, the JavaScript it runs in the office page, its lock-screen mode for an answered
 * call and the delayed settings page. All time passes by idling the main looper, so every delay
 * asserted here is simulated clock time, not wall time.
 */
package vn.io.noithat3m.kt3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;

import androidx.work.WorkManager;

import com.getcapacitor.Bridge;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule
  public final AppHost host = new AppHost();

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Moves the main looper's clock forward by the given time and runs each task that falls due.
   * With wait(0), only what is already pending runs, such as a broadcast just sent.
   */
  private static void wait(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void startShowsTheOfficeWithThePluginsAndSchedulesTheSync() throws Exception {
    MainActivity activity = AppHost.launch(null).get();

    Bridge bridge = activity.getBridge();
    // The bridge loads the office root, with text zoom kept at 100 and DOM storage on.
    assertEquals("https://office.example/", bridge.getWebView().getUrl());
    assertEquals(100, bridge.getWebView().getSettings().getTextZoom());
    assertTrue(bridge.getWebView().getSettings().getDomStorageEnabled());
    // The status and navigation bars must both get this same opaque color value.
    assertEquals(0xFF061521, activity.getWindow().getStatusBarColor());
    assertEquals(0xFF061521, activity.getWindow().getNavigationBarColor());
    for (String plugin : new String[] { "QuoteMedia", "KT3MOfflineQueue", "CallAudio", "PushNotifications" }) {
      assertNotNull(plugin, bridge.getPlugin(plugin));
    }
    // Starting the activity, with nothing queued, already leaves work under the unique sync name.
    assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("kt3m-offline-sync").get().isEmpty());
    // The only activity started at launch is one runtime-permission request, asking for
    // notifications, microphone and camera in that order.
    assertEquals(
      Arrays.asList("android.content.pm.action.REQUEST_PERMISSIONS"
        + " [android.permission.POST_NOTIFICATIONS, android.permission.RECORD_AUDIO, android.permission.CAMERA]"),
      AppHost.startedActivities()
    );
  }

  @Test
  public void nativeStateReachesOnlyTheOfficePagesAndTheTargetOnlyOnce() {
    ActivityController<MainActivity> controller = AppHost.launch(new Intent().putExtra("url", "/orders/42"));
    ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());

    // After 300 ms the first script has run with the target from the intent, its slashes escaped
    // as in JSON strings.
    wait(300);
    assertTrue(webView.getLastEvaluatedJavascript().contains("var t=\"\";"));
    assertTrue(webView.getLastEvaluatedJavascript().contains("var u=\"\\/orders\\/42\";"));
    // Answering the script's callback marks the target delivered, so the next run 1.2 s later
    // carries an empty target and a target is sent only once.
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    wait(1200);
    assertTrue(webView.getLastEvaluatedJavascript().contains("var u=\"\";"));

    // A protocol-relative URL points off the office host, so it is dropped and the script carries
    // an empty target.
    controller.newIntent(new Intent().putExtra("url", "//evil.example/x"));
    wait(300);
    assertTrue(webView.getLastEvaluatedJavascript().contains("var u=\"\";"));
    // The target_url extra is read as well as url.
    controller.newIntent(new Intent().putExtra("target_url", "/tasks/7"));
    wait(300);
    assertTrue(webView.getLastEvaluatedJavascript().contains("var u=\"\\/tasks\\/7\";"));

    // Once the WebView shows another origin, a new target and 10 s of clock time start no new
    // script, because the last callback is still the same object.
    controller.get().getBridge().getWebView().loadUrl("https://elsewhere.example/");
    ValueCallback<String> lastRun = webView.getLastEvaluatedJavascriptCallback();
    controller.newIntent(new Intent().putExtra("url", "/orders/43"));
    wait(10_000);
    assertSame(lastRun, webView.getLastEvaluatedJavascriptCallback());
  }

  @Test
  public void aCallAnsweredOnTheLockScreenKeepsTheWindowUntilThatCallFinishes() {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // The id comes from the call token, so the test can post a notification under the id that the
    // activity will cancel.
    int notificationId = CallActionReceiver.generateNotificationId("call-1");
    notifications.notify(notificationId, new Notification());

    Intent answered = new Intent().putExtra("kt3m_answered_locked_call", true).putExtra("call_token", "call-1");
    ActivityController<MainActivity> controller = AppHost.launch(answered);
    MainActivity activity = controller.get();
    // Launching for an answered call removes that call's notification and lets the window show
    // over the lock screen and turn the screen on.
    assertNull(shadowOf(notifications).getNotification(notificationId));
    assertTrue(shadowOf(activity).getShowWhenLocked());
    assertTrue(shadowOf(activity).getTurnScreenOn());

    // The broadcast is limited to the app's package. A CALL_FINISHED for another token leaves the
    // lock-screen flags set.
    app.sendBroadcast(new Intent("vn.io.noithat3m.kt3m.CALL_FINISHED").setPackage(app.getPackageName()).putExtra("call_token", "call-2"));
    wait(0);
    assertTrue(shadowOf(activity).getShowWhenLocked());
    app.sendBroadcast(new Intent("vn.io.noithat3m.kt3m.CALL_FINISHED").setPackage(app.getPackageName()).putExtra("call_token", "call-1"));
    wait(0);
    assertFalse(shadowOf(activity).getShowWhenLocked());
    assertFalse(shadowOf(activity).getTurnScreenOn());

    // A broadcast with no token finishes whatever call is active.
    controller.newIntent(answered);
    assertTrue(shadowOf(activity).getShowWhenLocked());
    app.sendBroadcast(new Intent("vn.io.noithat3m.kt3m.CALL_FINISHED").setPackage(app.getPackageName()));
    wait(0);
    assertFalse(shadowOf(activity).getShowWhenLocked());
  }

  @Test
  public void fullScreenIntentSettingsOpenOnceAfterTwoAndAHalfSeconds() {
    String settings = "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT package:vn.io.noithat3m.kt3m";
    AppHost.launch(null);
    // At 2.4 s the settings page is not open yet and at 2.5 s it is, which pins the delay at 2500
    // ms.
    wait(2400);
    assertFalse(AppHost.startedActivities().contains(settings));
    wait(100);
    assertTrue(AppHost.startedActivities().contains(settings));

    // A second launch in the same test does not open the settings page again within 5 s.
    AppHost.launch(null);
    wait(5000);
    assertFalse(AppHost.startedActivities().contains(settings));
  }
}
