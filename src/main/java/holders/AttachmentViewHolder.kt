package holders

import android.view.View

/** The chat screen's strip of the file being attached. */
class AttachmentViewHolder(val view: View)
