/*
 * Drives a paywall screen: it picks its theme and layout, styles the price, timer, call-to-action
 * and legal views for either a one-time-offer mode or a regular mode, and shows purchase data when
 * it arrives. One-time-offer mode holds when the view model reports an offer available and not
 * start-like-a-pro. The price, old-price, timer and CTA-text styling, the badge and the trial
 * banner all branch on that same test. onCreate builds a PaywallPresenter from this activity and
 * the view model, then runs the setup steps. onSuccess, onLoading and onError later fill the views
 * and toggle the loading indicator, while inset and focus handling adjust margins and fullscreen
 * from a PremiumHelper configuration flag.
 */
package app.premium.ui

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.telriro.premiumhelper.PremiumHelper
import events.PaywallEvents
import rating.RateHelper
import kotlinx.coroutines.launch
import premium.delegate.PaywallPresenter
import loader.PaywallLoader
import com.norsaro.speedometergps.R.attr as PremiumAttrs
import com.norsaro.speedometergps.R.dimen as PremiumDimens
import com.norsaro.speedometergps.R.id as PremiumIds
import config.ConfigKeys
import com.norsaro.speedometergps.R.string as PremiumStrings
import com.norsaro.speedometergps.R.style as PremiumStyles
import theme.ThemeColors
import screen.PaywallScreen
import display.FullscreenHelper

/**
 * The class is abstract, so a subclass supplies the concrete screen. The view model's
 * getContentView chooses the layout, and any of the views looked up below may be absent from it.
 */
