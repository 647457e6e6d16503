// Stand-in for the Compose ConstraintLayout port (tech.annexflow.constraintlayout.compose), which no
// registry serves. It has only the calls FeaturesTable makes and places children by their links: a
// child linked on both sides of an axis is centred between the two anchors, on one side it sits at
// that anchor plus the margin, on none at the start or top. The layout takes the full width it is
// given and the height of its lowest child; a link to the parent's bottom uses the minimum height.
package tech.annexflow.constraintlayout.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class Anchor internal constructor(internal val ref: ConstrainedLayoutReference, internal val far: Boolean)

class ConstrainedLayoutReference internal constructor() {
    val start = Anchor(this, false)
    val end = Anchor(this, true)
    val top = Anchor(this, false)
    val bottom = Anchor(this, true)
}

class ConstrainScope internal constructor(val parent: ConstrainedLayoutReference) {
    // start, end, top, bottom
    internal val links = arrayOfNulls<Pair<Anchor, Dp>>(4)
    val start = Side(0)
    val end = Side(1)
    val top = Side(2)
    val bottom = Side(3)

    inner class Side internal constructor(private val index: Int) {
        fun linkTo(anchor: Anchor, margin: Dp = 0.dp) {
            links[index] = anchor to margin
        }
    }
}

class ConstraintLayoutScope internal constructor() {
    internal val parent = ConstrainedLayoutReference()

    fun createRef() = ConstrainedLayoutReference()

    fun createRefs() = Refs()

    /**
     * Only three refs can be destructured here; the real createRefs allows up to sixteen.
     */
    inner class Refs internal constructor() {
        operator fun component1() = createRef()
        operator fun component2() = createRef()
        operator fun component3() = createRef()
    }

    fun Modifier.constrainAs(ref: ConstrainedLayoutReference, constrainBlock: ConstrainScope.() -> Unit): Modifier =
        layoutId(ref to ConstrainScope(parent).apply(constrainBlock))
}

@Composable
fun ConstraintLayout(modifier: Modifier = Modifier, content: @Composable ConstraintLayoutScope.() -> Unit) {
    val scope = ConstraintLayoutScope()
    Layout(content = { scope.content() }, modifier = modifier) { measurables, constraints ->
        val children = measurables.map { it.layoutId as? Pair<*, *> }
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        val index = children.withIndex().filter { it.value != null }.associate { it.value!!.first to it.index }
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else placeables.maxOfOrNull { it.width } ?: 0
        val origins = HashMap<Int, Int>()
        fun extent(i: Int, axis: Int) = if (axis == 0) placeables[i].width else placeables[i].height
        fun origin(i: Int, axis: Int): Int = origins.getOrPut(i * 2 + axis) {
            val links = (children[i]?.second as? ConstrainScope)?.links
            fun at(link: Pair<Anchor, Dp>, sign: Int): Int {
                val (anchor, margin) = link
                val j = index[anchor.ref]
                val base = when {
                    anchor.ref === scope.parent -> if (!anchor.far) 0 else if (axis == 0) width else constraints.minHeight
                    j == null -> 0
                    else -> origin(j, axis) + if (anchor.far) extent(j, axis) else 0
                }
                return base + sign * margin.roundToPx()
            }
            val low = links?.get(axis * 2)?.let { at(it, 1) }
            val high = links?.get(axis * 2 + 1)?.let { at(it, -1) }
            when {
                low != null && high != null -> (low + high - extent(i, axis)) / 2
                low != null -> low
                high != null -> high - extent(i, axis)
                else -> 0
            }
        }
        val height = placeables.indices.maxOfOrNull { origin(it, 1) + placeables[it].height } ?: 0
        layout(width, height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
            placeables.forEachIndexed { i, p -> p.placeRelative(origin(i, 0), origin(i, 1)) }
        }
    }
}
