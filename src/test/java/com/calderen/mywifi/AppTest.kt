package com.calderen.mywifi

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.stubs.ProviderApiStub
import com.calderen.mywifi.update.AppUpdateManager
import com.calderen.mywifi.utils.SessionManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the app under Robolectric against the provider's stand-in from stubs/, on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        private var running: ProviderApiStub? = null
        val stub: ProviderApiStub
            get() = running ?: ProviderApiStub(0).also {
                System.setProperty("mywifi.api.url", it.baseUrl())
                System.setProperty("mellalix.pay.url", it.baseUrl())
                running = it
            }
    }

    /** Runs [block] while the provider's server can't be reached, then brings it back. */
    fun whileServerDown(block: () -> Unit) {
        val port = java.net.URI(stub.baseUrl()).port
        stub.stop()
        try { block() } finally { running = ProviderApiStub(port) }
    }

    /** Waits until the screen's list has loaded and shows. */
    fun loadedList(screen: Activity, id: Int): androidx.recyclerview.widget.RecyclerView {
        val list = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(id)
        waitFor("list") { list.isShown }
        return list
    }

    /** Lays the list out and gives its rows. */
    fun rows(list: androidx.recyclerview.widget.RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    val app get() = RuntimeEnvironment.getApplication()
    val session get() = SessionManager(app)
    lateinit var updates: FakeAppUpdateManager

    @Before
    fun startFresh() {
        stub.reset()
        updates = FakeAppUpdateManager(app)
        AppUpdateManager.storeManager = updates
    }

    /** Signs in through ApiClient and stores the account, as the login screen does. */
    fun signIn(phone: String, password: String, index: Int = 0) {
        val accounts = ApiClient.login(phone, password).accounts!!
        session.saveAccounts(accounts)
        session.switchAccount(accounts[index])
    }

    /** Idles the main looper until the condition holds, while background calls land. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    inline fun <reified T : Activity> launch(intent: Intent = Intent(app, T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.shown(id: Int): Boolean = findViewById<View>(id).isShown

    /** Waits for a dialog to show whose texts include [title], and gives all of its texts. */
    fun dialogWith(title: String): String {
        var texts = ""
        waitFor("dialog $title") {
            val dialog: Dialog? = ShadowDialog.getLatestDialog()
            texts = if (dialog != null && dialog.isShowing) textsOf(dialog.window!!.decorView) else ""
            texts.contains(title)
        }
        return texts
    }

    fun textsOf(view: View): String = when {
        view is TextView && view.isShown -> view.text.ifEmpty { view.hint ?: "" }.toString().let { if (it.isEmpty()) it else it + "\n" }
        view is ViewGroup -> (0 until view.childCount).joinToString("") { textsOf(view.getChildAt(it)) }
        else -> ""
    }

    /** Hands the result that [from] set back to [to], which started it. */
    fun passResult(from: Activity, to: Activity, request: Intent) {
        val result = shadowOf(from)
        shadowOf(to).receiveResult(request, result.resultCode, result.resultIntent)
    }
}
