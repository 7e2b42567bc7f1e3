/*
 * Checks that ApiLevelProvider's default Random is the JDK 8 thread-local platform source and that
 * it honours a bounded range.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kotlin.random.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiLevelProviderTest {
  @Test
  public void api35GetsTheApi34RandomSource() {
    Random random = new ApiLevelProvider().defaultPlatformRandom();

    assertEquals("kotlin.random.jdk8.PlatformThreadLocalRandom", random.getClass().getName());
    // nextInt(10, 20) is half-open, so 100 draws must all fall from 10 to 19.
    for (int draw = 0; draw < 100; draw++) {
      int value = random.nextInt(10, 20);
      assertTrue(value >= 10 && value < 20);
    }
  }
}
