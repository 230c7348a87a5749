/*
 * Keeps an ordered list of MenuOption rows for a RecyclerView, each drawn as a plain TextView
 * built in code with its icon left of its title. addOption appends an option and notifies only the
 * new position. A tap reports the row's position to the single listener, and getItem maps that
 * position back to the option.
 */
package adapters

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.AppPreferences
import models.MenuOption

/** The ways to attach a file (camera, gallery, file) as rows of the attach dialog, each with its icon and title. */
class AttachmentOptionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val options = ArrayList<MenuOption>()
    /**
     * Null until setOnItemClickListener is called; taps before then are ignored by the ?.invoke.
     */
    private var onItemClick: ((Int) -> Unit)? = null

    fun addOption(option: MenuOption) {
        options.add(option)
        // The new option sits at the last index: the third option added is position 2.
        notifyItemInserted(options.size - 1)
    }

    fun getItem(position: Int): MenuOption = options[position]

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount(): Int = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply {
            // One 16dp value, in pixels, is used both for the padding and for the gap between icon
            // and title.
            val padding = AppPreferences.dpToPx(16f)
            setPadding(padding, padding, padding, padding)
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = padding
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = options[position]
        (holder.itemView as TextView).apply {
            text = option.title
            setCompoundDrawablesWithIntrinsicBounds(option.icon, 0, 0, 0)
            // The position is read when the tap happens, not when the row was bound, so it still
            // matches after later inserts.
            setOnClickListener { onItemClick?.invoke(holder.bindingAdapterPosition) }
        }
    }
}
