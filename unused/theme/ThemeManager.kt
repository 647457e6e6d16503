/*
 * Loads PhTheme color sets saved as Gson JSON in a private preferences file and paints their
 * colors onto views of the premium and support screens. getCurrentTheme reads the night-mode bits
 * and picks the dark or light stored entry. The caller then hands that theme to the apply methods.
 * Color strings are parsed only when they are applied, with Color.parseColor.
 */
package theme

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.google.gson.Gson
import com.telriro.premiumhelper.support.ContactSupportActivity
import app.premium.ui.PremiumActivity
import res.ViewIds

class ThemeManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Only leaf views are colored: view groups are descended into but not tinted, image views get
     * a color filter, and only AppCompatTextView instances get text color and drawable tint. Other
     * leaves are left as they are.
     */
    private fun applyColorRecursively(view: View, mainColor: Int) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                applyColorRecursively(child, mainColor)
            }
        } else {
            when (view) {
                is ImageView -> {
                    view.setColorFilter(mainColor)
                }
                is AppCompatTextView -> {
                    view.setTextColor(mainColor)
                    applyCompoundDrawableTint(view, mainColor)
                }
            }
        }
    }

    /**
     * Each drawable is mutated before tinting so the tint does not spread to other views sharing
     * its state; empty drawable slots are null and skipped.
     */
    private fun applyCompoundDrawableTint(view: TextView, mainColor: Int) {
        val drawables = view.compoundDrawables
        for (drawable in drawables) {
            drawable?.let {
                DrawableCompat.setTint(DrawableCompat.wrap(it.mutate()), mainColor)
            }
        }
    }

    /**
     * Each color is applied only when present, so a theme missing one keeps the layout's value for
     * that part.
     */
    fun applyButtonTheme(activity: ContactSupportActivity, phTheme: PhTheme) {
        val button = activity.findViewById<Button>(ViewIds.pre_support_send)
        button?.let {
            phTheme.supportSendBtnBgColor?.let { bgColor ->
                ViewCompat.setBackgroundTintList(it, ColorStateList.valueOf(Color.parseColor(bgColor)))
            }
            phTheme.supportSendBtnTextColor?.let { textColor ->
                it.setTextColor(Color.parseColor(textColor))
            }
        }
    }

    /**
     * The root is the first child of the content frame; its background is set directly because the
     * recursive pass below never colors view groups.
     */
    fun applyActivityTheme(activity: PremiumActivity, phTheme: PhTheme) {
        val rootView = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        rootView.setBackgroundColor(Color.parseColor(phTheme.premiumBackgroundColor))

        val mainColor = Color.parseColor(phTheme.premiumIconsColor!!)
        activity.findViewById<ImageView?>(ViewIds.close_premium)?.setColorFilter(mainColor)
        // This pass also sets every text view to the icon color, so the specific text colors set
        // after it must stay after it to take effect.
        applyColorRecursively(rootView, mainColor)

        val tvCtaSubscribe = activity.findViewById<TextView>(ViewIds.tvCtaSubscribe)
        tvCtaSubscribe?.let {
            it.setTextColor(Color.parseColor(phTheme.premiumCtaTextColor))
            val colorStateList = ColorStateList.valueOf(Color.parseColor(phTheme.premiumCtaBackgroundColor))
            ViewCompat.setBackgroundTintList(it, colorStateList)
        }

        activity.findViewById<TextView?>(ViewIds.tvUserPoints)?.setTextColor(Color.parseColor(phTheme.premiumPrimaryTextColor))
        activity.findViewById<TextView?>(ViewIds.tvUserPoints)?.setTextColor(Color.parseColor(phTheme.premiumPrimaryTextColor))

        // These three views share the secondary text color, which also tints the progress bar
        // below.
        val texts = listOf(
            activity.findViewById<TextView>(ViewIds.textView44),
            activity.findViewById<TextView>(ViewIds.textView42),
            activity.findViewById<TextView>(ViewIds.textView41)
        )

        for (text in texts) {
            text.setTextColor(Color.parseColor(phTheme.premiumSecondaryTextColor))
        }

        activity.findViewById<ProgressBar>(ViewIds.progress_bar).indeterminateDrawable?.let {
            DrawableCompat.setTint(DrawableCompat.wrap(it), Color.parseColor(phTheme.premiumSecondaryTextColor))
        }
    }

    /**
     * Night mode selects the dark entry; anything else selects the light entry.
     */
    fun getCurrentTheme(): PhTheme? {
        return loadTheme((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    }

    /**
     * Returns null when nothing is stored under the chosen key; otherwise the JSON is parsed into
     * a new PhTheme.
     */
    fun loadTheme(isDark: Boolean) : PhTheme? {
        val key = if (isDark) "dark_theme" else "light_theme"
        val json = prefs.getString(key, null)
        return json?.let { gson.fromJson(it, PhTheme::class.java) }
    }
}
