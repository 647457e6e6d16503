/*
 * Shows a floating overlay that lists debug log entries in three categories, with tabs to switch
 * category, a text filter, buttons to clear and export logs, and a toggle that collapses it to its
 * header bar. The list is read from PremiumHelper's debugData, while clear, export and change
 * notifications go through debugDataManager. Typing into the filter feeds filterFlow, which is
 * collected with a debounce in a coroutine scope that exists only between attach and detach.
 * setLayoutBounds should run before show, since collapsing and expanding resize the existing
 * layoutParams.
 */
package app.logging

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import bl.DebugModeDialogBinding
import com.telriro.premiumhelper.PremiumHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The drag touch listener consumes touches without calling performClick, which is why this lint
 * check is suppressed.
 */
@SuppressLint("ClickableViewAccessibility")
internal class DebugModeDialog(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), DataChangeListener {

    private val binding = DebugModeDialogBinding.inflate(LayoutInflater.from(context), this, true)
    private val adapter = LogAdapter()
    /**
     * Selects which category list refreshList loads, and starts on the analytics tab.
     */
    private var filterType = LogCategory.ANALYTICS
    /**
     * Holds the raw filter text so that typing can be debounced before the list reloads.
     */
    private val filterFlow = MutableStateFlow("")

    private var minimized = false
    /**
     * The size recorded by setLayoutBounds, restored on expand; both stay 0 until that method
     * runs.
     */
    private var expandedWidth = 0
    private var expandedHeight = 0

    /**
     * The distance from the view's origin to the finger, captured on ACTION_DOWN so the view does
     * not jump to the finger.
     */
    private var touchOffsetX = 0f
    private var touchOffsetY = 0f

    private var shown = false
    /**
     * Created in onAttachedToWindow and cancelled in onDetachedFromWindow, so the filter collector
     * never outlives the window.
     */
    private var scope: CoroutineScope? = null

    internal var debugDataManager: LogController? = null


    init {
        setBackgroundColor(Color.argb(200, 0, 0, 0))
        isClickable = true
        isFocusable = true

        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(context)
            adapter = this@DebugModeDialog.adapter
        }

        binding.btnToggle.setOnClickListener { toggleMinimized() }
        binding.btnClear.setOnClickListener { onClearClick() }
        binding.btnCopy.setOnClickListener { onExportClick(context) }
        binding.btnAnalytics.setOnClickListener { onAnalyticsTabClick() }
        binding.btnNetwork.setOnClickListener { onNetworkTabClick() }
        binding.btnAds.setOnClickListener { onAdsTabClick() }

