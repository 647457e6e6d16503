/*
 * Shows a five-star rating dialog whose colors come from the PremiumHelper configuration and whose
 * state lives in RateViewModel. Star, submit, title and close clicks go to the view model, and the
 * submit, title and close clicks then dismiss the dialog. The view model answers through two
 * flows. uiStateFlow drives star selection, button visibility, enablement and submit text while
 * the fragment is started. eventFlow triggers one-shot actions such as opening Google Play,
 * contacting support or calling the completion listener. View references are filled in
 * onCreateDialog and must exist before applyColors and the collectors use them, and instances are
 * created and added through show.
 */
package rate.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import androidx.core.os.bundleOf

import com.telriro.premiumhelper.PremiumHelper

import androidx.core.content.ContextCompat

import fragments.BaseDialogFragment

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import logging.Logger

import com.norsaro.speedometergps.R.color as Colors
import com.norsaro.speedometergps.R.id as Ids
import com.norsaro.speedometergps.R.layout as Layouts
import com.norsaro.speedometergps.R.string as Strings

internal class RateBarDialog : BaseDialogFragment() {

    /**
     * Held only in memory, never in the arguments bundle, so a fragment the system recreates has
     * it null and FlowCompleted then notifies no one.
     */
    private var completeListener: RateResult.RateCompleteListener? = null

    private val viewModel: RateViewModel by viewModels()

    private val drawables = RateDrawables()
    /**
     * Read once when the fragment object is constructed, so this instance does not pick up later
     * configuration changes.
     */
    private val themeConfig = PremiumHelper.getInstance().configuration.rateColors()
    /**
     * Built from color resource ids and passed along with themeConfig whenever a button background
     * is drawn, for the submit view and for the enabled title.
     */
    private val buttonStyle = RateColors.Builder()
        .backgroundColor(Colors.rateButtonBackground)
        .rippleColor(Colors.rateButtonRipple)
        .strokeColor(Colors.rateButtonStroke)
        .textColor(Colors.rateButtonText)
        .build()

    /**
     * These stay null until onCreateDialog finds them; every use is null-safe, so a layout lacking
     * one of the ids simply skips that styling or listener.
     */
    private var ratingTitle: TextView? = null
    private var ratingDivider: View? = null
    private var ratingLabel: TextView? = null
    private var ratingSubtitle: TextView? = null
    private var ratingHint: TextView? = null
    private var closeButton: ImageView? = null
    private var ratingHeart: ImageView? = null
    private var ratingSubmit: TextView? = null

    /**
     * Each color block runs only when its configured color is non-null, so unset colors keep the
     * layout defaults; must run after onCreateDialog has assigned the views.
     */
    private fun applyColors() {
        ratingTitle?.apply {
            background = drawables.titleBackground(requireContext(), themeConfig)
        }
        ratingSubmit?.apply {
            background = drawables.buttonBackground(requireContext(), themeConfig, buttonStyle)
        }

        themeConfig.dividerColor?.let { color ->
            ratingDivider?.setBackgroundColor(
                ContextCompat.getColor(requireContext(), color)
            )
        }
        themeConfig.buttonTextColor?.let { color ->
            ratingSubmit?.setTextColor(
                drawables.textColor(requireContext(), color)
            )
        }
        themeConfig.accentColor?.let { accent ->
            val accentColor = ContextCompat.getColor(requireContext(), accent)
            // The hint color keeps the accent's RGB but replaces its alpha with 176 of 255, about
            // 69% opaque; for example, an accent of 0xFF2196F3 becomes 0xB02196F3.
            val hintColor = Color.argb(
                RATING_SUBTITLE_ALPHA,
                Color.red(accentColor),
                Color.green(accentColor),
                Color.blue(accentColor)
            )
            ratingLabel?.setTextColor(accentColor)
            ratingSubtitle?.setTextColor(hintColor)
            ratingHint?.setTextColor(hintColor)
            closeButton?.setColorFilter(hintColor)
            ratingHeart?.setColorFilter(accentColor)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 means no theme: missing arguments or a missing key fall back to it, and then the
        // default dialog style stays in place.
        val theme: Int = arguments?.getInt("theme", -1) ?: -1
        if (theme != -1) {
            setStyle(STYLE_NO_TITLE, theme)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        // Inflated without a parent because AlertDialog.setView attaches it later.
        val dialogView: View = inflater.inflate(Layouts.rate_bar_dialog, null)

        val ratingStar1 = dialogView.findViewById<ImageView>(Ids.star1)
        val ratingStar2 = dialogView.findViewById<ImageView>(Ids.star2)
        val ratingStar3 = dialogView.findViewById<ImageView>(Ids.star3)
        val ratingStar4 = dialogView.findViewById<ImageView>(Ids.star4)
        val ratingStar5 = dialogView.findViewById<ImageView>(Ids.star5)
        ratingLabel = dialogView.findViewById(Ids.ratingLabel)
        ratingSubtitle = dialogView.findViewById(Ids.ratingSubtitle)
        ratingTitle = dialogView.findViewById(Ids.ratingTitle)
        ratingHint = dialogView.findViewById(Ids.ratingHint)
        ratingSubmit = dialogView.findViewById(Ids.ratingSubmit)

        dialogView.findViewById<ImageView>(Ids.closeButton)?.apply {
            setOnClickListener { onCloseClick(it) }
            closeButton = this
        }

        ratingDivider = dialogView.findViewById(Ids.ratingDivider)
        ratingHeart = dialogView.findViewById(Ids.ratingHeart)

        ratingStar1?.apply {
            setOnClickListener {
                onRatingStar1Click(it)
            }
        }

        ratingStar2?.apply {
            setOnClickListener {
                onRatingStar2Click(it)
            }
        }

        ratingStar3?.apply {
            setOnClickListener {
                onRatingStar3Click(it)
            }
        }

        ratingStar4?.apply {
            setOnClickListener {
                onRatingStar4Click(it)
            }
        }

        ratingStar5?.apply {
            setOnClickListener {
                onRatingStar5Click(it)
            }
        }

        // Runs only after every view lookup above, so each view it styles is already assigned.
        applyColors()

        ratingSubmit?.apply {
            setOnClickListener { onSupportButtonClick(it) }
        }

        ratingTitle?.apply {
            setOnClickListener { onStoreButtonClick(it) }
        }

        ratingLabel?.apply {
            text = getString(Strings.rateLabelFormat, getString(Strings.rateLabelArgument))
        }

        // repeatOnLifecycle cancels collection when the fragment stops and restarts it on start,
        // re-rendering from the latest state each time.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiStateFlow.collect { state ->
                    ratingStar1?.isSelected = state.star1Selected
                    ratingStar2?.isSelected = state.star2Selected
                    ratingStar3?.isSelected = state.star3Selected
                    ratingStar4?.isSelected = state.star4Selected
                    ratingStar5?.isSelected = state.star5Selected

                    ratingTitle?.isEnabled = state.storeButtonEnabled
                    ratingTitle?.visibility =
                        if (state.showStoreButton) View.VISIBLE else View.GONE

                    ratingSubmit?.visibility =
                        if (state.showSupportButton) View.VISIBLE else View.GONE
                    // supportButtonText is a string resource id, resolved here on every emission.
                    ratingSubmit?.text = getString(state.supportButtonText)

                    // While the store button is enabled, its background switches from the title
                    // style set in applyColors to the button style.
                    if (state.storeButtonEnabled) {
                        updateSelectionUi()
                    }

                }
            }
        }

