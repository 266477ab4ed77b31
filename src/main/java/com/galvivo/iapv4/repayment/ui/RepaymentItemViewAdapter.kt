/*
 * Binds each refunded product of a RepaymentSource to one row with its title, a repaid/required
 * count and a buy-again button. The adapter reads dataSource.items directly on every count and
 * bind, so any change to that list must be followed by a notify call. A press passes the product's
 * marketPid to the listener only while the item is not fully repaid.
 */
package com.galvivo.iapv4.repayment.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.iapv4.repayment.R
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.ui.effect.setTouchEffect

/** The refunded products: title, repaid count and the button that buys one again. */
class RepaymentItemViewAdapter(
    private val activity: Activity,
    private val dataSource: RepaymentSource,
    private val listener: RepaymentListener?
) : RecyclerView.Adapter<RepaymentItemViewAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.hive_repayment_item_title)
        val count: TextView = view.findViewById(R.id.hive_repayment_item_count)
        val purchase: TextView = view.findViewById(R.id.hive_repayment_item_purchase_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(activity.layoutInflater.inflate(R.layout.hive_repayment_item, parent, false))

    override fun getItemCount() = dataSource.items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataSource.items[position]
        holder.title.text = item.title
        // For example, completeCount 1 and fullCount 3 shows "1/3"; nothing caps the text, so 4 of
        // 3 shows "4/3".
        holder.count.text = "${item.completeCount}/${item.fullCount}"
        holder.purchase.isEnabled = !item.isComplete
        holder.purchase.setTouchEffect {
            // The handler checks isComplete itself, so it does not depend on the disabled state to
            // block a repaid product.
            if (!item.isComplete) listener?.onPurchase(item.marketPid)
        }
    }
}
