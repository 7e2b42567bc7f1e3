/*
 * Holds integer resource ids for two colors as static int fields.
 */
package app.resources;

public abstract class ColorIds {
   public static int colorAccent = 2131427361;
   public static int colorPrimary = 2131427357;
}
