/*
 * Holds a single string resource id as a static int field.
 */
package app.resources;

public abstract class StringIds {
   public static int labelRes = 2131689478;
}
