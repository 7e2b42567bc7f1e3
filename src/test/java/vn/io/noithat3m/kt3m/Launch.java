package vn.io.noithat3m.kt3m;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric, its host here, from the launcher intent, and prints what it did:
 * mvn -q test -Dtest=Launch [-Durl=/orders/42]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Rule
  public final AppHost host = new AppHost();

  @Test
  public void launch() throws Exception {
    // Without -Durl no intent is passed, so the app starts with no url extra, as from the
    // launcher.
    String url = System.getProperty("url");
    MainActivity activity = AppHost.launch(url == null ? null : new Intent().putExtra("url", url)).get();
    // The scheduled syncs into the page and the full-screen settings page come within 10 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

    Bridge bridge = activity.getBridge();
    // The bridge keeps its plugins in a private field named plugins, read here by reflection. The
    // TreeMap sorts the names so the printout is the same from run to run.
    Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
    System.out.println("WebView loaded: " + bridge.getWebView().getUrl());
    System.out.println("Plugins: " + new TreeMap<>(plugins).keySet());
    for (String started : AppHost.startedActivities()) {
      System.out.println("Started: " + started);
    }
    // The shadow keeps only the last script evaluated, so earlier syncs are not printed.
    System.out.println("Script run in the page: " + shadowOf(bridge.getWebView()).getLastEvaluatedJavascript());
  }
}
