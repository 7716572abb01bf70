/*
 * Holds a single integer resource id constant for the main icon.
 */
package res.ids.main;

public final class MainResIds {

    public static final int ICON_MAIN = 2131296570;
}
