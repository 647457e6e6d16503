/*
 * Renders a horizontal pager described by a component map. Each entry of "children" becomes one
 * page drawn by DynamicComponent, and an optional "indicator" map adds a row of dots below the
 * pager. The PagerState created here is shared with the indicator, so each dot compares its index
 * with the pager's current page. When the page changes, dot colour and scale animate between their
 * active and inactive values.
 */
package app.remote.modifier

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateValueAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.color.ColorParser

@Composable
fun HorizontalPager(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // When "children" is absent, the list is empty, so the pager has zero pages and the indicator
    // draws no dots.
    val children = mapComponentValue<List<Map<String, Any>>>(componentMap, "children").orEmpty()

    val indicator = mapComponentValue<Map<String, Any?>>(componentMap, "indicator")

    // The page count is passed as a lambda over the same children list that the pages and the
    // indicator use.
    val pagerState = rememberPagerState(pageCount = { pageCount(children) })

    val finalModifier = modifier.mapModifier(componentMap)

    Column(
        modifier = finalModifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        HorizontalPager(state = pagerState) { page ->
            PagerItem(children, page)
        }

        // Render indicator if present
        indicator?.let { indicatorMap ->
            val type = mapComponentValue<String>(indicatorMap, "type")
            // Only the "Dots" type draws anything; any other or missing type leaves the pager
            // without an indicator.
            when (type) {
                "Dots" -> {
                    val isDarkTheme = isDarkTheme()

                    val activeDotColor = mapComponentValue<String>(indicatorMap, "activeDotColor")
                    val inactiveDotColor = mapComponentValue<String>(indicatorMap, "inactiveDotColor")
                    // With the defaults, dots are 8 dp wide with 8 dp gaps, and the active dot is
                    // scaled 1.3 times, so it appears about 10.4 dp wide.
                    val dotSize = mapComponentValue<Int>(indicatorMap, "dotSize") ?: 8
                    val spacing = mapComponentValue<Int>(indicatorMap, "spacing") ?: 8
                    val activeDotScale = mapComponentValue<Float>(indicatorMap, "activeDotScale") ?: 1.3f
                    // A missing colour string falls back to a fixed colour; otherwise the string
                    // is resolved for the current light or dark theme.
                    val finalActiveColor =
                        if (activeDotColor != null) ColorParser.resolveColor(activeDotColor, isDarkTheme) else Color.Blue
                    val finalInactiveColor =
                        if (inactiveDotColor != null) ColorParser.resolveColor(inactiveDotColor, isDarkTheme) else Color.Cyan

                    HorizontalPagerIndicator(
                        pagerState = pagerState,
                        pageCount = children.size,
                        activeColor = finalActiveColor,
                        inactiveColor = finalInactiveColor,
                        spacing = spacing.dp,
                        dotSize = dotSize.dp,
                        activeDotScale = activeDotScale,
                        modifier = Modifier.mapModifier(indicatorMap)
                    )
                }
            }
        }
    }
}

fun pageCount(state: List<Map<String, Any>>?): Int {
    // A null list counts as zero pages.
    return state?.size ?: 0
}

@Composable
fun PagerScope.PagerItem(list: List<Map<String, Any>>?, page: Int) {
    // A null list, or a null entry from it, leaves the page empty.
    val map = list?.get(page)
    if (map != null) {
        DynamicComponent(map)
    }
}

@Composable
fun HorizontalPagerIndicator(
    pagerState: PagerState,
    pageCount: Int,
    activeColor: Color,
    inactiveColor: Color,
    spacing: Dp = 8.dp,
    dotSize: Dp = 8.dp,
    activeDotScale: Float = 1f,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center
    ) {
        for (i in 0 until pageCount) {
            // Exactly one dot is selected: the one whose index equals the pager's current page.
            val isSelected = pagerState.currentPage == i

            // A spacer comes before every dot except the first, so three pages produce dot, gap,
            // dot, gap, dot.
            if (i != 0 && i != pageCount) {
                Spacer(
                    modifier = Modifier.size(spacing)
                )
            }

            IndicatorDot(dotSize, isSelected, activeColor, inactiveColor, activeDotScale)
        }
    }
}

@Composable
fun IndicatorDot(
    size: Dp,
    isSelected: Boolean,
    activeColor: Color,
    inactiveColor: Color,
    activeDotScale: Float
) {
    // Both values animate when isSelected changes, so the old dot fades and shrinks while the new
    // one grows.
    val color by animateColorAsState(if (isSelected) activeColor else inactiveColor)
    val scale by animateValueAsState(if (isSelected) activeDotScale else 1f, Float.VectorConverter)

    // Scale is applied after size, so the active dot grows visually without taking more room in
    // the row.
    Box(
        modifier = Modifier
            .size(size)
            .scale(scale)
            .background(color, CircleShape)
    )
}
