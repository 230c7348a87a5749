/*
 * Implements ClickCallback by holding a Runnable given in the constructor.
 */
package app.chat.view;

import app.callback.ClickCallback;

public final class ClickForwarder implements ClickCallback {
    public final Runnable target;

    public ClickForwarder(Runnable target) {
        this.target = target;
    }

}
