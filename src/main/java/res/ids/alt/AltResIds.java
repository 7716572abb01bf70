/*
 * Holds a single integer resource id constant for the alternate icon.
 */
package res.ids.alt;

public final class AltResIds {

    public static final int ICON_ALT = 2131296572;
}
