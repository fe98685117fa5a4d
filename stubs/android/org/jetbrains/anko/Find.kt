/*
 * Stand-in for Anko's find and findOptional (org.jetbrains.anko), which the app imports and no
 * registry serves here: only the two functions that the app calls, on a View receiver.
 */
package org.jetbrains.anko

import android.view.View

/** The child view with this id, cast to T; throws when there is none or it is not a T. */
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

/** The child view with this id as a T, or null when there is none or it is not a T. */
inline fun <reified T : View> View.findOptional(id: Int): T? = findViewById<View>(id) as? T
