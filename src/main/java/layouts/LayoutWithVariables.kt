package layouts

import app.remote.modifier.RemoteModifier

/**
 * A layout ready to render: variables are merged defaults first, then variables; layout is the
 * root component map.
 */
data class LayoutWithVariables(
    val defaults: Map<String, Any?>,
    val variables: Map<String, Any?>,
    val layout: Map<String, Any?>,
) {
    /**
     * Takes the remote modifier's three maps as they are.
     */
    constructor(remote: RemoteModifier) : this(remote.defaults, remote.variables, remote.layout)
}