abstract class PremiumActivity : AppCompatActivity(),
    PaywallPresenter.View<PhPremiumUiSuccess>,
    PaywallLoader.Callback,
    PaywallScreen {

    /**
     * View model backing this paywall screen.
     */
    open val viewModel: PremiumViewModel by viewModels()

    /**
     * Set once in onCreate. The presenter receives this activity in two argument positions, plus
     * the view model.
     */
    private lateinit var paywallPresenter: PaywallPresenter<PhPremiumUiSuccess>

    /**
     * Timer view element (Optional)
     */
    protected val timerView: TextView? by lazy { findViewById(PremiumIds.timerView) }

    /**
     * Price view element (Optional)
     */
    protected val priceView: TextView? by lazy { findViewById(PremiumIds.priceView) }

    /**
     * Old price view element (Optional)
     */
    protected val oldPriceView: TextView? by lazy { findViewById(PremiumIds.oldPriceView) }

    /**
     * Cta button view element (Optional)
     */
    protected val ctaButtonView: TextView? by lazy { findViewById(PremiumIds.ctaButton) }

    /**
     * Close button view element (Optional)
     */
    protected val closeButton: View? by lazy { findViewById(PremiumIds.closeButton) }

    /**
     * Legal view element (Optional)
     */
    protected val legalTextView: TextView? by lazy { findViewById(PremiumIds.legalTextView) }

    /**
     * Loading view element (Optional)
     */
    protected val loadingView: View? by lazy { findViewById(PremiumIds.loading) }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the inflated layout
        // resolves the paywall theme's attributes.
        applyThemeOverride()
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        // Inflating here must precede the first read of any lazy view field, or that field caches
        // null for the activity's lifetime.
        setContentView(viewModel.getContentView())

        paywallPresenter = PaywallPresenter(this, viewModel, this)
        setupCloseClick()
        updateBadgeVisibility()
        updateCtaText()
        // updateTimerStyle runs before observeTimer, so the default timer text is in place until
        // the first non-null value arrives.
        updateTimerStyle()
        updatePriceStyle()
        updateOldPriceStyle()
        updateTrialBanner()
        setupCtaClick()
        enableLegalLinks()
        installInsetsListener()
        showRateDialogIfPossible()
        observeTimer()

        viewModel.checkContrast(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Fullscreen is requested only while the window has focus and the configuration flag is
        // on. Losing focus always passes false.
        FullscreenHelper.setFullscreen(this, hasFocus && isFullscreenPaywall())
    }

    private fun applyThemeOverride() {
        // Use the theme referenced by the paywall style, falling back to the style itself
        val paywallStyle = PremiumStyles.paywall
        val attributes = obtainStyledAttributes(
            paywallStyle,
            intArrayOf(PremiumAttrs.themeOverride)
        )
        // -1 is returned when the style lacks themeOverride. Only a positive id is used; otherwise
        // the paywall style itself becomes the theme.
        val newThemeId = attributes.getResourceId(0, -1)
        setTheme(if (newThemeId > 0) newThemeId else paywallStyle)
        attributes.recycle()
    }

    private fun installInsetsListener() {
        // The listener goes on the layout's root, the first child of the content frame. With no
        // child, no listener is set and the margins stay as inflated.
        val root = (findViewById<ViewGroup>(android.R.id.content))?.getChildAt(0) ?: return

        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            applyInsets(insets)
        }
    }

    private fun applyInsets(insets: WindowInsetsCompat): WindowInsetsCompat {
        // Bar and keyboard insets are combined, so each edge takes the largest of them; for
        // example, an open keyboard dominates the bottom value.
        val systemBarAndImeInsets = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
        )

        closeButton?.let { button ->
            val margin = button.layoutParams as ViewGroup.MarginLayoutParams
            // Margins are assigned, not added, so repeated inset passes do not accumulate. For
            // example, a 63px status bar with a 48px contentMargin gives a 111px top margin.
            margin.topMargin = systemBarAndImeInsets.top +
                resources.getDimensionPixelSize(PremiumDimens.contentMargin)
            button.layoutParams = margin
        }

        // A fullscreen paywall ignores the bottom inset, so the legal text's bottom margin is
        // contentMargin alone.
        val bottomInset = if (isFullscreenPaywall()) 0 else systemBarAndImeInsets.bottom

        legalTextView?.let { legal ->
            val margin = legal.layoutParams as ViewGroup.MarginLayoutParams
            margin.bottomMargin = bottomInset +
                resources.getDimensionPixelSize(PremiumDimens.contentMargin)
            legal.layoutParams = margin
        }

        // Returning CONSUMED stops the insets from reaching the root's children, so only these two
        // margins react to them.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * The flag is read from configuration on every call, so inset and focus handling see its
     * current value.
     */
    private fun isFullscreenPaywall(): Boolean =
        PremiumHelper.getInstance().configuration.get(ConfigKeys.PH_IS_PAYWALL_FULLSCREEN)

    private fun showRateDialogIfPossible(){
        with(RateHelper(this)) {
            // No dialog is shown when RateHelper returns no prompt.
            getPrompt()?.let { prompt ->
                show(this@PremiumActivity, prompt)
            }
        }
    }

    private fun observeTimer() {
        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED and restarts on each
            // return to that state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.timerText.collect {
                    // Null values are skipped, which keeps the previous text, such as the default
                    // set in updateTimerStyle.
                    if (it != null) timerView?.text = it
                }
            }
        }
    }

    private fun setupCloseClick() {
        closeButton?.setOnClickListener { onCloseClicked(it) }
    }

    private fun onCloseClicked(view: View) {
        viewModel.close()
    }

    private fun updateBadgeVisibility() {
        val badge = findViewById<ImageView?>(PremiumIds.badge) ?: return
        // The badge is hidden only in one-time-offer mode. Any other combination, including
        // start-like-a-pro with an offer, shows it.
        badge.visibility = if (!viewModel.isStartLikeAPro() && viewModel.isOneTimeOfferAvailable()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun setupCtaClick() {
        val ctaButtonView = ctaButtonView ?: return
        ctaButtonView.setOnClickListener { onCtaClicked(it) }
    }

    private fun onCtaClicked(view: View) {
        viewModel.startPurchase(this)
    }

    private fun updateTrialBanner() {
        val trialBanner = findViewById<TextView?>(PremiumIds.trialBanner) ?: return
        // The banner appears only in one-time-offer mode and is otherwise removed from layout with
        // GONE.
        if (viewModel.isOneTimeOfferAvailable() && !viewModel.isStartLikeAPro()) {
            trialBanner.setText(getString(PremiumStrings.trialBanner))
            trialBanner.visibility = View.VISIBLE
        } else {
            trialBanner.visibility = View.GONE
        }
    }

    private fun updateOldPriceStyle() {
        val oldPriceView = oldPriceView ?: return
        // OR keeps whatever paint flags the view already has while adding strike-through.
        oldPriceView.paintFlags = oldPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        // One-time-offer screens (not start-like-pro) get a fixed 16sp instead of the styled size.
        if (viewModel.isOneTimeOfferAvailable() && !viewModel.isStartLikeAPro()) {
            oldPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            return
        }

        val array = obtainStyledAttributes(
            PremiumStyles.paywall,
            intArrayOf(PremiumAttrs.textSize)
        )
        // A missing or non-positive size falls back to 12sp; the dimension is read and applied in
        // pixels.
        val textSize = array.getDimension(0, -1f)
            .takeIf { it > 0f } ?: TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        array.recycle()
        // Pixels are used because textSize is already converted. For example, a missing attribute
        // at a scaled density of 2 yields 24px, not 12.
        oldPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    private fun updatePriceStyle() {
        val priceView = priceView ?: return
        // Same sizing rule as updateOldPriceStyle: 16sp in one-time-offer mode, otherwise the
        // style's textSize or 12sp, but without strike-through.
        if (viewModel.isOneTimeOfferAvailable() && !viewModel.isStartLikeAPro()) {
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            return
        }

        val array = obtainStyledAttributes(
            PremiumStyles.paywall,
            intArrayOf(PremiumAttrs.textSize)
        )
        val textSize = array.getDimension(0, -1f)
            .takeIf { it > 0f } ?: TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        array.recycle()
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    private fun updateTimerStyle() {
        val timerView = timerView ?: return
        if (viewModel.isOneTimeOfferAvailable() && !viewModel.isStartLikeAPro()) {
            // The color comes from the theme's textColor attribute, falling back to black when it
            // cannot be resolved.
            timerView.setTextColor(
                ThemeColors.getColorOrDefault(
                    this,
                    PremiumAttrs.textColor,
                    Color.BLACK
                )
            )
            timerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38f)
            // Passing the current typeface with a style keeps its family while requesting bold.
            timerView.setTypeface(timerView.typeface, Typeface.BOLD)
            return
        }

        // Outside the one-time offer the timer shows fixed default text; updates from observeTimer
        // may still replace it.
        timerView.setText(PremiumStrings.timerDefault)
        timerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        timerView.setTypeface(timerView.typeface, Typeface.NORMAL)
    }


    private fun enableLegalLinks() {
        // Without this movement method, links produced by HtmlCompat in buildTermsText would not
        // respond to taps.
        legalTextView?.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun updateCtaText() {
        // This label is separate from ctaButtonView, whose text onSuccess replaces from the
        // state's string resource.
        val ctaText = findViewById<TextView?>(PremiumIds.ctaText) ?: return
        if (viewModel.isOneTimeOfferAvailable() && !viewModel.isStartLikeAPro()) {
            ctaText.setText(PremiumStrings.startTrialCta)
        } else {
            ctaText.setText(PremiumStrings.buyCta)
        }
    }

    private fun buildTermsText(
        state: PhPremiumUiSuccess
    ): CharSequence {
        // Empty in one-time-offer mode; otherwise the secondary legal string.
        val secondaryTerms = if (state.isOneTimeOfferAvailable && !state.isStartLikeAPro) {
            ""
        } else {
            getString(PremiumStrings.secondaryLegalText)
        }

        // The format string receives the terms URL, then the privacy URL. Legacy HTML parsing
        // turns its markup into spans.
        val primaryTermsHtml = getString(
            PremiumStrings.legalTermsFormat,
            state.termsUrl,
            state.privacyUrl
        )

        val primaryTerms = HtmlCompat.fromHtml(primaryTermsHtml, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // The space is inserted only when secondary text exists, so primary and secondary terms
        // never run together.
        val separator = if (secondaryTerms.isNotEmpty()) " " else ""

        // Only start-like-a-pro states show the linked primary terms, as primary, space,
        // secondary. In one-time-offer mode the result is empty. In the remaining case it is the
        // secondary text alone, without links.
        return if (state.isStartLikeAPro) {
            TextUtils.concat(primaryTerms, separator, secondaryTerms)
        } else {
            secondaryTerms
        }
    }

    override fun onSuccess(data: PhPremiumUiSuccess) {
        // A null price or old price clears that view's text rather than keeping the previous
        // value.
        priceView?.text = data.priceText
        oldPriceView?.text = data.oldPriceText
        ctaButtonView?.text = getString(data.ctaButtonText)
        legalTextView?.text = buildTermsText(data)
        loadingView?.isVisible = false
        // Marks the paywall as shown in PremiumHelper preferences each time data arrives, after
        // the views are filled.
        PaywallEvents.markShown(PremiumHelper.getInstance().preferences)
    }

    override fun onLoading() {
        loadingView?.isVisible = true
    }

    override fun onError(error: Exception) {
        // Errors only hide the loading view; the other views keep whatever text they already had.
        loadingView?.isVisible = false
    }

}
