/*
 * Supplies three layout IDs as fixed literals, plus optionsMenu, which reads R.menu rather than
 * R.layout and so names a menu resource.
 */
package app.livechat;

/** Layout resource IDs. */
public final class LayoutIds {
    public static final int layoutA = 2131492864;
    public static final int layoutB = 2131492865;
    public static final int layoutC = 2131492866;

    public static final int optionsMenu = R.menu.siq_options_menu;
}
