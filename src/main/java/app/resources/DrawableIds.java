/*
 * Holds a single drawable resource id as a static int field.
 */
package app.resources;

public abstract class DrawableIds {
   public static int iconRes = 2131230921;
}
