package listeners;

/** Told when the chat's banner is to be hidden. */
public interface ChatBannerListener {

    /**
     * No argument names a banner; the implementer decides which hides.
     */
    void hideChatBanner();
}
