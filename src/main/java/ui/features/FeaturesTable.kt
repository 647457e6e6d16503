package ui.features

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.remote.DynamicComponent
import app.remote.mapModifier
import app.remote.resolveReference
import app.remote.transformValue
import app.remote.ContentHost
import app.remote.variables.LocalComponentContext
import app.remote.variables.resolveVariable
import tech.annexflow.constraintlayout.compose.ConstraintLayout

@Composable
fun FeaturesTable(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    // A value that is not a list falls back to the empty list, which renders only the headers.
    val featureListData = componentMap.readProperty("featureList", emptyList<Map<String, Any>>()) as List<Map<String, Any>>
    val featureList = FeatureList(
        featureListData
            .filter { (it.readProperty("name", "") as String).isNotBlank() }
            .map { featuresMap ->
                val name = featuresMap.readProperty("name", "") as String
                val isPro = featuresMap.readProperty("isPro", false) as Boolean
                val iconUrl = featuresMap.readProperty("iconUrl", "") as String
                FeatureItem(name, isPro, iconUrl)
            }
    )
    // Fractional values are truncated to whole dp.
    val paddingBetweenHeaderAndFeatures = componentMap.readProperty("paddingBetweenHeaderAndFeatures", 0) as Int
    val paddingBetweenFeatures = componentMap.readProperty("paddingBetweenFeatures", 0) as Int
    val paddingBetweenPremiumBasic = componentMap.readProperty("paddingBetweenPremiumBasic", 0) as Int

    val premiumHeaderChild = componentMap.readProperty<Map<String, Any?>>("premiumHeader", null)
    val basicHeaderChild = componentMap.readProperty<Map<String, Any?>>("basicHeader", null)
    val supportedIconChild = componentMap.readProperty<Map<String, Any?>>("supportedIcon", null)
    val unSupportedIconChild = componentMap.readProperty<Map<String, Any?>>("unSupportedIcon", null)
    val featureChildren = componentMap.readProperty("featureChildren", emptyList<Map<String, Any>>()) as List<Map<String, Any>>

    FeaturesTable(
        featureList = featureList,
        paddingBetweenHeaderAndFeatures = paddingBetweenHeaderAndFeatures.dp,
        paddingBetweenFeatures = paddingBetweenFeatures.dp,
        paddingBetweenPremiumBasic = paddingBetweenPremiumBasic.dp,
        premiumHeader = {
            if (premiumHeaderChild != null) {
                DynamicComponent(premiumHeaderChild)
            }
        },
        basicHeader = {
            if (basicHeaderChild != null) {
                DynamicComponent(basicHeaderChild)
            }
        },
        supportedIcon = {
            if (supportedIconChild != null) {
                DynamicComponent(supportedIconChild)
            }
        },
        unSupportedIcon = {
            if (unSupportedIconChild != null) {
                DynamicComponent(unSupportedIconChild)
            }
        },
        feature = { param ->
            val wrappedParams = param.map.mapValues { mapOf("value" to it.value as Any) }
            featureChildren.forEach { featureChild ->
                val variables = LocalComponentContext.current["variables"] as Map<String, Map<String, Any>>

                // Map plus replaces any existing "params" entry, so each feature child sees only
                // the current row's params.
                ContentHost.setVariables(variables + ("params" to wrappedParams)) {
                    DynamicComponent(featureChild)
                }
            }
        },
        modifier = modifier.mapModifier(componentMap),
    )
}

