/*
 * Visibility shorthands; gone, unlike INVISIBLE, also frees the view's layout space.
 */
package com.telrotro.shybase.utils

import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.visibleOrGone(show: Boolean) = if (show) visible() else gone()
