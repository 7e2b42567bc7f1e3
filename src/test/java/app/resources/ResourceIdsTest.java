/*
 * Checks that the ColorIds, DrawableIds and StringIds constants resolve through the application's
 * own resources to the expected colours, icon and label.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
  @Test
  public void theIdsResolveThroughTheAppsResources() {
    Resources resources = RuntimeEnvironment.getApplication().getResources();

    assertEquals(0xFF061521, resources.getColor(ColorIds.colorPrimary, null));
    assertEquals(0xFF4E6CEB, resources.getColor(ColorIds.colorAccent, null));
    // The icon id must be the app's own generated drawable id, not merely one that resolves.
    assertEquals(vn.io.noithat3m.kt3m.R.drawable.ic_stat_logo, DrawableIds.iconRes);
    assertNotNull(resources.getDrawable(DrawableIds.iconRes, null));
    assertEquals("ACME", resources.getString(StringIds.labelRes));
  }
}
