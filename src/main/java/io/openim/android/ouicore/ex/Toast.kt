/*
 * Shows a Toast at once; duration takes Toast.LENGTH_SHORT or LENGTH_LONG.
 */
package io.openim.android.ouicore.ex

import android.content.Context
import android.widget.Toast

fun toast(context: Context, message: String, duration: Int) = Toast.makeText(context, message, duration).show()