        // Unlike the state collector, events are collected for the whole fragment lifecycle, not
        // only while it is started.
        observeUiEvents(dialogView)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        // The transparent window leaves only the inflated layout's own backgrounds visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Reached by every dismissal path, including the close, submit and title clicks that call
        // dismissAllowingStateLoss, so the view model is told before the fragment goes away.
        viewModel.cancel()
        super.onDismiss(dialog)
    }

    /**
     * Gives the title the same button background and text color that applyColors gives the submit
     * view.
     */
    private fun updateSelectionUi() {
        ratingTitle?.apply {
            background = drawables.buttonBackground(requireContext(), themeConfig, buttonStyle)
        }
        themeConfig.buttonTextColor?.let { color ->
            ratingTitle?.setTextColor(drawables.textColor(requireContext(), color))
        }
    }

    private fun observeUiEvents(view: View) {
        viewModel.eventFlow.onEach { action ->
            when (action) {
                is RateUiEvent.SendToGooglePlay -> {
                    PremiumHelper.getInstance().storeRating().openGooglePlay(requireActivity(), action.withDelay)
                }

                is RateUiEvent.SendToSupport -> {
                    // If the host context is not an AppCompatActivity, the click below still
                    // happens but support is not contacted.
                    val activity = context as? AppCompatActivity
                    // Clicks the supportAction view when the layout has one, before opening the
                    // support contact.
                    view.findViewById<View>(Ids.supportAction)?.performClick()
                    activity?.let {
                        PremiumHelper.getInstance().support().contactSupport(
                            it,
                            action.supportEmail,
                            action.supportVipEmail
                        )
                    }
                }

                is RateUiEvent.FlowCompleted -> {
                    // This dialog always passes false as the second argument.
                    completeListener?.onRateComplete(action.rateUi, false)
                }
            }
        }.launchIn(lifecycleScope)
    }

    private fun onCloseClick(view: View) {
        dismissAllowingStateLoss()
    }

    private fun onRatingStar1Click(view: View) {
        viewModel.selectStar1()
    }

    private fun onRatingStar2Click(view: View) {
        viewModel.selectStar2()
    }

    private fun onRatingStar3Click(view: View) {
        viewModel.selectStar3()
    }

    private fun onRatingStar4Click(view: View) {
        viewModel.selectStar4()
    }

    private fun onRatingStar5Click(view: View) {
        viewModel.selectStar5()
    }

    /**
     * The view model is told first; dismissal then reaches onDismiss and viewModel.cancel().
     */
    private fun onSupportButtonClick(view: View) {
        viewModel.onRate()
        dismissAllowingStateLoss()
    }

    private fun onStoreButtonClick(view: View) {
        viewModel.rateInStore()

        dismissAllowingStateLoss()
    }

    companion object {

        private const val RATING_SUBTITLE_ALPHA = 176

        fun show(
            fm: FragmentManager,
            theme: Int,
            source: String?,
            completeListener: RateResult.RateCompleteListener?
        ) {
            val rateDialog = RateBarDialog()
            rateDialog.completeListener = completeListener
            // A null source is stored as an empty string, so the argument is never null.
            rateDialog.arguments = bundleOf("theme" to theme, "rate_source" to (source ?: ""))

            // commitAllowingStateLoss permits adding after state is saved; an
            // IllegalStateException from the manager is logged rather than thrown, so the dialog
            // just does not appear.
            try {
                fm.beginTransaction().apply {
                    add(rateDialog, "RATE_DIALOG")
                    commitAllowingStateLoss()
                }
            } catch (e: IllegalStateException) {
                Logger.e(e, "Failed to show rate dialog")
            }
        }
    }
}
