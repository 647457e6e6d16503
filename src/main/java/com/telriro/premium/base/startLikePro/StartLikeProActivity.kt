/*
 * Hands the premium activity base a StartLikeProViewModel, created lazily and scoped to this
 * activity by viewModels().
 */
package com.telriro.premium.base.startLikePro

import androidx.activity.viewModels
import app.premium.ui.PremiumActivity
import startlikeproscreen.StartLikeProViewModel

class StartLikeProActivity : PremiumActivity() {
    override val viewModel: StartLikeProViewModel by viewModels()
}
