/*
 * Renders a two-column feature comparison table from a loosely typed component map. The map-based
 * overload reads the feature list, spacing values and child component maps, then passes them as
 * slot lambdas to the layout overload. The layout overload pins the basic header top-right, puts
 * the premium header to its left across a fixed-width spacer, and stacks one row per feature
 * beneath them. Each row gets an icon centred under each header. Row content sees the item's
 * fields as string params through the shared variable scope.
 */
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
import app.remote.LayoutVariables
import app.remote.modifier.DynamicComponent
import app.remote.modifier.mapComponentValue
import app.remote.modifier.mapModifier
import app.remote.variableStates
import tech.annexflow.constraintlayout.compose.ConstraintLayout

/**
 * Adapts a component map to the slot-based overload below; only this overload reads the map keys.
 */
@Composable
fun FeaturesTable(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    // A missing key falls back to an empty list, which gives a table with headers only.
    val featureListData = mapComponentValue(componentMap, "featureList", emptyList<Map<String, Any>>()) as List<Map<String, Any>>
    // Entries whose name is missing or blank are dropped and get no row or icons; a missing isPro
    // counts as false and a missing iconUrl as an empty string.
    val featureList = FeatureList(
        featureListData
            .filter { (mapComponentValue(it, "name", "") as String).isNotBlank() }
            .map { featuresMap ->
                val name = mapComponentValue(featuresMap, "name", "") as String
                val isPro = mapComponentValue(featuresMap, "isPro", false) as Boolean
                val iconUrl = mapComponentValue(featuresMap, "iconUrl", "") as String
                FeatureItem(name, isPro, iconUrl)
            }
    )
    // Spacing values are read as integers and converted to dp below; an absent key means no gap.
    val paddingBetweenHeaderAndFeatures = mapComponentValue(componentMap, "paddingBetweenHeaderAndFeatures", 0) as Int
    val paddingBetweenFeatures = mapComponentValue(componentMap, "paddingBetweenFeatures", 0) as Int
    val paddingBetweenPremiumBasic = mapComponentValue(componentMap, "paddingBetweenPremiumBasic", 0) as Int

    // A missing child map yields null, and the matching slot then composes nothing inside its Box.
    val premiumHeaderChild = mapComponentValue<Map<String, Any?>>(componentMap, "premiumHeader", null)
    val basicHeaderChild = mapComponentValue<Map<String, Any?>>(componentMap, "basicHeader", null)
    val supportedIconChild = mapComponentValue<Map<String, Any?>>(componentMap, "supportedIcon", null)
    val unSupportedIconChild = mapComponentValue<Map<String, Any?>>(componentMap, "unSupportedIcon", null)
    // Every child in this list is composed in every feature row, in list order.
    val featureChildren = mapComponentValue(componentMap, "featureChildren", emptyList<Map<String, Any>>()) as List<Map<String, Any>>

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
            val wrappedParams = param.map.mapValues { mapOf("value" to it.value) }
            featureChildren.forEach { featureChild ->
                val variables = variableStates.current["variables"] as Map<String, Map<String, Any>>

                // Each value is wrapped as {value: v}, so a row named Sync sees params.name as
                // {value: Sync}; the params key replaces any params entry from an outer scope, and
                // the merged map applies only while this child is composed.
                LayoutVariables.setVariables(variables + ("params" to wrappedParams)) {
                    DynamicComponent(featureChild)
                }
            }
        },
        modifier = modifier.mapModifier(componentMap),
    )
}

/**
 * Places everything with constraints only: the header chain is anchored at the parent's end, so
 * feature rows take whatever width lies left of the premium header.
 */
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
    ConstraintLayout(modifier = modifier.fillMaxWidth()) {
        // Header references are created first because every row and icon links to them.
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
        // The basic header is the anchor of the chain; the spacer and premium header are laid out
        // leftward from it and share its top.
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
            // Entry 0 is set here, and entry k for k>0 was set in iteration k-1, so every entry is
            // assigned before the row's constraints read it.
            if (index == 0) {
                featureRefs[index] = premiumHeaderRef
            }
            if (index != featureList.features.lastIndex) {
                featureRefs[index + 1] = rowRef
            }
            Row(
                modifier = Modifier.constrainAs(rowRef) {
                    // With 3 features, row 0 sits paddingBetweenHeaderAndFeatures below the
                    // premium header, and rows 1 and 2 sit paddingBetweenFeatures below the row
                    // before.
                    val margin = if (index == 0) paddingBetweenHeaderAndFeatures else paddingBetweenFeatures
                    top.linkTo(featureRefs[index].bottom, margin)
                    start.linkTo(parent.start)
                    end.linkTo(premiumHeaderRef.start)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // isPro is passed as the string true or false, so every param value is a string.
                feature(
                    ContentParam(
                        mapOf(
                            "name" to item.name,
                            "iconUrl" to item.iconUrl,
                            "isPro" to item.isPro.toString(),
                        )
                    )
                )
            }

            val premiumIconRef = createRef()
            // The premium column shows the supported icon for every feature, centred under the
            // premium header and vertically on the row.
            Box(
                modifier = Modifier.constrainAs(premiumIconRef) {
                    start.linkTo(premiumHeaderRef.start)
                    end.linkTo(premiumHeaderRef.end)
                    top.linkTo(rowRef.top)
                    bottom.linkTo(rowRef.bottom)
                }
            ) {
                supportedIcon()
            }

            val basicIconRef = createRef()
            // Pro-only features get the unsupported icon in the basic column; all others get the
            // supported icon.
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
