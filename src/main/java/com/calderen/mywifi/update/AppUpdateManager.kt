package com.calderen.mywifi.update

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.appupdate.AppUpdateManager as StoreUpdateManager

/**
 * Asks the store whether a newer version is out and, when one is, starts the store's immediate
 * update flow.
 */
object AppUpdateManager {

    const val UPDATE_REQUEST_CODE = 500

    /** The store's manager. Null means the real one from the factory; a test hands in a fake. */
    var storeManager: StoreUpdateManager? = null

    fun checkForUpdate(activity: Activity) {
        val manager = storeManager ?: AppUpdateManagerFactory.create(activity)
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                manager.startUpdateFlowForResult(
                    info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), UPDATE_REQUEST_CODE
                )
            }
        }
    }
}