        setupFilterInput()
        setOnTouchListener { v, event -> onDragTouch(v, event) }
    }

    /**
     * Truncates toward zero; for example, 15 dp at density 1.75 gives 26.25, which becomes 26 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    fun show() {
        visibility = VISIBLE
        shown = true
        // Showing the overlay always reopens it expanded, even if it was collapsed when hidden.
        setMinimized(false)
        refreshIfExpanded()
    }

    fun hide() {
        visibility = GONE
        shown = false
    }

    fun isOverlayVisible(): Boolean = shown

    fun setLayoutBounds(width: Int, height: Int, x: Int, y: Int) {
        // Stored so that setMinimized can restore this size after a collapse.
        expandedWidth = width
        expandedHeight = height
        val params = LayoutParams(width, height).apply {
            leftMargin = x
            topMargin = y
        }
        layoutParams = params
    }

    private fun scrollToLastItem() {
        binding.recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    private fun toggleMinimized() {
        setMinimized(!minimized)
    }

    private fun onClearClick() {
        debugDataManager?.clear()
    }

    private fun onExportClick(context: Context) {
        debugDataManager?.exportLogs(context)
    }

    private fun onAnalyticsTabClick() {
        // The guard skips the reload when the current tab is clicked again.
        if (filterType != LogCategory.ANALYTICS) {
            filterType = LogCategory.ANALYTICS
            refreshList()
        }
    }

    private fun onNetworkTabClick() {
        if (filterType != LogCategory.NETWORK) {
            filterType = LogCategory.NETWORK
            refreshList()
        }
    }

    private fun onAdsTabClick() {
        if (filterType != LogCategory.ADS) {
            filterType = LogCategory.ADS
            refreshList()
        }
    }

    private fun onDragTouch(v: View, event: MotionEvent): Boolean {
        // While hidden, touches are not consumed.
        if (!shown) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // For example, with the view at x 100 and the finger at raw x 250, the offset is
                // -150; moving the finger to 300 then places the view at 150.
                touchOffsetX = v.x - event.rawX
                touchOffsetY = v.y - event.rawY
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // A zero duration moves the view at once, so it tracks the finger.
                v.animate()
                    .x(event.rawX + touchOffsetX)
                    .y(event.rawY + touchOffsetY)
                    .setDuration(0)
                    .start()
                return true
            }
        }
        // UP, CANCEL and other actions are not consumed.
        return false
    }

    private fun setMinimized(minimized: Boolean) {
        this.minimized = minimized

        // If no layoutParams exist yet, the flag is still updated but no resize or content change
        // happens.
        val params = layoutParams ?: return

        if (this.minimized) {
            binding.contentContainer.visibility = GONE
            binding.btnToggle.text = "Expand"
            params.width = LayoutParams.WRAP_CONTENT
            params.height = LayoutParams.WRAP_CONTENT
            setBackgroundColor(Color.argb(200, 63, 81, 181))
        } else {
            binding.contentContainer.visibility = VISIBLE
            binding.btnToggle.text = "Collapse"
            params.width = expandedWidth
            params.height = expandedHeight
            setBackgroundColor(Color.argb(200, 0, 0, 0))
            // A refresh is needed here because refreshIfExpanded skips reloading while the view is
            // collapsed.
            refreshList()
        }

        // Reassigning the params is what makes the new size take effect.
        layoutParams = params
    }

    private fun refreshIfExpanded() {
        if (minimized) return
        refreshList()
    }

    private fun refreshList() {
        val debugData = PremiumHelper.getInstance().debugData
        val categoryLogs = when (filterType) {
            LogCategory.ANALYTICS -> debugData.getAnalyticsLogs()
            LogCategory.NETWORK -> debugData.getNetworkLogs()
            LogCategory.ADS -> debugData.getAdsLogs()
        }

        val query = binding.edtFilter.text.toString().trim()
        // The match is case-sensitive; an empty query matches every entry.
        val filtered = categoryLogs.filter { entry -> entry.title.contains(query) }

        adapter.submitList(filtered)
        // Posted so that the scroll runs after the new list has been handed to the RecyclerView.
        binding.recyclerView.post { scrollToLastItem() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Dispatchers.Main keeps refreshList, which touches views, on the UI thread.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope?.launch {
            // If "abc" is typed quickly, only one refresh runs, 500 ms after the last key;
            // distinctUntilChanged drops repeated values. refreshList reads the edit text itself,
            // not the emitted value.
            filterFlow
                .debounce(500)
                .distinctUntilChanged()
                .map { it.trim() }
                .collectLatest { refreshList() }
        }
        // Registers for onDataChanged so that new or cleared logs reload the list.
        debugDataManager?.addListener(this)
        refreshIfExpanded()
    }

    override fun onDataChanged() {
        // Posting runs the refresh from the view's message queue rather than inside the manager's
        // callback.
        post { refreshIfExpanded() }
    }

    override fun onDetachedFromWindow() {
        // Stops the debounced collector and unregisters the listener, so no refresh runs after
        // detach.
        scope?.cancel()
        scope = null
        debugDataManager?.removeListener(this)
        super.onDetachedFromWindow()
    }

    private fun setupFilterInput() {
        binding.edtFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Every keystroke pushes the untrimmed text; trimming happens later in the flow
                // and in refreshList.
                filterFlow.value = s.toString()
            }

            override fun afterTextChanged(
                s: Editable?
            ) {
            }
        })
    }
}
