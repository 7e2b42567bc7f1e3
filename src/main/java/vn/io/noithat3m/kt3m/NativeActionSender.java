package vn.io.noithat3m.kt3m;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reports what the user did with an incoming call (answer, decline or missed) to the server.
 */
final class NativeActionSender {
    /**
     * Called exactly once per send, with true only when the server replied with a 2xx status.
     */
    interface Callback {
        void onResult(boolean success);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NativeActionSender() {
    }

    /**
     * Posts on a background thread; the callback runs once, on the main looper, since the callers
     * finish an activity or a receiver's PendingResult in it.
     */
    static void sendNativeAction(String callToken, String callActionToken, String action, Callback callback) {
        // A new thread for each report, because Android forbids network I/O on the main thread.
        // The callback must not be null.
        new Thread(() -> {
            boolean success = post(callToken, callActionToken, action);
            mainHandler.post(() -> callback.onResult(success));
        }, "kt3m-native-action").start();
    }

    /**
     * Any exception gives false, from building the body to reading the status.
     */
    private static boolean post(String callToken, String callActionToken, String action) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("call_token", callToken);
            body.put("call_action_token", callActionToken);
            body.put("action", action);

            connection = (HttpURLConnection) new URL("https://office.example/api/calls/native-action").openConnection();
            // Short timeouts, since a receiver's goAsync waits for the answer.
            connection.setConnectTimeout(4000);
            // The callback can wait roughly 4 s to connect plus up to 5 s for each read of the
            // reply.
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // This waits for the server's reply to the body written above.
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } catch (Exception error) {
            return false;
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is always let go.
                connection.disconnect();
            }
        }
    }
}
