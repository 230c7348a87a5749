/*
 * Supplies two dimension IDs as fixed int literals, which javac inlines into callers.
 */
package app.livechat;

/** Dimension resource IDs. */
public final class DimenIds {
    public static final int dimenA = 2131099871;
    public static final int dimenB = 2131099893;
}
