package app.compat;

import java.lang.reflect.Field;

import kotlin.internal.jdk7.JDK7PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

/**
 * Selects the API 34+ implementation when the SDK level allows it.
 */
public class ApiLevelProvider extends JDK7PlatformImplementations {

  @Override
  public Random defaultPlatformRandom() {
    // When the level can't be read, the newer implementation is chosen.
    return supportsApiLevel(34)
        ? new PlatformThreadLocalRandom()
        : super.defaultPlatformRandom();
  }

  private boolean supportsApiLevel(int apiLevel) {
    return SdkVersion.sdkInt == null || SdkVersion.sdkInt >= apiLevel;
  }

  /**
   * Holds the SDK level read reflectively, or null when it is unavailable.
   */
  private static final class SdkVersion {

    /**
     * It is read once, when the holder class is first used, and kept for the life of the process.
     */
    static final Integer sdkInt = getSdkInt();

    private SdkVersion() {
    }

    private static Integer getSdkInt() {
      // Throwable is caught, so any failure to load or read the field ends in null rather than an
      // exception.
      try {
        Class<?> versionClass = Class.forName("android.os.Build$VERSION");
        Field sdkIntField = versionClass.getField("SDK_INT");

        Object value = sdkIntField.get(null);
        // A value of zero or less is treated as unknown.
        if (value instanceof Integer && ((int) value) > 0) {
          return (int) value;
        }
      } catch (Throwable t) {
        // ignored - returning null, below
      }
      return null;
    }
  }
}
