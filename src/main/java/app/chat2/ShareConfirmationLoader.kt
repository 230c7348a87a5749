/*
 * Saves the shared stream to a file named from the name and time, then loads a drawable from that
 * file, returning both through the caller's shared references.
 */
package app.chat2

import android.graphics.drawable.Drawable
import app.chat3.FileNameResolver
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class ShareConfirmationLoader(
    private val file: Ref.ObjectRef<File?>,
    private val stream: InputStream,
    private val name: String,
    private val time: Long,
    private val drawable: Ref.ObjectRef<Drawable?>
) {
    fun invokeSuspend() {
        file.element = FileNameResolver.saveStream(stream, FileNameResolver.buildName(name, time))
        // Left null when saving gave no file, so the caller gets no preview.
        drawable.element =
            if (file.element != null && file.element?.absolutePath != null) Drawable.createFromPath(file.element?.absolutePath) else null
    }
}
