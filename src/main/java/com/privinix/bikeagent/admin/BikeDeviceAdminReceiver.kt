package com.privinix.bikeagent.admin

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/** The app's device admin; device owner when provisioned so. */
class BikeDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun getComponentName(context: Context): ComponentName =
            ComponentName(context.applicationContext, BikeDeviceAdminReceiver::class.java)
    }
}
