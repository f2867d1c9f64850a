package com.lemon.qmoji.activity.doggy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lemon.qmoji.data.QmSettings

/**
 * Entry of the new-year doggy event, opened by the market while the switch is on and not yet shown:
 * marks it shown, picks the dog on the first visit and leads to its info page.
 */
class DoggyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QmSettings.isAutoShowDoggy = true
        if (QmSettings.dogName.isEmpty()) {
            QmSettings.dogName = DoggyUtil.getDogName()
            // a new dog has no avatar and poster yet: the poster page renders them
            QmSettings.dogResetImage = true
        }
        startActivity(Intent(this, DoggyInfoActivity::class.java))
        finish()
    }
}
