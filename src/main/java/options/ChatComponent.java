package options;

/** Parts of the chat screen that the host app can switch on or off. */
public enum ChatComponent {
    /**
     * Renaming a constant changes its name() and valueOf() text and breaks host code that names
     * it.
     */
    operatorImage, rating, feedback, screenshot, prechatForm, visitorName, emailTranscript, fileShare
}
