/*
 * Runs the LauncherScreen test through JUnitCore from a plain main method, so the launch check can
 * be started as a program. Failure traces are printed, and the process exits with 1 on any failure
 * and 0 otherwise. The test reads the launcher activity from the manifest and starts it in
 * Robolectric. It then prints the backend's URL and every non-blank text on the screen.
 */
package com.norrilia

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

/**
 * The start: the backend stand-in on 127.0.0.1, then the manifest's launcher activity in
 * Robolectric (the app's host here) pointed at it, and what its screen shows.
 */
object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LauncherScreen::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class LauncherScreen {
    @Test
    fun show() {
        println("Backend stand-in: " + Stub.backend.url)
        val context = RuntimeEnvironment.getApplication()
        // Fails here if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(type, Intent(launch)).setup().get()
        waitUntil(2000) { true }
        println("Launched ${type.name}; the screen shows:")
        activity.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
