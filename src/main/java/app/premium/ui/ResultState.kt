/*
 * Load progress of a value: loading, success with data, or failure with its exception.
 */
package app.premium.ui

sealed interface ResultState<out T> {
    data object Loading : ResultState<Nothing>
    data class Success<T>(val data: T) : ResultState<T>
    data class Failed(val error: Exception) : ResultState<Nothing>
}
