/*
 * Robolectric helpers that tests and StartApp share. screenView and statusText read the setup
 * screen by child position inside its ScrollView and LinearLayout. runStartedServices drains the
 * application's queue of started services, running each CommandExecutionService to its own
 * stopSelf. acceptPrompt plays a person accepting a screen started for a result by updating the
 * matching shadows.
 */
package com.privinix.bikeagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part that tests and StartApp share: reading the screen and running started services. */

/** The setup screen's views in the order MainActivity adds them: status, url, vehicle, code, buttons. */
fun MainActivity.screenView(index: Int): View =
    ((findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout)
        .getChildAt(index)

/**
 * Throws ClassCastException if child 0 is not a TextView.
 */
fun MainActivity.statusText(): String = (screenView(0) as TextView).text.toString()

/**
 * Runs each started CommandExecutionService until it stops itself, calling [whileRunning] as it
 * waits (a test feeds GPS fixes there). Answers how many ran.
 */
fun runStartedServices(whileRunning: () -> Unit = {}): Int {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var count = 0
    while (true) {
        // The loop ends only when nothing is left in the queue, so a service started while another
        // ran is taken on a later pass.
        val intent = app.nextStartedService ?: return count
        // Fails the test if any other service was started.
        assertEquals(CommandExecutionService::class.java.name, intent.component?.className)
        // ++count also serves as the startId, so the first service gets 1 and the second 2.
        val controller = Robolectric.buildService(CommandExecutionService::class.java, intent).create()
            .startCommand(0, ++count)
        var waits = 0
        // Each wait sleeps 50 ms, so 1200 waits make the one-minute limit; idling the main looper
        // after whileRunning lets posted work, such as handling of a fed fix, run before the next
        // check.
        while (!shadowOf(controller.get()).isStoppedBySelf) {
            if (++waits > 1200) fail("CommandExecutionService did not stop within a minute")
            whileRunning()
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Reached only once the service has stopped itself, so each service is destroyed before
        // the next intent is taken.
        controller.destroy()
    }
}

/**
 * Accepts a screen that the app started for a result, as a person would: grants the requested
 * permissions, exempts the app from battery optimisations, activates the device admin. Answers the
 * result data to hand back.
 */
fun acceptPrompt(context: Context, prompt: Intent): Intent? {
    when (prompt.action) {
        PackageManager.ACTION_REQUEST_PERMISSIONS -> {
            // Throws if the request carries no permission names.
            val names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
            // Mirrors the system's answer: every requested name paired with PERMISSION_GRANTED,
            // e.g. two names give two GRANTED entries.
            return Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        }
        // This case and the device admin case return null data, while the caller still reports
        // RESULT_OK.
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS ->
            shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .setIgnoringBatteryOptimizations(context.packageName, true)
        DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN ->
            shadowOf(context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .setActiveAdmin(prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java)!!)
    }
    // Any other action changes no shadow, yet the caller still hands back RESULT_OK with this
    // null.
    return null
}
