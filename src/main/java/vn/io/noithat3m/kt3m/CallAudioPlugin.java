/*
 * Exposes call audio control to the web layer as the Capacitor plugin CallAudio, with start,
 * setSpeaker and reset. start captures the audio mode and speakerphone state once per call,
 * requests transient voice-communication focus and routes audio to the speaker or the earpiece.
 * setSpeaker only reroutes. Both refresh a proximity wake lock that is held only while a call is
 * active on the earpiece. reset restores the captured mode and route, abandons focus and
 * broadcasts a tokenless call-finished event, which closes any open IncomingCallActivity.
 */
package vn.io.noithat3m.kt3m;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "CallAudio")
public class CallAudioPlugin extends Plugin {
    private boolean callActive;
    private boolean speakerEnabled;
    private boolean previousSpeaker;
    /**
     * Defaults to normal mode, so a reset with no earlier start still restores a defined mode.
     */
    private int previousMode = AudioManager.MODE_NORMAL;
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * No-op listener kept in a field because pre-O abandonAudioFocus must receive the same
     * instance that was passed to requestAudioFocus.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {};

    private AudioManager audioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private void requestCallAudioFocus(AudioManager manager) {
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is stored so that reset can abandon exactly this request on API 26 and
            // above.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(change -> {})
                .build();
            manager.requestAudioFocus(focusRequest);
        } else {
            manager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            );
        }
    }

    private void routeAudio(AudioManager manager, boolean speaker) {
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // From API 31 routing goes through setCommunicationDevice. If no available device has the
        // wanted type, the current route is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int targetType = speaker
                ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;

            AudioDeviceInfo target = null;
            List<AudioDeviceInfo> devices = manager.getAvailableCommunicationDevices();
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == targetType) {
                    target = device;
                    break;
                }
            }

            if (target != null) {
                manager.setCommunicationDevice(target);
            }
            return;
        }

        // Older versions toggle the deprecated speakerphone flag instead.
        manager.setSpeakerphoneOn(speaker);
    }

    private void updateProximitySensor() {
        // The screen-off lock only matters while the phone is held to the ear, so speaker mode or
        // an inactive call releases it.
        if (!callActive || speakerEnabled) {
            releaseProximitySensor();
            return;
        }

        // Skips creating a second lock while one is already held.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) return;

        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager == null || !powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            return;
        }

        proximityWakeLock = powerManager.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            "ACME:CallProximity"
        );
        // Not reference counted, so the single release in releaseProximitySensor frees it.
        proximityWakeLock.setReferenceCounted(false);
        proximityWakeLock.acquire();
    }

    private void releaseProximitySensor() {
        try {
            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
        } catch (Exception ignored) {
        }
        // Cleared so that the next update builds a fresh lock.
        proximityWakeLock = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the lock so that the proximity screen-off state does not outlive the plugin.
        releaseProximitySensor();
        super.handleOnDestroy();
    }

    @SuppressWarnings("deprecation")
    @PluginMethod
    public void start(PluginCall call) {
        AudioManager manager = audioManager();
        if (manager == null) {
            call.reject("Không truy cập được hệ thống âm thanh");
            return;
        }

        // Only the first start of a call captures the prior mode and speaker state and requests
        // focus. Repeated starts keep the original values for reset to restore.
        if (!callActive) {
            previousMode = manager.getMode();
            previousSpeaker = manager.isSpeakerphoneOn();
            requestCallAudioFocus(manager);
        }

        callActive = true;
        // Boolean.TRUE.equals turns a missing or null option into false.
        speakerEnabled = Boolean.TRUE.equals(call.getBoolean("speaker", false));
        routeAudio(manager, speakerEnabled);
        updateProximitySensor();

        JSObject result = new JSObject();
        result.put("active", true);
        result.put("enabled", speakerEnabled);
        call.resolve(result);
    }

    @SuppressWarnings("deprecation")
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        AudioManager manager = audioManager();
        if (manager == null) {
            call.reject("Không truy cập được hệ thống âm thanh");
            return;
        }

        speakerEnabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        routeAudio(manager, speakerEnabled);
        updateProximitySensor();

        JSObject result = new JSObject();
        result.put("enabled", speakerEnabled);
        call.resolve(result);
    }

    @SuppressWarnings("deprecation")
    @PluginMethod
    public void reset(PluginCall call) {
        AudioManager manager = audioManager();
        if (manager == null) {
            call.reject("Không truy cập được hệ thống âm thanh");
            return;
        }

        // reset runs even when no call was started, restoring whatever defaults the fields hold.
        callActive = false;
        speakerEnabled = false;
        releaseProximitySensor();

        // The route is undone first and the mode restored after, the reverse of the order in which
        // start applied them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.clearCommunicationDevice();
        } else {
            manager.setSpeakerphoneOn(previousSpeaker);
        }
        manager.setMode(previousMode);

        try {
            // On API 26 and above with no stored request, for example reset without a prior start,
            // the listener-based abandon path is used. Any exception is ignored so the broadcast
            // and the reply still happen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                manager.abandonAudioFocusRequest(focusRequest);
            } else {
                manager.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {
        }
        focusRequest = null;

        // No call token is attached, so the receiver in IncomingCallActivity treats this as ending
        // whatever call screen is open.
        getContext().sendBroadcast(
            new Intent("vn.io.noithat3m.kt3m.CALL_FINISHED")
                .setPackage(getContext().getPackageName())
        );

        JSObject result = new JSObject();
        result.put("enabled", false);
        call.resolve(result);
    }
}
