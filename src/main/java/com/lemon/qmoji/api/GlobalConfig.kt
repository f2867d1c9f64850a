/*
 * Asks the global config endpoint for the upgrade and appconfig items and copies the answer into
 * QmSettings. Both items are sent with cv 0. The app config part sets the spring switch and banner
 * fields, and the upgrade part is copied only when its cv is newer than the stored one. Failures
 * and missing bodies leave the settings unchanged.
 */
package com.lemon.qmoji.api

import com.lemon.common.net.HttpApi
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.model.ConfigItem
import com.lemon.qmoji.data.model.GlobalConfigModel
import com.lemon.qmoji.data.response.GlobalConfigResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun getGlobalInfo(){
    val globalModel=GlobalConfigModel()
    val upgradeConfig=ConfigItem().apply {
        ct="upgrade"
        cv=0
    }
    val appConfig=ConfigItem().apply {
        ct="appconfig"
        cv=0
    }
    globalModel.configItems.add(upgradeConfig)
    globalModel.configItems.add(appConfig)


    // If create returns null, the safe-call chain sends nothing.
    HttpApi.create(QmojiApi::class)?.globalConfig(globalModel)?.enqueue(object :
        Callback<GlobalConfigResponse>{
        override fun onFailure(call: Call<GlobalConfigResponse>?, t: Throwable?) {
        }

        override fun onResponse(call: Call<GlobalConfigResponse>?, response: Response<GlobalConfigResponse>?) {
            val body=response?.body()
            body?.apply {
                val appConfig=data?.configMap?.appConfig
                appConfig?.let {
                    // A missing configInfo turns the switch off and blanks both banner URLs
                    // instead of keeping the old values.
                    QmSettings.isSpringDoggySwitchOn=it.configInfo?.isSwitchOn() ?: false
                    QmSettings.bannerUrl=it.configInfo?.bannerUrl?:""
                    QmSettings.bannerDeeplinkUrl=it.configInfo?.bannerLinkUrl?:""
                }
                val upgrade=data?.configMap?.upgrade
                // E.g. stored new cv 3 and response cv 5: old cv becomes 3, new cv 5, and the
                // upgrade fields are overwritten. A response cv of 3 or lower changes nothing.
                if (upgrade != null && upgrade.cv>QmSettings.upgradeNewCv){
                    QmSettings.upgradeOldCv=QmSettings.upgradeNewCv
                    QmSettings.upgradeNewCv= upgrade.cv
                    val upgradeInfo=upgrade.upgradeInfo
                    QmSettings.upgradeName=upgradeInfo?.name
                    QmSettings.upgradeContent=upgradeInfo?.content
                    QmSettings.upgradeTitle=upgradeInfo?.title
                    QmSettings.upgradeDownUrl=upgradeInfo?.downloadurl
                    QmSettings.upgradeLevel=upgradeInfo?.level
                    QmSettings.upgradeWantType=upgradeInfo?.warntype
                    QmSettings.apkmd5=upgradeInfo?.apkmd5.toString()
                }
            }
        }
    })
}