@Composable
fun FeaturesTable(
    featureList: FeatureList,
    paddingBetweenHeaderAndFeatures: Dp,
    paddingBetweenFeatures: Dp,
    paddingBetweenPremiumBasic: Dp,
    feature: @Composable RowScope.(ContentParam) -> Unit,
    premiumHeader: @Composable BoxScope.() -> Unit,
    basicHeader: @Composable BoxScope.() -> Unit,
    supportedIcon: @Composable BoxScope.() -> Unit,
    unSupportedIcon: @Composable BoxScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth makes parent.end the table's right edge, which the header chain hangs from.
    ConstraintLayout(modifier = modifier.fillMaxWidth()) {
        // The headers are chained right to left: the basic header sits at the parent's top end,
        // the spacer sits to its start, and the premium header sits to the spacer's start. The
        // spacer's width is the gap between the two headers.
        val (premiumHeaderRef, basicHeaderRef, spacerRef) = createRefs()

        Box(
            modifier = Modifier.constrainAs(premiumHeaderRef) {
                top.linkTo(basicHeaderRef.top)
                end.linkTo(spacerRef.start)
            }
        ) {
            premiumHeader()
        }
        Spacer(
            modifier = Modifier
                .width(paddingBetweenPremiumBasic)
                .constrainAs(spacerRef) {
                    top.linkTo(basicHeaderRef.top)
                    end.linkTo(basicHeaderRef.start)
                }
        )
        Box(
            modifier = Modifier.constrainAs(basicHeaderRef) {
                top.linkTo(parent.top)
                end.linkTo(parent.end)
            }
        ) {
            basicHeader()
        }

        // featureRefs[i] is the reference that row i is placed below:
        // the premium header for the first row, the previous row otherwise.
        val featureRefs = MutableList(featureList.features.size) { createRef() }
        featureList.features.forEachIndexed { index, item ->
            val rowRef = createRef()
            if (index == 0) {
                featureRefs[index] = premiumHeaderRef
            }
            if (index != featureList.features.lastIndex) {
                // This is assigned while row index is built, before row index + 1 reads it, so no
                // placeholder ref is ever linked.
                featureRefs[index + 1] = rowRef
            }
            Row(
                modifier = Modifier.constrainAs(rowRef) {
                    val margin = if (index == 0) paddingBetweenHeaderAndFeatures else paddingBetweenFeatures
                    top.linkTo(featureRefs[index].bottom, margin)
                    start.linkTo(parent.start)
                    // Rows end at the premium header's start, so the feature column takes the
                    // width left of both header columns.
                    end.linkTo(premiumHeaderRef.start)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val featureItem = featureList.features[index]
                feature(
                    ContentParam(
                        mapOf(
                            "name" to featureItem.name,
                            "iconUrl" to featureItem.iconUrl,
                            "isPro" to featureItem.isPro.toString(),
                        )
                    )
                )
            }

            val premiumIconRef = createRef()
            Box(
                modifier = Modifier.constrainAs(premiumIconRef) {
                    start.linkTo(premiumHeaderRef.start)
                    end.linkTo(premiumHeaderRef.end)
                    // Top and bottom links center the icon vertically on its row.
                    top.linkTo(rowRef.top)
                    bottom.linkTo(rowRef.bottom)
                }
            ) {
                // The premium column always shows the supported icon.
                supportedIcon()
            }

            val basicIconRef = createRef()
            // Pro-only features show the unsupported icon in the basic column.
            val basicIcon = if (item.isPro) unSupportedIcon else supportedIcon
            Box(
                modifier = Modifier.constrainAs(basicIconRef) {
                    start.linkTo(basicHeaderRef.start)
                    end.linkTo(basicHeaderRef.end)
                    top.linkTo(rowRef.top)
                    bottom.linkTo(rowRef.bottom)
                }
            ) {
                basicIcon()
            }
        }
    }
}

// Reads a property from a component map. A value written as "{name}" is looked up
// in the component's variables; numbers are converted to the requested numeric type.
private inline fun <reified T : Any> Map<String, Any?>.readProperty(key: String, default: T?): T? {
    // A failed read or a missing key yields the default; a key present with a null value also ends
    // up at the default through convertValue below.
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull() ?: if (containsKey(key)) null else default
    val value = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        // Strips the braces, so "{price}" is looked up as "price".
        val name = raw.substring(1, raw.lastIndex)
        // Names containing "#" go through resolveReference; all other names go through
        // resolveVariable.
        val resolved = if (name.contains("#")) {
            resolveReference(this["variables"] as Map<String, Any?>, name)
        } else {
            resolveVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), name)
        }
        convertValue<T>(resolved) ?: default
    } else {
        convertValue<T>(raw) ?: default
    }
    // Keys starting with "gradient" are flagged to transformValue.
    return value?.let { transformValue(it, this, key.startsWith("gradient")) } as T?
}

/**
 * Numbers are coerced to the requested type, so 12.7 read as Int becomes 12. A value of any other
 * mismatched type becomes null, and the caller falls back to the default.
 */
private inline fun <reified T : Any> convertValue(value: Any?): T? = when (T::class) {
    Float::class -> if (value is Number) value.toFloat() as T else value as? T
    Double::class -> if (value is Number) value.toDouble() as T else value as? T
    Int::class -> if (value is Number) value.toInt() as T else value as? T
    Long::class -> if (value is Number) value.toLong() as T else value as? T
    else -> value as? T
}
