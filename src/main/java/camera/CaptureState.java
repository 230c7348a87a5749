package camera;

import java.io.File;

/** The photo the SDK's camera screen took, until the chat screen sends it. */
public final class CaptureState {
    /**
     * Static, so the camera screen and the chat screen share these values.
     */
    public static boolean isImageCaptured;
    public static File capturedFile;

    private CaptureState() {
    }
}
