/*
 * Drives the CallAudio plugin as the page does, through AppHost.callFromPage, and checks the audio
 * mode, the communication device, the proximity wake lock and the closing CALL_FINISHED broadcast.
 * A second test fakes an SDK level below Oreo to check that reset gives up the same audio focus
 * listener that start requested.
 */
package vn.io.noithat3m.kt3m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallAudioPluginTest {
  @Rule
  public final AppHost host = new AppHost();

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void callAudioRoutesTheCallAndResetRestoresTheSavedMode() throws Exception {
    AudioManager audio = app.getSystemService(AudioManager.class);
    // The shadow audio manager offers a speaker and an earpiece, and the power manager reports the
    // proximity wake lock as supported, so the earpiece route can take one.
    AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
    AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
    shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));
    shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    // Set before launch, so MODE_RINGTONE is the mode that reset must restore.
    audio.setMode(AudioManager.MODE_RINGTONE);
    MainActivity activity = AppHost.launch(null).get();

    JSONObject started = AppHost.callFromPage(activity, "CallAudio", "start", new JSONObject().put("speaker", false));
    // With speaker false the call is active but not on speaker.
    assertEquals("{\"active\":true,\"enabled\":false}", started.getJSONObject("data").toString());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertSame(earpiece, audio.getCommunicationDevice());
    // The newest wake lock after start is the one held while audio goes to the earpiece.
    PowerManager.WakeLock earpieceLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(earpieceLock.isHeld());

    JSONObject onSpeaker = AppHost.callFromPage(activity, "CallAudio", "setSpeaker", new JSONObject().put("enabled", true));
    assertTrue(onSpeaker.getJSONObject("data").getBoolean("enabled"));
    assertSame(speaker, audio.getCommunicationDevice());
    // Moving to the speaker releases that lock.
    assertFalse(earpieceLock.isHeld());

    AppHost.callFromPage(activity, "CallAudio", "setSpeaker", new JSONObject().put("enabled", false));
    // Back on the earpiece, a lock is held again.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // A second start keeps the mode saved by the first.
    AppHost.callFromPage(activity, "CallAudio", "start", new JSONObject());

    JSONObject reset = AppHost.callFromPage(activity, "CallAudio", "reset", new JSONObject());
    assertFalse(reset.getJSONObject("data").getBoolean("enabled"));
    // Reset gives back the ringtone mode from before the first start, not MODE_IN_COMMUNICATION.
    assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    assertNull(audio.getCommunicationDevice());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    // The last broadcast is CALL_FINISHED, with no call token.
    Intent finished = broadcasts.get(broadcasts.size() - 1);
    assertEquals("vn.io.noithat3m.kt3m.CALL_FINISHED", finished.getAction());
    assertNull(finished.getStringExtra("call_token"));
  }

  @Test
  public void belowOreoResetGivesUpTheAudioFocusThatStartTook() throws Exception {
    AudioManager audio = app.getSystemService(AudioManager.class);
    MainActivity activity = AppHost.launch(null).get();
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is forced to API 25 so the plugin takes its pre-Oreo audio focus path; the finally
    // block restores the real level even if a call fails.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
    try {
      AppHost.callFromPage(activity, "CallAudio", "start", new JSONObject());
      AppHost.callFromPage(activity, "CallAudio", "reset", new JSONObject());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    // The abandoned listener must be the very one that requested focus.
    assertSame(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
  }
}
