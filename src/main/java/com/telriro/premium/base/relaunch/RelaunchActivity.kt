/*
 * Hands the premium activity base a RelaunchViewModel scoped to this activity by viewModels().
 */
package com.telriro.premium.base.relaunch

import androidx.activity.viewModels
import app.premium.ui.PremiumActivity
import relaunchscreen.RelaunchViewModel

class RelaunchActivity : PremiumActivity() {
    override val viewModel: RelaunchViewModel by viewModels()
}
