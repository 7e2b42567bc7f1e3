package vn.io.noithat3m.kt3m;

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
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
  private static int callbackCount;

  @Override
  protected void before() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webView);

    Application app = RuntimeEnvironment.getApplication();
    ProviderInfo[] providers = app.getPackageManager()
      .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS)
      .providers;
    Arrays.sort(providers, (first, second) -> second.initOrder - first.initOrder);
    for (ProviderInfo provider : providers) {
      Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }
  }

  @Override
  protected void after() {
    NotificationRinger.stop(RuntimeEnvironment.getApplication());
    FirebaseApp.clearInstancesForTest();
    WorkManagerImpl workManager = ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance");
    if (workManager != null) {
      workManager.getWorkDatabase().close();
    }
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
  }

  /** Starts MainActivity from the launcher intent, with the given extras. */
  static ActivityController<MainActivity> launch(Intent extras) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (extras != null) {
      intent.putExtras(extras);
    }
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** What the app has started since last asked: each intent's action, data and permission names. */
  static List<String> startedActivities() {
    List<String> started = new ArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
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
    MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    page.postMessage(new JSONObject()
      .put("type", "message")
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", options)
      .toString());

    String prefix = "window.Capacitor.fromNative(";
    for (int wait = 0; wait < 500; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.startsWith(prefix) && script.contains("\"" + callbackId + "\"")) {
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("The page got no answer from " + pluginId + "." + methodName);
  }

  /**
   * The device's part in the offline sync: starts the app's enqueued unique work, as JobScheduler
   * does once a network is there, through WorkManager's own processor, and waits for its result.
   */
  static WorkInfo runOfflineSync() throws Exception {
    WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
    WorkInfo enqueued = null;
    for (WorkInfo info : workManager.getWorkInfosForUniqueWork("kt3m-offline-sync").get()) {
      if (info.getState() == WorkInfo.State.ENQUEUED) {
        enqueued = info;
      }
    }
    StartStopToken token = new StartStopToken(new WorkGenerationalId(enqueued.getId().toString(), 0));
    workManager.getWorkTaskExecutor().executeOnTaskThread(() -> workManager.getProcessor().startWork(token));

    for (int wait = 0; wait < 500; wait++) {
      WorkInfo info = workManager.getWorkInfoById(enqueued.getId()).get();
      // A retry puts the work back in the queue after its first attempt.
      if (info.getState().isFinished() || (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0)) {
        return info;
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    throw new AssertionError("The offline sync did not run");
  }
}
