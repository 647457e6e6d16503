package ui.features

// The rows of a FeaturesTable.
data class FeatureList(val features: List<FeatureItem>)

/**
 * One table row; an isPro row shows the unsupported icon in the basic column.
 */
data class FeatureItem(val name: String, val isPro: Boolean, val iconUrl: String)

// The values a feature row hands to its children as the "params" variable.
data class ContentParam(val map: Map<String, String>)
