/*
 * A notification style picked by kind, carrying the long text that NotificationBuilder shows
 * expanded.
 */
package styles;

public final class Style {
    public final int kind;
    public CharSequence text;

    public Style(int kind) {
        this.kind = kind;
    }
}
