package vn.io.noithat3m.kt3m;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Rings for one incoming call at a time, as a phone's ringer does: the default ringtone in the
 * normal ringer mode, a repeating vibration in the normal and vibrate modes.
 */
final class NotificationRinger {
    /**
     * Starts at once, vibrates 1 s and pauses 1 s; the repeat index 0 below loops the whole
     * pattern.
     */
    private static final long[] vibrationPattern = { 0, 1000, 1000 };
    private static final Handler handler = new Handler(Looper.getMainLooper());
    // Ringing gives up with the notification's 45 s timeout and the call screen's.
    private static final Runnable timeout = NotificationRinger::stopRinging;
    private static String ringingToken;
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    private NotificationRinger() {
    }

    /**
     * The service and then the call screen start the same call, so a start for the call that is
     * already ringing changes nothing; a start for another call replaces the ringing.
     */
    static synchronized void start(Context context, String callToken) {
        // Null counts as the empty token, so starts without a token count as the same call.
        String token = callToken == null ? "" : callToken;
        if (token.equals(ringingToken)) return;
        stopRinging();

        Context appContext = context.getApplicationContext();
        // Set before anything plays, so a repeat start is ignored even when the ringer mode let
        // nothing play.
        ringingToken = token;
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager it rings as in normal mode.
        int ringerMode = audioManager == null ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            playRingtone(appContext);
        }
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            vibrate(appContext);
        }
        // stopRinging above removed any earlier timeout, so only one is pending at a time.
        handler.postDelayed(timeout, 45_000);
    }

    /**
     * The context isn't used. With nothing ringing, this only clears the state.
     */
    static void stop(Context context) {
        stopRinging();
    }

    private static void playRingtone(Context context) {
        ringtone = RingtoneManager.getRingtone(
            context,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        );
        // With no ringtone, only the vibration, if any, signals the call.
        if (ringtone == null) return;
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
        // Before Android P the ringtone plays once and only the vibration repeats.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
    }

    @SuppressWarnings("deprecation")
    private static void vibrate(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // With no vibrator, the ringtone alone signals the call.
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, 0));
        } else {
            vibrator.vibrate(vibrationPattern, 0);
        }
    }

    private static synchronized void stopRinging() {
        handler.removeCallbacks(timeout);
        if (ringtone != null) {
            ringtone.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        ringtone = null;
        vibrator = null;
        ringingToken = null;
    }
}
