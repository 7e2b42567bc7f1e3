/*
 * Replays queued requests in order. doWork loads the stored queue and sends each item with
 * sendSyncRequest, removing the item once it gets a final answer. The first item that returns a
 * retryable status or throws stops the run and asks WorkManager to retry, leaving it and the items
 * after it queued. Each request carries its queue id in the idempotency header, so every replay of
 * an item sends the same key.
 */
package vn.io.noithat3m.kt3m;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineSyncWorker extends Worker {
  public OfflineSyncWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  /**
   * Encodes the stored body by its "kind". "form" is URL-encoded from [name, value] pairs, and
   * "text" and "params" send the raw string as UTF-8. "empty", an unknown kind or a missing body
   * sends nothing. Only "form" sets Content-Type here.
   */
  private byte[] buildRequestBody(JSONObject item, HttpURLConnection connection)
    throws UnsupportedEncodingException {
    JSONObject body = item.optJSONObject("body");
    if (body == null || "empty".equals(body.optString("kind"))) {
      return null;
    }

    String kind = body.optString("kind");
    if ("form".equals(kind)) {
      JSONArray entries = body.optJSONArray("value");
      StringBuilder form = new StringBuilder();
      if (entries != null) {
        for (int index = 0; index < entries.length(); index++) {
          JSONArray entry = entries.optJSONArray(index);
          // Pairs with fewer than two elements, and pairs whose value is a JSON object, are
          // skipped.
          if (entry == null || entry.length() < 2 || entry.opt(1) instanceof JSONObject) {
            continue;
          }
          // For example, [["a","1"],["b","x y"]] becomes "a=1&b=x+y", because URLEncoder turns
          // spaces into "+".
          if (form.length() > 0) {
            form.append('&');
          }
          form.append(URLEncoder.encode(entry.optString(0), "UTF-8"));
          form.append('=');
          form.append(URLEncoder.encode(entry.optString(1), "UTF-8"));
        }
      }
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    if ("text".equals(kind) || "params".equals(kind)) {
      return body.optString("value").getBytes(StandardCharsets.UTF_8);
    }

    return null;
  }

  private int sendSyncRequest(JSONObject item) throws IOException, JSONException {
    URL url = new URL(item.getString("url"));
    // Anything other than https to office.example returns a synthetic 400, which doWork removes
    // from the queue as a final failure.
    if (!"https".equalsIgnoreCase(url.getProtocol()) || !"office.example".equalsIgnoreCase(url.getHost())) {
      return 400;
    }

    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(25000);
    // Method defaults to POST. Stored headers can override Accept but never Cookie or
    // Content-Length. buildRequestBody runs after them, so a "form" body's Content-Type replaces
    // any stored one.
    connection.setRequestMethod(item.optString("method", "POST"));
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("X-KT3M-Idempotency-Key", item.getString("id"));

    String cookie = item.optString("cookie");
    if (!cookie.isEmpty()) {
      connection.setRequestProperty("Cookie", cookie);
    }

    JSONObject headers = item.optJSONObject("headers");
    if (headers != null) {
      Iterator<String> keys = headers.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (!"cookie".equalsIgnoreCase(key) && !"content-length".equalsIgnoreCase(key)) {
          connection.setRequestProperty(key, headers.optString(key));
        }
      }
    }

    byte[] body = buildRequestBody(item, connection);
    try {
      if (body != null) {
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body);
        }
      }

      // Only the status code is read. The finally block disconnects even when writing the body or
      // reading the status throws.
      return connection.getResponseCode();
    } finally {
      connection.disconnect();
    }
  }

  @Override
  public ListenableWorker.Result doWork() {
    JSONArray queue = OfflineQueue.loadQueue(getApplicationContext());

    for (int index = 0; index < queue.length(); index++) {
      JSONObject item = queue.optJSONObject(index);
      if (item == null) {
        continue;
      }

      try {
        int status = sendSyncRequest(item);
        // Retries on a status below 200, any 3xx, any 5xx, 401 or 403. Any 2xx and other 4xx
        // statuses count as final and remove the item; for example, 409 removes it, while 503 ends
        // the run with it still queued.
        if (status < 200 || (status >= 300 && status < 400) || status >= 500 || status == 401 || status == 403) {
          return ListenableWorker.Result.retry();
        }

        // Removal goes through OfflineQueue by id, while the loop keeps walking the snapshot
        // loaded at the start of doWork.
        OfflineQueue.removeFromQueue(getApplicationContext(), item.optString("id"));
      } catch (Exception error) {
        return ListenableWorker.Result.retry();
      }
    }

    return ListenableWorker.Result.success();
  }
}
