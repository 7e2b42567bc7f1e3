package vn.io.noithat3m.kt3m;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline request queue: a JSON array in the app's own preferences file, in the order items
 * came. The plugin and the worker run on different threads, so every read-modify-write holds the
 * class lock.
 */
final class OfflineQueue {
  private static final String PREFS = "kt3m-offline-queue";
  private static final String KEY = "queue";

  private OfflineQueue() {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static synchronized JSONArray loadQueue(Context context) {
    try {
      // Stored text that doesn't parse reads as an empty queue, and the next write replaces it.
      return new JSONArray(prefs(context).getString(KEY, "[]"));
    } catch (JSONException error) {
      return new JSONArray();
    }
  }

  static synchronized void enqueue(Context context, JSONObject item) {
    JSONArray queue = loadQueue(context);
    queue.put(item);
    // commit blocks until the write is done; its result is ignored.
    prefs(context).edit().putString(KEY, queue.toString()).commit();
  }

  static synchronized void removeFromQueue(Context context, String id) {
    JSONArray queue = loadQueue(context);
    JSONArray kept = new JSONArray();
    for (int index = 0; index < queue.length(); index++) {
      JSONObject item = queue.optJSONObject(index);
      // Removes every item with this id, and keeps entries that aren't objects. The id must not be
      // null.
      if (item == null || !id.equals(item.optString("id"))) {
        kept.put(queue.opt(index));
      }
    }
    prefs(context).edit().putString(KEY, kept.toString()).commit();
  }
}
