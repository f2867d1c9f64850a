package com.lemon.qmoji.wxapi

import android.app.Activity
import android.os.Bundle
import com.lemon.common.events.ShareResultEvent
import com.lemon.qmoji.share.WxApiHolder
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

/**
 * The activity WeChat calls back after a share. The intent goes to the WeChat API, the response
 * is posted as a ShareResultEvent, then the activity finishes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WxApiHolder.getApi(this).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        val event = ShareResultEvent()
        event.result = when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> ShareResultEvent.RESULT_SUCCESS
            BaseResp.ErrCode.ERR_USER_CANCEL -> ShareResultEvent.RESULT_CANCEL
            else -> ShareResultEvent.RESULT_FAILED
        }
        EventBus.getDefault().post(event)
    }
}
