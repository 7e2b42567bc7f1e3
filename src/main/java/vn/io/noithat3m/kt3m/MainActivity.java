/*
 * Hosts the Capacitor web app and bridges native push and call state into its WebView. onCreate,
 * onNewIntent and onResume collect an FCM token and a relative target URL from launch intents.
 * They then schedule delayed injections that write both into the page's localStorage and fire DOM
 * events, but only while the WebView is on one of two HTTPS origins. A call answered on the lock
 * screen lets the window show over the keyguard and keep the screen on until a matching
 * CALL_FINISHED broadcast clears those flags. Startup also asks once for full-screen intent access
 * and requests notification, microphone and camera permissions in a single request.
 */
package vn.io.noithat3m.kt3m;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  private static final int systemBarColor = Color.rgb(6, 21, 33);
  /**
   * All delayed work (WebView syncs, keyguard dismissal, the settings launch) runs on the main
   * looper through this handler, and onDestroy removes whatever is still pending.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Lets onDestroy unregister the receiver only after registerCallReceiver has run.
   */
  private boolean isReceiverRegistered = false;

  // Biến quản lý token FCM và cuộc gọi đang hoạt động
  private String fcmToken = "";
  /**
   * Relative path from the latest notification intent, held until an injection that carried it
   * completes.
   */
  private String pendingTargetUrl = "";
  /**
   * Token of the call answered from the lock screen; it is empty when no lock-screen call window
   * is active.
   */
  private String activeCallToken = "";

  private final BroadcastReceiver callFinishedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && "vn.io.noithat3m.kt3m.CALL_FINISHED".equals(intent.getAction())) {
        String receivedToken = intent.getStringExtra("call_token");
        // A blank token resets unconditionally; otherwise the token must equal activeCallToken, so
        // cancelling a different call leaves the current window in place.
        if (receivedToken == null || receivedToken.trim().isEmpty() || receivedToken.trim().equals(activeCallToken)) {
          resetCallWindow();
        }
      }
    }
  };

  /**
   * A non-blank "url" wins over "target_url". Only paths starting with a single "/" are kept, so
   * absolute and "//host" values never reach the page. A rejected value leaves any earlier pending
   * URL unchanged.
   */
  private void captureTargetUrl(Intent intent) {
    if (intent == null || intent.getExtras() == null) {
      return;
    }

    String targetUrl = intent.getStringExtra("url");
    if (targetUrl == null || targetUrl.trim().isEmpty()) {
      targetUrl = intent.getStringExtra("target_url");
    }

    targetUrl = targetUrl == null ? "" : targetUrl.trim();
    if (targetUrl.startsWith("/") && !targetUrl.startsWith("//")) {
      pendingTargetUrl = targetUrl;
    }
  }

  /**
   * Undoes the window changes made by handleLockedCallAnswer on both API paths, and forgets the
   * active call token.
   */
  private void resetCallWindow() {
    activeCallToken = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false);
      setTurnScreenOn(false);
    }
    getWindow().clearFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );
  }

  private void injectNativeStateIntoWebView() {
    if (getBridge() == null || getBridge().getWebView() == null) {
      return;
    }

    String currentUrl = getBridge().getWebView().getUrl();
    // Before the page loads, getUrl can be null or a different origin, and this run then does
    // nothing; the later runs from scheduleWebViewSync try again.
    if (currentUrl == null || (!currentUrl.startsWith("https://office.example/") && !currentUrl.startsWith("https://app.office.example/"))) {
      return;
    }

    // JSONObject.quote turns each value into an escaped, quoted string literal for the script. An
    // empty value gives an empty literal, which the script treats as false, so that key is not
    // written.
    String safeToken = JSONObject.quote(fcmToken);
    String safeTarget = JSONObject.quote(pendingTargetUrl);

    String injectionScript =
      "(function(){"
        + "try{"
        + "var t=" + safeToken + ";"
        + "if(t){localStorage.setItem('kt3m-native-fcm-token',t);"
        + "window.dispatchEvent(new CustomEvent('kt3mNativeFcmToken',{detail:{token:t}}));}"
        + "var u=" + safeTarget + ";"
        + "if(u){localStorage.setItem('kt3m-pending-notification-url',u);"
        + "window.dispatchEvent(new CustomEvent('kt3mNativeNotificationTarget',{detail:{url:u}}));}"
        + "}catch(e){}"
      + "})();";

    // The pending URL is cleared after the run that carried it completes, so later scheduled syncs
    // resend only the token; a URL captured in the meantime is kept for them.
    String injectedTarget = pendingTargetUrl;
    getBridge().getWebView().evaluateJavascript(injectionScript, value -> {
      if (!pendingTargetUrl.isEmpty() && pendingTargetUrl.equals(injectedTarget)) {
        pendingTargetUrl = "";
      }
    });
  }

  /**
   * requestDismissKeyguard needs API 26, which the caller checks; any exception it throws is
   * ignored.
   */
  private void dismissKeyguard(KeyguardManager keyguardManager) {
    try {
      keyguardManager.requestDismissKeyguard(this, null);
    } catch (Exception ignored) {
    }
  }

  /**
   * Acts only on intents flagged kt3m_answered_locked_call. It records the token for
   * callFinishedReceiver and dismisses the call notification, using the intent's id or else one
   * derived from the token. It then lets the window appear over the lock screen with the screen
   * on.
   */
  private void handleLockedCallAnswer(Intent intent) {
    if (intent == null || !intent.getBooleanExtra("kt3m_answered_locked_call", false)) {
      return;
    }

    String callToken = intent.getStringExtra("call_token");
    activeCallToken = callToken == null ? "" : callToken.trim();

    int notificationId = intent.getIntExtra(
      "notification_id",
      CallActionReceiver.generateNotificationId(callToken)
    );
    CallActionReceiver.dismissNotification(this, notificationId);

    // API 27+ uses the activity methods, while older versions use the window flags;
    // resetCallWindow clears both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      );
    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
        // Posted so the dismissal runs after the current onCreate or onNewIntent callback returns.
        mainHandler.post(() -> dismissKeyguard(keyguardManager));
      }
    }
  }

  /**
   * Only a non-empty token replaces fcmToken, so a failed fetch keeps the last good one. Each
   * success schedules another round of syncs.
   */
  private void handleFcmTokenResult(Task<String> task) {
    if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
      fcmToken = task.getResult();
      scheduleWebViewSync();
    }
  }

  private void registerCallReceiver() {
    IntentFilter filter = new IntentFilter("vn.io.noithat3m.kt3m.CALL_FINISHED");
    // Only in-app broadcasts reach this receiver.
    ContextCompat.registerReceiver(this, callFinishedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    isReceiverRegistered = true;
  }

  private void openFullScreenIntentSettings() {
    try {
      Intent intent = new Intent(
        "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
        Uri.parse("package:" + getPackageName())
      );
      startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  /**
   * Applies only on API 34+ when full-screen intents are not yet allowed. The preference is set
   * before the 2500 ms delayed launch, so the settings screen is tried at most once while the
   * preferences last, even if the launch fails or is removed in onDestroy.
   */
  private void requestFullScreenAccess() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return;
    }

    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null || manager.canUseFullScreenIntent()) {
      return;
    }

    SharedPreferences prefs = getSharedPreferences("kt3m-native-settings", MODE_PRIVATE);
    if (prefs.getBoolean("full-screen-call-access-requested", false)) {
      return;
    }

    prefs.edit().putBoolean("full-screen-call-access-requested", true).apply();
    mainHandler.postDelayed(this::openFullScreenIntentSettings, 2500);
  }

  /**
   * Collects only permissions not yet granted and asks nothing when all are held.
   */
  private void requestCallPermissions() {
    ArrayList<String> permissions = new ArrayList<>();

    // Android drops a second request while one is open, so notifications are asked in the same one.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      permissions.add(Manifest.permission.POST_NOTIFICATIONS);
    }

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(Manifest.permission.RECORD_AUDIO);
    }

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(Manifest.permission.CAMERA);
    }

    if (!permissions.isEmpty()) {
      ActivityCompat.requestPermissions(
        this,
        permissions.toArray(new String[0]),
        3104
      );
    }
  }

  private void fetchFcmToken() {
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::handleFcmTokenResult);
  }

  /**
   * Queues injections at 0.3, 1.5, 4 and 9 s. Each call adds a new set without removing earlier
   * ones, so overlapping triggers inject more than four times.
   */
  private void scheduleWebViewSync() {
    long[] delays = { 300, 1500, 4000, 9000 };
    for (long delay : delays) {
      mainHandler.postDelayed(this::injectNativeStateIntoWebView, delay);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window settings from the launch intent and plugin registration happen before super.onCreate,
    // which creates the Capacitor bridge.
    SplashScreen.installSplashScreen(this);
    handleLockedCallAnswer(getIntent());
    getWindow().setStatusBarColor(systemBarColor);
    getWindow().setNavigationBarColor(systemBarColor);
    registerPlugin(QuoteMediaPlugin.class);
    registerPlugin(OfflineQueuePlugin.class);
    registerPlugin(CallAudioPlugin.class);
    super.onCreate(savedInstanceState);
    registerCallReceiver();
    OfflineQueuePlugin.schedule(this);
    // The target URL is captured before the first round of syncs is scheduled at the end of
    // onCreate.
    captureTargetUrl(getIntent());
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().setBackgroundColor(systemBarColor);
      // Text zoom is pinned at 100% so system font scaling does not resize the page. DOM storage
      // must be on for the localStorage writes made by injectNativeStateIntoWebView.
      getBridge().getWebView().getSettings().setTextZoom(100);
      getBridge().getWebView().getSettings().setDomStorageEnabled(true);
      getBridge().getWebView().getSettings().setDatabaseEnabled(true);
      getBridge().getWebView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
    requestFullScreenAccess();
    requestCallPermissions();
    fetchFcmToken();
    scheduleWebViewSync();
  }

  @Override
  public void onDestroy() {
    // Drops pending syncs, keyguard dismissal and the settings launch so none of them run after
    // destruction.
    mainHandler.removeCallbacksAndMessages(null);
    if (isReceiverRegistered) {
      try {
        unregisterReceiver(callFinishedReceiver);
      } catch (Exception ignored) {
      }
      isReceiverRegistered = false;
    }
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newer intent.
    setIntent(intent);
    handleLockedCallAnswer(intent);
    captureTargetUrl(intent);
    scheduleWebViewSync();
  }

  @Override
  public void onResume() {
    // Every resume reschedules the offline sync, refreshes the token and re-injects state.
    super.onResume();
    OfflineQueuePlugin.schedule(this);
    fetchFcmToken();
    scheduleWebViewSync();
  }
}
