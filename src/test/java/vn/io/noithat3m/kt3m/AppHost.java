package vn.io.noithat3m.kt3m;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.work.WorkInfo;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.getcapacitor.MessageHandler;
import com.google.common.util.concurrent.Futures;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out when it stands in for the device: what Android does
 * at process start (the manifest's content providers, created in initOrder), the device's WebView
 * package, and a new process for every test (the app's and the libraries' singletons cleared). As a rule, it
 * starts the process before each test and ends it after.
 */
final class AppHost extends ExternalResource {
  /**
   * Static, so callback ids stay unique across all tests in a run; the first one is page-1.
   */
  private static int callbackCount;

  @Override
  protected void before() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.82";
    // This gives the shadow a current WebView package, as a device has one.
    ShadowWebView.setCurrentWebViewPackage(webView);

    Application app = RuntimeEnvironment.getApplication();
    ProviderInfo[] providers = app.getPackageManager()
      .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS)
      .providers;
    // Higher initOrder first, which is the order Android creates providers in at process start.
    Arrays.sort(providers, (first, second) -> second.initOrder - first.initOrder);
    for (ProviderInfo provider : providers) {
      // Passing the ProviderInfo gives each provider its authority from the manifest.
      Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }
  }

  @Override
  protected void after() {
    // Stops ringing so that the ringer's static state and its 45 s timeout don't carry into the
    // next test.
    NotificationRinger.stop(RuntimeEnvironment.getApplication());
    FirebaseApp.clearInstancesForTest();
    WorkManagerImpl workManager = ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance");
    if (workManager != null) {
      // Room deadlocks when its database is closed while the task thread still opens it.
      CountDownLatch idle = new CountDownLatch(1);
      // The task thread runs its tasks in order, so the countdown means that all earlier tasks are
      // done.
      workManager.getWorkTaskExecutor().executeOnTaskThread(idle::countDown);
      try {
        // After 5 s the database is closed anyway.
        idle.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
      }
      workManager.getWorkDatabase().close();
    }
    // Cleared so the next test's process start builds new singletons instead of reusing closed
    // ones.
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
  }

  /** Starts MainActivity from the launcher intent, with the given extras. */
  static ActivityController<MainActivity> launch(Intent extras) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // With null extras, it starts just as the launcher does.
    if (extras != null) {
      intent.putExtras(extras);
    }
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** What the app has started since last asked: each intent's action, data and permission names. */
  static List<String> startedActivities() {
    List<String> started = new ArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
    // getNextStartedActivity consumes each intent, so each one is reported only once.
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      String[] permissions = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
      started.add(intent.getAction()
        + (intent.getData() == null ? "" : " " + intent.getDataString())
        + (permissions == null ? "" : " " + Arrays.toString(permissions)));
    }
    return started;
  }

  /**
   * Calls a plugin method as the page does, through the bridge's JavaScript interface, and gives
   * the answer that the bridge sends back to the page for that call.
   */
  static JSONObject callFromPage(MainActivity activity, String pluginId, String methodName, JSONObject options)
    throws Exception {
    String callbackId = "page-" + (++callbackCount);
    WebView webView = activity.getBridge().getWebView();
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject()
      .put("type", "message")
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", options)
      .toString());

    String prefix = "window.Capacitor.fromNative(";
    ShadowWebView page = shadowOf(webView);
    // The answer must be the last script the page evaluated; the callbackId tells it apart from
    // other answers.
    assertTrue("The page got no answer from " + pluginId + "." + methodName, runMainLooperUntil(() ->
      page.getLastEvaluatedJavascript() != null
        && page.getLastEvaluatedJavascript().startsWith(prefix)
        && page.getLastEvaluatedJavascript().contains("\"" + callbackId + "\"")));
    String script = page.getLastEvaluatedJavascript();
    // Drops the prefix and the closing parenthesis, which leaves the JSON argument.
    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
  }

  /**
   * The device's part in the offline sync: starts the app's enqueued unique work, as JobScheduler
   * does once a network is there, through WorkManager's own processor, and waits for its result.
   */
  static WorkInfo runOfflineSync() throws Exception {
    WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
    WorkInfo enqueued = null;
    // The last ENQUEUED entry wins. There must be one, or reading its id below throws.
    for (WorkInfo info : workManager.getWorkInfosForUniqueWork("kt3m-offline-sync").get()) {
      if (info.getState() == WorkInfo.State.ENQUEUED) {
        enqueued = info;
      }
    }
    UUID id = enqueued.getId();
    StartStopToken token = new StartStopToken(new WorkGenerationalId(id.toString(), 0));
    // startWork runs on WorkManager's task thread, not on the test thread.
    workManager.getWorkTaskExecutor().executeOnTaskThread(() -> workManager.getProcessor().startWork(token));

    WorkInfo[] run = new WorkInfo[1];
    // A retry puts the work back in the queue after its first attempt.
    assertTrue("The offline sync did not run", runMainLooperUntil(() -> {
      run[0] = Futures.getUnchecked(workManager.getWorkInfoById(id));
      return run[0].getState().isFinished() || (run[0].getState() == WorkInfo.State.ENQUEUED && run[0].getRunAttemptCount() > 0);
    }));
    return run[0];
  }

  /** Runs the main looper, where the app's other threads send their answers, until done or 5 s. */
  static boolean runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
    // 500 rounds with a 10 ms sleep each come to about 5 s, plus the time each idle takes.
    for (int wait = 0; wait < 500; wait++) {
      // Each round runs what other threads have posted to the main looper since the last round.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return true;
      }
      Thread.sleep(10);
    }
    return false;
  }
}
