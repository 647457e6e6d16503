/*
 * Log kinds, each carrying a fixed numeric id from 0 to 2.
 */
package app.logging

enum class LogType(val id: Int) {
    ANALYTICS(0),
    NETWORK(1),
    ADS(2);
}
