/*
 * Tags for the two ways the rate flow can start.
 */
package rate.dialog

sealed class RateSource(val name: String) {
    data object FromHappyMoment : RateSource("happy_moment")
    data object FromRelaunch : RateSource("relaunch")
}
