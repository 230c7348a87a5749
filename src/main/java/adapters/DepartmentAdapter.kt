package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.state.ChatAgent

/** The departments a chat can start with, as rows of the department dialog: each row shows a department's name. */
class DepartmentAdapter(context: Context?, departments: List<ChatAgent>) :
    ArrayAdapter<ChatAgent>(context!!, android.R.layout.simple_list_item_1, departments) {

    /**
     * Replaces ArrayAdapter's toString() text with the department's name. A null item shows empty
     * text.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position)?.name }
}
