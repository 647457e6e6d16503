/*
 * Launches the manifest's launcher activity as the system would, then prints a readable report.
 * The report gives the application class, the screen class, every shown text view in the view tree
 * and the latest toast.
 */
package com.norsaro.speedometer

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Starts the app as its host would: the manifest's launcher activity, then prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails here if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        println("Application: ${app.javaClass.name}")
        println("Screen: ${type.name}")
        printTexts(activity.window.decorView, "  ")
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }

    private fun printTexts(view: View, indent: String) {
        if (view is TextView && view.isShown) println("$indent${view.javaClass.simpleName}: ${view.text}")
        // Each level of nesting adds two spaces of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), "$indent  ")
    }
}
