/*
 * Shows the signed-in user's recharge history as a scrolling list. onCreate connects the
 * RecyclerView to an adapter that wraps the activity's own mutable list, then calls loadHistory.
 * loadHistory fetches records off the main thread, then fills that same list on the main thread
 * and notifies the adapter. The adapter formats each record's dates, amount and ids for display.
 */
package com.calderen.mywifi.ui.recharge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calderen.mywifi.R
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RechargeActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    /**
     * The adapter holds this same list object, so loadHistory must change it in place and notify
     * the adapter, rather than replace it.
     */
    private val recharges = mutableListOf<RechargeItem>()
    private lateinit var adapter: RechargeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.purple_header, theme)
        setContentView(R.layout.activity_recharge_history)
        session = SessionManager(this)

        val rv = findViewById<RecyclerView>(R.id.rvRecharges)
        adapter = RechargeAdapter(recharges)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Back button
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        loadHistory()
    }

    private fun loadHistory() {
        // Without a stored token nothing is fetched, and the loading text stays hidden.
        val token = session.getToken() ?: return
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        val rv = findViewById<RecyclerView>(R.id.rvRecharges)

        tvLoading.visibility = View.VISIBLE

        // The network call runs on the IO dispatcher, and each view change switches back to Main
        // because views may only be touched from the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val data = ApiClient.getRechargeHistory(token)
                withContext(Dispatchers.Main) {
                    tvLoading.visibility = View.GONE
                    // An empty result shows the empty message and leaves the list hidden.
                    if (data.isEmpty()) {
                        tvEmpty.visibility = View.VISIBLE
                    } else {
                        rv.visibility = View.VISIBLE
                        recharges.clear()
                        recharges.addAll(data)
                        adapter.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // On failure the loading text stays visible, but its message is replaced so
                    // the error appears in the same place.
                    tvLoading.text = "Failed to load history"
                }
            }
        }
    }

    inner class RechargeAdapter(private val items: List<RechargeItem>) :
        RecyclerView.Adapter<RechargeAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val planName: TextView = view.findViewById(R.id.tvPlanName)
            val type: TextView = view.findViewById(R.id.tvType)
            val date: TextView = view.findViewById(R.id.tvDate)
            val amount: TextView = view.findViewById(R.id.tvAmount)
            val expiry: TextView = view.findViewById(R.id.tvExpiry)
            val txnId: TextView = view.findViewById(R.id.tvTxnId)
            val rzpId: TextView = view.findViewById(R.id.tvRzpId)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recharge, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.planName.text = item.planName
            // Underscores become spaces and the text is upper-cased, so "a_b" shows as "A B".
            holder.type.text = item.rechargeType.replace("_", " ").uppercase()
            // Keeps the first ten characters of the timestamp and reorders year-month-day to
            // day-month-year, so "YYYY-MM-DDThh:mm" becomes "DD-MM-YYYY". A value that doesn't
            // split into three parts is shown as its first ten characters.
            val dateParts = item.createdAt.take(10).split("-")
            holder.date.text = if (dateParts.size == 3) "${dateParts[2]}-${dateParts[1]}-${dateParts[0]}" else item.createdAt.take(10)
            // toInt drops the fraction, so 499.99 shows as ₹499.
            holder.amount.text = "₹${item.amount.toInt()}"
            val expiryParts = item.newExpiry?.take(10)?.split("-")
            // A null expiry shows "N/A". A non-null value that doesn't split into three parts is
            // shown in full, not cut to ten characters.
            val expiryFormatted = if (expiryParts != null && expiryParts.size == 3) "${expiryParts[2]}-${expiryParts[1]}-${expiryParts[0]}" else item.newExpiry ?: "N/A"
            holder.expiry.text = "Expires: $expiryFormatted"
            holder.txnId.text = "Ref: ${item.txnId}"
            // An empty or "N/A" Razorpay id leaves the line blank, which also clears text left over
            // from a recycled holder.
            holder.rzpId.text = if (item.razorpayId.isNotEmpty() && item.razorpayId != "N/A") "Rzp: ${item.razorpayId}" else ""
        }

        override fun getItemCount() = items.size
    }
}
