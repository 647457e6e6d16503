/*
 * Translates an AdMob AdError code into the app's AdResult type.
 */
package ads.interstitial

import ads.model.AdResult
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL

fun AdError.mapToPhAdError(): AdResult {
    // Only the internal-error case keeps the message; any code other than the four imported
    // constants becomes Unknown carrying the raw code.
    return when (code) {
        ERROR_CODE_INTERNAL_ERROR -> AdResult.InternalError(message)
        ERROR_CODE_INVALID_REQUEST -> AdResult.InvalidRequest
        ERROR_CODE_NETWORK_ERROR -> AdResult.NetworkError
        ERROR_CODE_NO_FILL -> AdResult.NoFill
        else -> AdResult.Unknown(code)
    }
}
