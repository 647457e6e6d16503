package compat

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes

object ColorCompat {
    @ColorInt
    fun getColor(context: Context, @ColorRes id: Int): Int = context.getColor(id)
}
