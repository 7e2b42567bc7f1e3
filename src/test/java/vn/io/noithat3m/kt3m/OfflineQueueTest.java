/*
 * Exercises the offline request queue end to end. The page queues a record through the
 * KT3MOfflineQueue plugin and OfflineQueue stores it. OfflineQueuePlugin.schedule then enqueues
 * unique work that needs a network, and AppHost.runOfflineSync runs that work against a local
 * HTTPS MockWebServer on the office host. Responses are queued on the server in request order. The
 * tests read what was sent and which record ids stay stored, to tell which outcomes drop a record
 * and which keep it for a retry.
 */
package vn.io.noithat3m.kt3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
  @Rule
  public final AppHost host = new AppHost();
  @Rule
  public final MockWebServer server = ServerStandIn.start();

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Returns the id of the newest work under the unique sync name, after asserting that the work
   * waits to run and needs a connected network. A changed id shows the work was replaced.
   */
  private UUID enqueuedSync() throws Exception {
    List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("kt3m-offline-sync").get();
    WorkInfo last = infos.get(infos.size() - 1);
    assertEquals(WorkInfo.State.ENQUEUED, last.getState());
    assertEquals(NetworkType.CONNECTED, last.getConstraints().getRequiredNetworkType());
    return last.getId();
  }

  /**
   * Joins the ids of the stored records in order, so ef means that e and then f remain.
   */
  private String queuedIds() {
    JSONArray queue = OfflineQueue.loadQueue(app);
    StringBuilder ids = new StringBuilder();
    for (int index = 0; index < queue.length(); index++) {
      ids.append(queue.optJSONObject(index).optString("id"));
    }
    return ids.toString();
  }

  private static JSONObject item(String id, String method, String url, String bodyKind, Object bodyValue) throws Exception {
    return new JSONObject()
      .put("id", id)
      .put("method", method)
      .put("url", url)
      .put("body", new JSONObject().put("kind", bodyKind).put("value", bodyValue));
  }

  @Test
  public void thePageQueuesARecordWithItsCookieAndTheSyncIsScheduled() throws Exception {
    MainActivity activity = AppHost.launch(null).get();
    UUID atStart = enqueuedSync();
    // The cookie set for the record's URL is copied into the stored record when it is enqueued.
    CookieManager.getInstance().setCookie("https://office.example/api/orders", "session=abc");

    JSONObject answer = AppHost.callFromPage(activity, "KT3MOfflineQueue", "enqueue", new JSONObject()
      .put("record", item("a", "POST", "https://office.example/api/orders", "text", "{}")));
    assertTrue(answer.getJSONObject("data").getBoolean("queued"));
    JSONObject stored = OfflineQueue.loadQueue(app).getJSONObject(0);
    assertEquals("a", stored.getString("id"));
    assertEquals("session=abc", stored.getString("cookie"));
    // Enqueueing replaces the work scheduled at launch with new work, so the id changes.
    UUID afterEnqueue = enqueuedSync();
    assertNotEquals(atStart, afterEnqueue);

    // A call with no record is refused with an error message, and the queue stays at one record.
    JSONObject refused = AppHost.callFromPage(activity, "KT3MOfflineQueue", "enqueue", new JSONObject());
    assertFalse(refused.getBoolean("success"));
    assertEquals("Thiếu dữ liệu đồng bộ", refused.getJSONObject("error").getString("message"));
    assertEquals(1, OfflineQueue.loadQueue(app).length());

    // flush also reschedules, which gives yet another work id.
    assertTrue(AppHost.callFromPage(activity, "KT3MOfflineQueue", "flush", new JSONObject()).getBoolean("success"));
    assertNotEquals(afterEnqueue, enqueuedSync());
  }

  @Test
  public void theSyncSendsTheQueueInOrderAndKeepsWhatMustBeRetried() throws Exception {
    // Each form pair is a name and a value. The file entry has an object as its value, and the
    // number 2 is sent as text.
    JSONArray form = new JSONArray()
      .put(new JSONArray().put("tên").put("Bàn gỗ"))
      .put(new JSONArray().put("ảnh").put(new JSONObject().put("name", "ban.png")))
      .put(new JSONArray().put("số lượng").put(2));
    OfflineQueue.enqueue(app, item("a", "POST", "https://office.example/api/orders", "form", form)
      .put("cookie", "session=abc")
      .put("headers", new JSONObject().put("Cookie", "page=1").put("X-Client", "page")));
    OfflineQueue.enqueue(app, item("b", "PUT", "https://office.example/api/notes/1", "text", "ghi chú"));
    // Record c uses plain http and d another host. Neither is ever sent, yet both are gone after
    // the first run.
    OfflineQueue.enqueue(app, item("c", "POST", "http://office.example/api/orders", "text", "x"));
    OfflineQueue.enqueue(app, item("d", "POST", "https://elsewhere.example/api/orders", "text", "x"));
    OfflineQueue.enqueue(app, item("e", "POST", "https://office.example/api/search", "params", "q=b%C3%A0n"));
    OfflineQueue.enqueue(app, item("f", "DELETE", "https://office.example/api/notes/2", "empty", ""));
    // Responses go to requests in order. Since c and d never reach the server, a gets 201, b gets
    // 422 and e gets 503.
    server.enqueue(new MockResponse().setResponseCode(201));
    server.enqueue(new MockResponse().setResponseCode(422));
    server.enqueue(new MockResponse().setResponseCode(503));

    OfflineQueuePlugin.schedule(app);
    // The first run drops a on its 201 and b on its 422. The 503 keeps e and f, and after one
    // attempt the work is enqueued again for a retry.
    WorkInfo first = AppHost.runOfflineSync();
    assertEquals(WorkInfo.State.ENQUEUED, first.getState());
    assertEquals(1, first.getRunAttemptCount());
    assertEquals("ef", queuedIds());

    RecordedRequest a = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("POST /api/orders", a.getMethod() + " " + a.getPath());
    // The record's own cookie wins over the Cookie header from the page, other headers pass
    // through, and the record id is sent as the idempotency key.
    assertEquals("session=abc", a.getHeader("Cookie"));
    assertEquals("page", a.getHeader("X-Client"));
    assertEquals("a", a.getHeader("X-KT3M-Idempotency-Key"));
    assertEquals("application/x-www-form-urlencoded; charset=UTF-8", a.getHeader("Content-Type"));
    // The form is URL-encoded in UTF-8 with spaces as plus signs, and the file entry is left out.
    assertEquals("t%C3%AAn=B%C3%A0n+g%E1%BB%97&s%E1%BB%91+l%C6%B0%E1%BB%A3ng=2", a.getBody().readUtf8());
    RecordedRequest b = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("PUT /api/notes/1 ghi chú", b.getMethod() + " " + b.getPath() + " " + b.getBody().readUtf8());
    RecordedRequest e = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("POST /api/search q=b%C3%A0n", e.getMethod() + " " + e.getPath() + " " + e.getBody().readUtf8());

    // On the second run e gets 200 and f gets 401. Unlike the earlier 422, a 401 keeps f queued.
    server.enqueue(new MockResponse().setResponseCode(200));
    server.enqueue(new MockResponse().setResponseCode(401));
    OfflineQueuePlugin.schedule(app);
    assertEquals(WorkInfo.State.ENQUEUED, AppHost.runOfflineSync().getState());
    assertEquals("f", queuedIds());

    server.enqueue(new MockResponse().setResponseCode(204));
    OfflineQueuePlugin.schedule(app);
    // Once the last record is sent, the queue is empty and the work succeeds instead of retrying.
    assertEquals(WorkInfo.State.SUCCEEDED, AppHost.runOfflineSync().getState());
    assertEquals("", queuedIds());
    // These two requests are e's retry and f's 401 attempt, so the third is f's final send.
    server.takeRequest(5, TimeUnit.SECONDS);
    server.takeRequest(5, TimeUnit.SECONDS);
    RecordedRequest f = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("DELETE /api/notes/2 0", f.getMethod() + " " + f.getPath() + " " + f.getBodySize());
    // An empty body sends zero bytes and no Content-Type.
    assertNull(f.getHeader("Content-Type"));
  }

  @Test
  public void aRedirectOrANetworkErrorKeepsTheQueueForARetry() throws Exception {
    OfflineQueue.enqueue(app, item("a", "POST", "https://office.example/api/orders", "text", "x"));
    // A 307 is not followed to success: the record stays queued and the work retries.
    server.enqueue(new MockResponse().setResponseCode(307));
    OfflineQueuePlugin.schedule(app);
    assertEquals(WorkInfo.State.ENQUEUED, AppHost.runOfflineSync().getState());
    assertEquals("a", queuedIds());

    // With the server shut down the connection fails. That also keeps the record and re-enqueues
    // the work after one attempt.
    server.shutdown();
    OfflineQueuePlugin.schedule(app);
    WorkInfo run = AppHost.runOfflineSync();
    assertEquals(WorkInfo.State.ENQUEUED, run.getState());
    assertEquals(1, run.getRunAttemptCount());
    assertEquals("a", queuedIds());
  }
}
