/*
 * Renders a JSON layout through DynamicLayoutWithVariables in a Compose UI test. The JSON is
 * decoded into RemoteModifier, wrapped in LayoutWithVariables and shown under a LocalDarkMode
 * value, with one global variable and an onEvent that records each event. The tests then read
 * texts, semantics bounds, laid-out text styles and captured pixels. One test only decodes
 * numbers, without rendering.
 */
package app.remote.modifier

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import kotlinx.serialization.decodeFromString
import layouts.LayoutWithVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import serialization.JsonProvider

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DynamicLayoutTest {

    /**
     * The title's layout variable replaces its default, and render's global variable replaces the
     * cta default. Colours come as "light|dark" pairs, a missing image file must still carry its
     * description, and an unknown type must render neither itself nor its children.
     */
    private val layoutJson = """
    {
      "defaults": {"title": {"value": "Default title"}, "cta": {"value": "Go"}},
      "variables": {"title": {"type": "String", "value": "Go Premium"}},
      "layout": {"type": "Column", "fillMaxSize": true, "verticalScroll": true, "children": [
        {"type": "Text", "content": "{title}", "color": "#FF0000|#00FF00", "fontFamily": "roboto"},
        {"type": "Row", "children": [
          {"type": "Text", "content": "Left", "weight": 1,
           "textStyle": {"fontWeight": "Bold", "fontStyle": "Italic", "textDecoration": "underline", "textAlign": "Center"}},
          {"type": "Spacer", "width": 8},
          {"type": "Image", "src": "file:///missing.png", "contentDescription": "logo", "size": 24}
        ]},
        {"type": "Box", "contentAlignment": "Center", "children": [
          {"type": "GradientBox", "gradientType": "Horizontal", "endX": 400, "colors": ["#000000", "#FFFFFF"], "height": 40, "fillMaxWidth": true},
          {"type": "Text", "content": "On gradient"}
        ]},
        {"type": "Button", "onClick": "purchase", "children": [{"type": "Text", "content": "{cta}"}]},
        {"type": "HorizontalPager", "indicator": {"type": "Dots", "activeDotColor": "#FFFFFF|#000000"},
         "children": [{"type": "Text", "content": "Page one"}, {"type": "Text", "content": "Page two"}]},
        {"type": "FeaturesTable", "paddingBetweenPremiumBasic": 16,
         "featureList": [{"name": "No ads", "isPro": true}, {"name": "Themes"}],
         "premiumHeader": {"type": "Text", "content": "PRO"}, "basicHeader": {"type": "Text", "content": "FREE"},
         "supportedIcon": {"type": "Text", "content": "yes"}, "unSupportedIcon": {"type": "Text", "content": "no"},
         "featureChildren": [{"type": "Text", "content": "{params#name}"}]},
        {"type": "Unknown", "content": "hidden", "children": [{"type": "Text", "content": "hidden child"}]}
      ]}
    }
    """

    /**
     * Collects the strings that onEvent receives during a test.
     */
    private val events = mutableListOf<String>()

    private fun ComposeUiTest.render(dark: Boolean = false) {
        // Decoded anew on each render, so every composition starts from the same layout.
        val layout = LayoutWithVariables(JsonProvider.get().decodeFromString<RemoteModifier>(layoutJson))
        setContent {
            CompositionLocalProvider(LocalDarkMode provides dark) {
                DynamicLayoutWithVariables(
                    layout,
                    globalVariables = mapOf("cta" to mapOf("value" to "Buy for 1 USD")),
                    onEvent = { events += it },
                )
            }
        }
    }

    private fun ComposeUiTest.textStyle(text: String): TextStyle {
        val results = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult semantics action fills the list with the style actually laid
        // out; single() expects exactly one text under that node.
        onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single().layoutInput.style
    }

    @Test
    fun rendersTextsAndStructureAndSkipsUnknownTypes() = runComposeUiTest {
        render()

        // Layout variables win over defaults, global variables over both; "#" walks into params.
        listOf("Go Premium", "Left", "On gradient", "Buy for 1 USD", "Page one", "PRO", "FREE", "No ads", "Themes")
            .forEach { onNodeWithText(it).assertExists() }
        onNodeWithContentDescription("logo").assertExists()
        // The substring match covers both "hidden" and "hidden child", so neither the unknown node
        // nor its child may render.
        onNodeWithText("hidden", substring = true).assertDoesNotExist()
        // The named font family is loaded from the app's fonts.
        waitUntil(timeoutMillis = 5_000) { textStyle("Go Premium").fontFamily != null }

        // Premium column shows the supported icon on every row, the basic column the unsupported one on pro rows.
        assertEquals(3, onAllNodesWithText("yes").fetchSemanticsNodes().size)
        // Two features give two premium "yes" cells. In the basic column, the pro "No ads" gets
        // "no" and "Themes" gets "yes", so the totals are three and one.
        assertEquals(1, onAllNodesWithText("no").fetchSemanticsNodes().size)
        val pro = onNodeWithText("PRO").fetchSemanticsNode().boundsInRoot
        val free = onNodeWithText("FREE").fetchSemanticsNode().boundsInRoot
        // The gap between the headers is at least the 16 given as paddingBetweenPremiumBasic.
        assertTrue("basic header sits right of premium header", free.left >= pro.right + 16)
        val noAds = onNodeWithText("No ads").fetchSemanticsNode().boundsInRoot
        val themes = onNodeWithText("Themes").fetchSemanticsNode().boundsInRoot
        assertTrue("rows are stacked under the headers", pro.bottom <= noAds.top && noAds.bottom <= themes.top)

        // A style given only in the nested textStyle map applies.
        with(textStyle("Left")) {
            assertEquals(listOf(FontWeight.Bold, FontStyle.Italic, TextDecoration.Underline, TextAlign.Center),
                listOf(fontWeight, fontStyle, textDecoration, textAlign))
        }
        // The gradient box's kind comes from "gradientType": horizontal runs dark to light.
        val image = onRoot().captureToImage().toPixelMap()
        // The text sits inside the gradient box, so its vertical centre falls on the gradient.
        val y = onNodeWithText("On gradient").fetchSemanticsNode().boundsInRoot.center.y.toInt()
        // The pixels 2 from the left edge and 3 from the right must differ in luminance by more
        // than 0.5, running from black toward white.
        assertTrue("dark left, light right", image[2, y].luminance() + 0.5f < image[image.width - 3, y].luminance())
    }

    @Test
    fun fractionsAndLargeNumbersKeepTheirDigits() {
        val remote = JsonProvider.get().decodeFromString<RemoteModifier>("""{"layout": {"price": 19.99, "big": 3000000001}}""")
        // 19.99 keeps its fraction, and 3000000001, beyond Int range, stays exact; both decode as
        // Double.
        assertEquals(mapOf("price" to 19.99, "big" to 3000000001.0), remote.layout)
    }

    @Test
    fun darkModePicksTheDarkColourOfAPair() {
        // Each colour mode needs its own runComposeUiTest, since content is set once per run.
        runComposeUiTest {
            render(dark = false)
            // Light mode takes the first colour of "#FF0000|#00FF00" and dark mode the second.
            assertEquals(Color(0xFFFF0000), textStyle("Go Premium").color)
        }
        runComposeUiTest {
            render(dark = true)
            assertEquals(Color(0xFF00FF00), textStyle("Go Premium").color)
        }
    }

    @Test
    fun buttonClickReachesOnEvent() = runComposeUiTest {
        render()

        // The button's text comes from the global cta, and the click sends the button's "onClick"
        // value.
        onNodeWithText("Buy for 1 USD").performClick()

        assertEquals(listOf("purchase"), events)
    }
}
