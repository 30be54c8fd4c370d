package com.calderen.mywifi

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.EditText
import com.calderen.mywifi.ui.login.LoginActivity
import com.calderen.mywifi.update.AppUpdateManager
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test (surefire's default run leaves it out): does the host's part and no more.
 * Launches MainActivity under Robolectric with no stored session, against the provider's stand-in
 * on this machine, follows the activities that it starts, signs in as the demo customer through
 * the login screen, and prints each screen's texts and saves it as a PNG under target/.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h760dp-xhdpi")
class AppStart : AppTest() {

    private fun follow(from: Activity): Activity {
        val next = shadowOf(from).nextStartedActivity
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    private fun show(activity: Activity, name: String) {
        waitFor { true }
        val root = activity.window.decorView
        println("== Showing ${activity.javaClass.simpleName}\n" + textsOf(root).trimEnd())
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${png.path}")
    }

    @Test
    fun start() {
        AppUpdateManager.storeManager = null
        val login = follow(Robolectric.buildActivity(MainActivity::class.java).setup().get()) as LoginActivity
        show(login, "login")

        login.findViewById<EditText>(R.id.etPhone).setText("9000000001")
        login.findViewById<EditText>(R.id.etPassword).setText("asha@123")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor("sign-in") { login.isFinishing }
        val dashboard = follow(login)
        waitFor("unread badge") { dashboard.shown(R.id.tvNotifBadge) }
        show(dashboard, "dashboard")
    }
}
