package app.callback;

/** Marks a listener that a dialog or a row hands its clicks to. */
public interface ClickCallback {
}
