/*
 * Shows the notifications for the session's token in a list and lets the user mark them all as
 * read. onCreate wires the RecyclerView to an adapter over the shared notifications list, then
 * calls loadNotifications. That method fetches on an IO coroutine, then switches to the main
 * thread to refill the list and toggle the loading, empty and list views. markAllRead calls the
 * API and, on success, reloads through loadNotifications so the unread dots refresh. Both network
 * paths return early and do nothing when the session has no token.
 */
package com.calderen.mywifi.ui.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calderen.mywifi.R
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    /**
     * The adapter holds this same list instance, so it must be changed in place and followed by a
     * notify call rather than replaced.
     */
    private val notifications = mutableListOf<Notification>()
    private lateinit var adapter: NotifAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate so the content draws behind the status bar, and
        // applyStatusBarPadding then pushes the header down.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        applyStatusBarPadding()

        session = SessionManager(this)

        adapter = NotifAdapter(notifications)
        findViewById<RecyclerView>(R.id.rvNotifications).apply {
            layoutManager = LinearLayoutManager(this@NotificationsActivity)
            adapter = this@NotificationsActivity.adapter
        }

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnMarkAll).setOnClickListener { markAllRead() }

        loadNotifications()
    }

    private fun applyStatusBarPadding() {
        val headerLayout = findViewById<LinearLayout>(R.id.headerLayout)
        ViewCompat.setOnApplyWindowInsetsListener(headerLayout) { view, insets ->
            val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // 16dp is converted to pixels, for example 42 px at density 2.625, and added below the
            // status bar height.
            val dp16 = (16 * resources.displayMetrics.density).toInt()
            view.setPadding(view.paddingLeft, statusBarTop + dp16, view.paddingRight, view.paddingBottom)
            // The insets are returned unconsumed so child views still receive them.
            insets
        }
    }

    private fun loadNotifications() {
        // Without a token nothing is requested and the loading view keeps whatever state it had.
        val token = session.getToken() ?: return
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val tvEmpty = findViewById<View>(R.id.tvEmpty)
        val rv = findViewById<RecyclerView>(R.id.rvNotifications)

        tvLoading.text = "Loading..."
        tvLoading.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val apiNotifs = ApiClient.getNotifications(token)
                withContext(Dispatchers.Main) {
                    tvLoading.visibility = View.GONE
                    // An empty result hides the list and leaves old items untouched, showing only
                    // the empty view.
                    if (apiNotifs.isEmpty()) {
                        rv.visibility = View.GONE
                        tvEmpty.visibility = View.VISIBLE
                    } else {
                        tvEmpty.visibility = View.GONE
                        rv.visibility = View.VISIBLE
                        // Clearing and then adding keeps the list the adapter was given, and a
                        // full refresh is used because any item may have changed.
                        notifications.clear()
                        notifications.addAll(apiNotifs)
                        adapter.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // The message reuses the loading view, which stays visible on failure until
                    // the next load.
                    tvLoading.text = "Failed to load notifications"
                }
            }
        }
    }

    private fun markAllRead() {
        val token = session.getToken() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                ApiClient.markNotificationsRead(token)
                // The reload is posted to Main because loadNotifications touches views before it
                // launches its own IO coroutine.
                withContext(Dispatchers.Main) { loadNotifications() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@NotificationsActivity, "Failed to mark notifications as read", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The adapter is a read-only view over the activity's mutable list, and positions index it
     * directly.
     */
    inner class NotifAdapter(private val items: List<Notification>) :
        RecyclerView.Adapter<NotifAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.tvTitle)
            val message: TextView = view.findViewById(R.id.tvMessage)
            val date: TextView = view.findViewById(R.id.tvDate)
            val dot: View = view.findViewById(R.id.unreadDot)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val notif = items[position]
            holder.title.text = notif.title
            holder.message.text = notif.message
            // This keeps the first 16 characters and swaps "T" for a space, so a timestamp shaped
            // "YYYY-MM-DDTHH:MM:SS" shows as "YYYY-MM-DD HH:MM".
            holder.date.text = notif.createdAt.take(16).replace("T", " ")
            // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows stay
            // aligned.
            holder.dot.visibility = if (notif.isRead) View.INVISIBLE else View.VISIBLE
        }

        override fun getItemCount() = items.size
    }
}
