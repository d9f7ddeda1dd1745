package com.privinix.bikeagent.admin

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.UserManager

/**
 * Device owner policies. MainActivity calls this on every launch and state evaluation once it is
 * device owner, so each call sets the same state again.
 */
object PolicyEnforcer {

    fun applyAllPolicies(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = BikeDeviceAdminReceiver.getComponentName(context)

        // The permission steps are skipped for a device owner, so it grants them itself.
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        for (permission in permissions) {
            dpm.setPermissionGrantState(
                admin, context.packageName, permission,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            )
        }

        // Keep the tracker on its mobile link and installed.
        for (restriction in listOf(
            UserManager.DISALLOW_AIRPLANE_MODE,
            UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS,
            UserManager.DISALLOW_FACTORY_RESET,
        )) {
            dpm.addUserRestriction(admin, restriction)
        }
        dpm.setUninstallBlocked(admin, context.packageName, true)
    }
}
