package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import models.MenuOption

/** The options of the chat's menu dialog (close, end, share the transcript) as rows: each shows its title. */
class DialogAdapter(context: Context, options: List<MenuOption>) :
    ArrayAdapter<MenuOption>(context, android.R.layout.simple_list_item_1, options) {

    /**
     * Positions come from this adapter's own list, so an item is expected; !! throws instead of
     * passing null to getView.
     */
    override fun getItem(position: Int): MenuOption = super.getItem(position)!!

    /**
     * Reuses the platform's single-line TextView row and replaces its default text with the
     * option's title.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position).title }
}
