/*
 * Three log categories, declared in the same order as LogType.
 */
package app.logging

enum class LogCategory { ANALYTICS, NETWORK, ADS }
