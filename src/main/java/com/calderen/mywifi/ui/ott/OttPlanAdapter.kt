/*
 * Shows a list of OTT plans in a RecyclerView, one row per plan, and passes the plan whose button
 * is tapped to the onSubscribe callback. onCreateViewHolder inflates item_ott_plan and the
 * ViewHolder caches its views. onBindViewHolder fills in the name, validity and price, adds one
 * chip per service string and wires the subscribe button. The adapter reads plans by position and
 * keeps no other state.
 */
package com.calderen.mywifi.ui.ott

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.calderen.mywifi.R
import com.calderen.mywifi.models.OttPlan

class OttPlanAdapter(
    private val plans: List<OttPlan>,
    private val onSubscribe: (OttPlan) -> Unit
) : RecyclerView.Adapter<OttPlanAdapter.ViewHolder>() {

    /**
     * Looks up each view once per inflated row, so rebinding a recycled row does not search the
     * view tree again.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPlanName: TextView = view.findViewById(R.id.tvOttPlanName)
        val tvValidity: TextView = view.findViewById(R.id.tvOttValidity)
        val tvPrice: TextView = view.findViewById(R.id.tvOttPrice)
        val chipGroup: ChipGroup = view.findViewById(R.id.chipGroupServices)
        val btnSubscribe: Button = view.findViewById(R.id.btnSubscribe)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ott_plan, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val plan = plans[position]
        holder.tvPlanName.text = plan.planName
        holder.tvValidity.text = "${plan.validityDays} Days"
        // toInt drops the fraction, so a price of 199.9 shows as ₹199.
        holder.tvPrice.text = "₹${plan.price.toInt()}"

        // Build service chips
        holder.chipGroup.removeAllViews()
        plan.services.forEach { service ->
            val chip = Chip(holder.chipGroup.context).apply {
                text = service
                textSize = 11f
                // The chips only display services; subscribing happens only through the button.
                isClickable = false
                isFocusable = false
                setChipBackgroundColorResource(R.color.chip_ott_bg)
                setTextColor(context.getColor(R.color.chip_ott_text))
                chipStrokeWidth = 0f
                // chipMinHeight takes pixels, so 28dp on a screen with density 3 becomes 84px.
                chipMinHeight = 28f.dpToPx(context)
            }
            holder.chipGroup.addView(chip)
        }

        // The listener is replaced on every bind and captures this position's plan, so a recycled
        // row never subscribes to the plan it showed before.
        holder.btnSubscribe.setOnClickListener { onSubscribe(plan) }
    }

    override fun getItemCount() = plans.size

    private fun Float.dpToPx(context: Context): Float =
        this * context.resources.displayMetrics.density
}
