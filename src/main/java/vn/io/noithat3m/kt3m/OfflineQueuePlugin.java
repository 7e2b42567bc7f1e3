/*
 * A Capacitor plugin, "KT3MOfflineQueue", through which the web app hands requests to a native
 * queue and starts the WorkManager job that sends them. enqueue copies the record, adds the
 * WebView's cookies for its URL, stores it with OfflineQueue and schedules the worker. flush only
 * schedules the worker.
 */
package vn.io.noithat3m.kt3m;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@CapacitorPlugin(name = "KT3MOfflineQueue")
public class OfflineQueuePlugin extends Plugin {
  /**
   * Enqueues one named job that waits for a network connection and backs off exponentially from 30
   * s on retry. REPLACE cancels any pending or running job with that name, so each call starts a
   * fresh run that begins again at the head of the queue.
   */
  static void schedule(Context context) {
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();

    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OfflineSyncWorker.class)
      .setConstraints(constraints)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .build();

    WorkManager.getInstance(context).enqueueUniqueWork(
      "kt3m-offline-sync",
      ExistingWorkPolicy.REPLACE,
      request
    );
  }

  @PluginMethod
  public void enqueue(PluginCall call) {
    try {
      JSObject record = call.getObject("record");
      if (record == null) {
        call.reject("Thiếu dữ liệu đồng bộ");
        return;
      }

      JSONObject item = new JSONObject(record.toString());
      // The worker sends the stored "cookie" value, so the session cookies for the record's URL
      // are taken now from the WebView's CookieManager.
      String cookie = CookieManager.getInstance().getCookie(item.optString("url"));
      if (cookie != null) {
        item.put("cookie", cookie);
      }
      OfflineQueue.enqueue(getContext(), item);
      schedule(getContext());

      JSObject result = new JSObject();
      result.put("queued", true);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Không lưu được hàng đợi nền", error);
    }
  }

  @PluginMethod
  public void flush(PluginCall call) {
    schedule(getContext());
    call.resolve();
  }
}
