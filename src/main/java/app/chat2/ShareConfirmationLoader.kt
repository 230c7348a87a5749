package app.chat2

import android.graphics.drawable.Drawable
import app.chat3.FileNameResolver
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class ShareConfirmationLoader(
    private val f: Ref.ObjectRef<File?>,
    private val stream: InputStream,
    private val name: String,
    private val lt: Long,
    private val drawable: Ref.ObjectRef<Drawable?>
) {
    fun invokeSuspend() {
        // Results go back through the shared refs for the caller to read.
        f.element = FileNameResolver.saveStream(stream, FileNameResolver.buildName(name, lt))
        // drawable stays null whenever saveStream returned no file.
        drawable.element =
            if (f.element != null && f.element?.absolutePath != null) Drawable.createFromPath(f.element?.absolutePath) else null
    }
}
