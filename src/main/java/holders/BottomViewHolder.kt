package holders

import android.view.View

/** The chat screen's bottom bar, under the message box. */
class BottomViewHolder(val view: View)
