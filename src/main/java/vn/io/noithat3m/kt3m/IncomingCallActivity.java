/*
 * Shows a full-screen incoming-call screen, including over the lock screen, built in code from the
 * launching intent's caller name, call type, tokens, route and notification id. onCreate starts
 * the ringer, registers a receiver for in-app call-finished broadcasts and schedules a 45 second
 * timeout that reports the call as missed. Answer, decline and timeout each cancel the
 * notification, report through NativeActionSender and then finish the task; answering also opens
 * MainActivity through CallActionReceiver.launchAnswerActivity. onDestroy clears the timeout and
 * the receiver, and stops the ringer when the activity is really finishing.
 */
package vn.io.noithat3m.kt3m;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class IncomingCallActivity extends Activity {
    /**
     * Tokens default to an empty string rather than null, so the receiver's equals comparison and
     * the calls that pass them on need no null checks.
     */
    private String callToken = "";
    private String callActionToken = "";
    /**
     * Default route, used when the intent carries no acceptable relative target_url.
     */
    private String targetUrl = "/dashboard?open_chat=1&incoming_call=1";
    /**
     * Matches the id that generateNotificationId returns for a blank token.
     */
    private int notificationId = 3108;
    /**
     * This main-looper handler carries only the timeout, so clearing all of its callbacks is how
     * the timeout is cancelled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isReceiverRegistered;
    private final BroadcastReceiver callFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"vn.io.noithat3m.kt3m.CALL_FINISHED".equals(intent.getAction())) return;
            // A finished broadcast for token B is ignored by a screen showing token A.
            String finishedToken = trimToken(intent.getStringExtra("call_token"));
            // A broadcast without a token finishes any call screen.
            if (!finishedToken.isEmpty() && !finishedToken.equals(callToken)) return;

            cancelCallNotification();
            finishAndRemoveTask();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 and above use the activity methods; older versions need the equivalent window
        // flags, including the one that dismisses the keyguard.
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

        Intent intent = getIntent();
        String callerName = intent.getStringExtra("caller_name");
        String callType = intent.getStringExtra("call_type");
        String intentTargetUrl = intent.getStringExtra("target_url");
        callToken = trimToken(intent.getStringExtra("call_token"));
        callActionToken = trimToken(intent.getStringExtra("call_action_token"));
        // The fallback id is computed from the already trimmed token by
        // CallActionReceiver.generateNotificationId.
        notificationId = intent.getIntExtra("notification_id", CallActionReceiver.generateNotificationId(callToken));
        // Uses the same rule as launchAnswerActivity: one leading slash is accepted, and a value
        // starting with "//" keeps the default route.
        if (intentTargetUrl != null && intentTargetUrl.startsWith("/") && !intentTargetUrl.startsWith("//")) {
            targetUrl = intentTargetUrl;
        }

        // A null or blank caller name falls back to a fixed label.
        String displayName = callerName == null || callerName.trim().isEmpty()
            ? "Nhân sự ACME"
            : callerName;
        boolean video = "video".equalsIgnoreCase(callType);

        // The ringer starts before the view is shown; dismissNotification stops it, and so does
        // onDestroy when the activity is finishing.
        NotificationRinger.start(this, callToken);
        setContentView(buildContentView(displayName, video));
        registerCallReceiver();
        // If no action is taken within 45 seconds, onTimeout reports the call as missed.
        handler.postDelayed(this::onTimeout, 45_000);
    }

    private View buildContentView(String callerName, boolean video) {
        int padding = dp(24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.rgb(6, 21, 33));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER);

        ImageView app = new ImageView(this);
        app.setImageResource(R.drawable.ic_stat_logo);
        header.addView(app, new LinearLayout.LayoutParams(dp(34), dp(34)));

        TextView appName = createTextView("  ACME", 18, Color.WHITE, Typeface.BOLD);
        header.addView(appName);
        root.addView(header);

        TextView kind = createTextView(
            video ? "CUỘC GỌI VIDEO NỘI BỘ" : "CUỘC GỌI THOẠI NỘI BỘ",
            12,
            Color.rgb(137, 162, 255),
            Typeface.BOLD
        );
        LinearLayout.LayoutParams kindParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        kindParams.topMargin = dp(38);
        root.addView(kind, kindParams);

        // The 999dp radius is far above half of the 116dp side, so the avatar background renders
        // as a circle.
        TextView avatar = createTextView(initialOf(callerName), 46, Color.WHITE, Typeface.BOLD);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(roundedBackground(Color.rgb(78, 108, 235), 999));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(116), dp(116));
        avatarParams.topMargin = dp(30);
        avatarParams.bottomMargin = dp(24);
        root.addView(avatar, avatarParams);

        TextView name = createTextView(callerName, 30, Color.WHITE, Typeface.BOLD);
        root.addView(name);

        TextView status = createTextView(
            video ? "Cuộc gọi video đến…" : "Cuộc gọi thoại đến…",
            18,
            Color.rgb(174, 194, 210),
            Typeface.NORMAL
        );
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statusParams.topMargin = dp(10);
        root.addView(status, statusParams);

        TextView security = createTextView(
            "ACME • Cuộc gọi được bảo mật trong doanh nghiệp",
            12,
            Color.rgb(115, 145, 163),
            Typeface.NORMAL
        );
        LinearLayout.LayoutParams securityParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        securityParams.topMargin = dp(14);
        root.addView(security, securityParams);

        // The weighted spacer takes the leftover height, pushing the buttons to the bottom of the
        // screen.
        View spacer = new Space(this);
        root.addView(spacer, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        actionsParams.topMargin = dp(28);
        actionsParams.bottomMargin = dp(18);

        Button reject = createActionButton("Từ chối", Color.rgb(218, 55, 62));
        reject.setOnClickListener(v -> declineCall());

        Button accept = createActionButton("Nghe máy", Color.rgb(35, 200, 130));
        accept.setOnClickListener(v -> answerCall());

        // Width 0 with weight 1 in the params shared by both buttons splits the row equally
        // between them.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
            0,
            dp(60),
            1f
        );
        actionParams.setMargins(dp(8), 0, dp(8), 0);
        actions.addView(reject, actionParams);
        actions.addView(accept, actionParams);
        root.addView(actions, actionsParams);

        return root;
    }

    private Button createActionButton(String text, int color) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setBackground(roundedBackground(color, 18));
        return button;
    }

    private TextView createTextView(String text, int sizeSp, int color, int style) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.DEFAULT, style);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(int value) {
        // With density 2.75, dp(24) rounds 66.0 to 66 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String initialOf(String name) {
        String clean = name == null ? "" : name.trim();
        // Blank names show a fixed letter; otherwise the first character of the trimmed name is
        // uppercased, so " an" gives "A".
        if (clean.isEmpty()) return "K";
        return clean.substring(0, 1).toUpperCase();
    }

    private void answerCall() {
        // The user has acted, so the timeout can't also report the call as missed.
        handler.removeCallbacksAndMessages(null);
        // Cancelling the notification also stops the ringer through dismissNotification.
        cancelCallNotification();
        NativeActionSender.sendNativeAction(
            callToken,
            callActionToken,
            "answer",
            success -> finishAnswered(success)
        );
    }

    private void declineCall() {
        // Removes the pending timeout so a decline is not followed by a missed report.
        handler.removeCallbacksAndMessages(null);
        sendCallAction("decline", false);
    }

    private void finishAnswered(boolean success) {
        // The success flag is not consulted; MainActivity opens once the report returns.
        CallActionReceiver.launchAnswerActivity(this, targetUrl, callToken, notificationId);
        finishAndRemoveTask();
    }

    private void onTimeout() {
        // This check prevents a missed report when the screen is already closing but onDestroy has
        // not yet removed the callback.
        if (!isFinishing() && !isDestroyed()) {
            sendCallAction("missed", false);
        }
    }

    /**
     * openApp decides whether MainActivity opens after the report; decline and timeout both pass
     * false.
     */
    private void sendCallAction(String action, boolean openApp) {
        cancelCallNotification();
        NativeActionSender.sendNativeAction(
            callToken,
            callActionToken,
            action,
            success -> {
                if (openApp) {
                    CallActionReceiver.launchAnswerActivity(this, targetUrl, callToken, notificationId);
                }
                finishAndRemoveTask();
            }
        );
    }

    private void registerCallReceiver() {
        IntentFilter filter = new IntentFilter("vn.io.noithat3m.kt3m.CALL_FINISHED");
        // Not exported, so only broadcasts from this app reach the receiver; both senders also set
        // the package on their intents.
        ContextCompat.registerReceiver(this, callFinishedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // This flag lets onDestroy skip unregistering when registration never happened.
        isReceiverRegistered = true;
    }

    private void cancelCallNotification() {
        CallActionReceiver.dismissNotification(this, notificationId);
    }

    private String trimToken(String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    protected void onDestroy() {
        // Removes the timeout so it cannot fire against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (isReceiverRegistered) {
            try {
                unregisterReceiver(callFinishedReceiver);
            } catch (Exception ignored) {
            }
            isReceiverRegistered = false;
        }
        // Only a real finish stops the ringer, so a recreation such as a configuration change
        // keeps it ringing.
        if (isFinishing()) {
            NotificationRinger.stop(this);
        }
        super.onDestroy();
    }

}
