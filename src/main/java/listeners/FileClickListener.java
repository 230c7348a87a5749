package listeners;

import java.io.File;

/** Told when the visitor opens a message's file. */
public interface FileClickListener {

    /**
     * file is the message's file on the device, ready to open.
     */
    void openFile(File file);
}
