/*
 * Holds one integer identifier, assigned in a static block, not inlined.
 */
package app.ui.resources;

public final class Strings {
    public static final int mtrl_badge_content_description;

    static {
        mtrl_badge_content_description = 2131558403;
    }
}
