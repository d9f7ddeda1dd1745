/*
 * Drives MainActivity under Robolectric from launch to rest, starting it from a launcher intent,
 * or from a VIEW intent when the link property is set. The loop then prints the status text and
 * answers each screen the activity opened for a result through acceptPrompt. Once no prompt waits,
 * it runs started services through runStartedServices. It stops when neither prompts nor services
 * remain.
 */
package com.privinix.bikeagent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on Robolectric, its host here: `mvn -q test -Dtest=StartApp`, optionally with
 * `-Dlink='bikeagent://provision?serverUrl=…&vehicleId=…&code=…'`. Accepts every prompt as a
 * person would, runs each service the app starts until it stops, prints the screen after each step.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val link = System.getProperty("link")
        val intent = if (link.isNullOrBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val screen = shadowOf(activity)
        var servicesRan = false
        var returned = false
        while (true) {
            println(activity.statusText())
            // Prompts are handled before services; continue restarts the loop so the screen is
            // printed again after each answer.
            val prompt = screen.nextStartedActivityForResult
            if (prompt != null) {
                screen.receiveResult(prompt.intent, Activity.RESULT_OK, acceptPrompt(activity, prompt.intent))
                continue
            }
            if (runStartedServices() > 0) {
                servicesRan = true
                continue
            }
            // The app went headless: the person comes back once to look at the screen.
            if (!servicesRan || returned) break
            returned = true
            controller.pause().resume()
        }
    }
}
