/*
 * Sends a GIF or image file at a local path to WeChat, QQ, Weibo, Twitter, Facebook Messenger or
 * the system share sheet. shareTo takes an integer type code and dispatches to a per-target
 * method. Each target method gets its SDK handle from a holder object (WxApiHolder, QqApiHolder,
 * WeiboHolder) where one is needed. Every target except the system sheet first checks that its app
 * is installed; if it is not, it shows a toast and stops. Twitter, Messenger and the system sheet
 * turn the path into a Uri, choosing by Android version.
 */
package com.lemon.qmoji.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.text.TextUtils

import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.MessageDialog
import com.lemon.common.constant.LmConstants
import com.lemon.common.util.PackageUtil
import com.lemon.qmoji.R
import com.lemon.qmoji.app.QmApplication
import com.lemon.ui.util.showToast
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.utils.Utility
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.tauth.b_2
import com.tencent.tauth.d_2
import com.twitter.sdk.android.tweetcomposer.i

import java.io.File

object ShareHelper {
    /**
     * Type codes are plain ints that shareTo compares against. The getters below expose all of
     * them except the WeChat emoji code, so callers pass, for example, typeQq, which is 1002.
     */
    private val TYPE_WECHAT_EMOJI: Int = 1001
    private val TYPE_QQ: Int = 1002
    private val TYPE_WEIBO: Int = 1003
    private val TYPE_SYSTEM: Int = 1004
    private val TYPE_TWITTER: Int = 1005
    private val TYPE_MESSENGER: Int = 1006

    val typeQq: Int get() = TYPE_QQ
    val typeWeibo: Int get() = TYPE_WEIBO
    val typeSystem: Int get() = TYPE_SYSTEM
    val typeTwitter: Int get() = TYPE_TWITTER
    val typeMessenger: Int get() = TYPE_MESSENGER

    /**
     * A null or empty path returns at once, without a toast. Otherwise the "ready to share" toast
     * is shown first and then the matching branch runs. An unmatched code such as 9999 still shows
     * the toast and then does nothing.
     */
    fun shareTo(type: Int, activity: Activity, path: String?) {
        if (!TextUtils.isEmpty(path)) {
            activity.showToast(activity.getString(R.string.str_ready_to_share))
            if (type == TYPE_WECHAT_EMOJI) {
                shareEmojiToWechat(activity, path, null)
            } else if (type == TYPE_QQ) {
                shareToQq(activity, path)
            } else if (type == TYPE_WEIBO) {
                shareToWeibo(activity, path)
            } else if (type == TYPE_SYSTEM) {
                shareToSystem(activity, path)
            } else if (type == TYPE_TWITTER) {
                shareToTwitter(activity, path)
            } else if (type == TYPE_MESSENGER) {
                shareToMessenger(activity, path)
            }
        }
    }

    /**
     * Sends the file as a WeChat emoji to a chat session. With no cover bitmap, the launcher icon
     * is decoded and used as the message thumbnail.
     */
    fun shareEmojiToWechat(context: Activity, emojiPath: String?, emojiCoverBitmap: Bitmap?) {
        val api = WxApiHolder.getApi(context)
        if (!api.isWXAppInstalled) {
            context.showToast(context.getString(R.string.str_wechat_not_install))
            return
        }

        val emoji = WXEmojiObject()
        emoji.setEmojiPath(emojiPath)

        val msg = WXMediaMessage()
        msg.mediaObject = emoji
        if (emojiCoverBitmap == null) {
            msg.setThumbImage(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
        } else {
            msg.setThumbImage(emojiCoverBitmap)
        }

        val req = SendMessageToWX.Req()
        // The transaction id is the prefix "gif" followed by the current millisecond clock value,
        // so two quick shares get different ids.
        req.transaction = "gif" + System.currentTimeMillis().toString()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession

        api.sendReq(req)
    }

    /**
     * Posts a plain image to the WeChat timeline rather than to a chat. The message carries only
     * the image path.
     */
    fun shareImageToWechat(context: Context, filepath: String, thumb: Bitmap) {
        val api = WxApiHolder.getApi(context)
        if (!api.isWXAppInstalled) {
            context.showToast(context.getString(R.string.str_wechat_not_install))
            return
        }

        val image = WXImageObject()
        image.setImagePath(filepath)

        val msg = WXMediaMessage()
        msg.mediaObject = image

        val req = SendMessageToWX.Req()
        req.transaction = "pic" + System.currentTimeMillis().toString()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneTimeline

        api.sendReq(req)
    }

    private fun shareToWeibo(activity: Activity, imagePath: String?) {
        // The handler is built and registered before the install check, so it is created even when
        // Weibo is missing and the method then returns.
        val api = WeiboHolder.createShareHandler(activity)
        if (!PackageUtil.isPackageInstalled(activity, PackageUtil.SINA_PACKAGE_NAME)) {
            activity.showToast(activity.getString(R.string.str_weibo_not_install))
            return
        }

        val textObject = TextObject()
        // Fixed hashtag text is sent together with the image.
        textObject.text = "#脸萌表情包##Qmoji#"

        val imageObject = ImageObject()
        // A fresh GUID identifies the image object on each share.
        imageObject.identify = Utility.generateGUID()
        imageObject.imagePath = imagePath

        val msg = WeiboMultiMessage()
        msg.textObject = textObject
        msg.imageObject = imageObject

        api.shareMessage(msg, true)
    }

    private fun shareToQq(activity: Activity, imagePath: String?) {
        val api = QqApiHolder.getApi(activity)
        if (!PackageUtil.isPackageInstalled(activity, PackageUtil.QQ_PACKAGE_NAME)) {
            activity.showToast(activity.getString(R.string.str_qq_not_install))
            return
        }

        // The local image path goes in under imageLocalUrl, and the app name under appName.
        // req_type and cflag take fixed numbers.
        val params = Bundle()
        params.putInt("req_type", 5)
        params.putString("imageLocalUrl", imagePath)
        params.putString("appName", "Qmoji")
        params.putInt("cflag", 2)

        // All three overrides have empty bodies, so nothing here acts on the outcome of the QQ
        // request.
        val listener : b_2 = object : b_2 {
            override fun a(error: d_2?) {}

            override fun onCancel() {}

            override fun bo(response: Any?) {}
        }

        api.a(activity, params, listener)
    }

    private fun shareToTwitter(ctx: Activity, imagePath: String?) {
        if (!PackageUtil.isPackageInstalled(ctx, PackageUtil.TWITTER_PACKAGE_NAME)) {
            ctx.showToast(ctx.getString(R.string.str_twitter_not_install))
            return
        }
        val imgUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(File(imagePath))
        } else {
            FileProvider.getUriForFile(QmApplication.contextHolder.context, LmConstants.QMOJI_FILEPROVIDER_AUTHORITY, File(imagePath))
        }

        i.a_2(ctx)
                .cr("#Qmoji#")
                .E(imgUri)
                .show()
    }

    private fun shareToMessenger(activity: Activity, imagePath: String?) {
        if (!PackageUtil.isPackageInstalled(activity, PackageUtil.MESSENGER_PACKAGE_NAME)) {
            activity.showToast(activity.getString(R.string.str_messenger_not_install))
            return
        }

        // Uses the same version-based Uri choice as shareToTwitter.
        val imgUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(File(imagePath))
        } else {
            FileProvider.getUriForFile(QmApplication.contextHolder.context, LmConstants.QMOJI_FILEPROVIDER_AUTHORITY, File(imagePath))
        }

        // Wraps the Uri as a single photo and opens the Messenger message dialog with it.
        val imageContent : SharePhoto = SharePhoto.Builder().setImageUrl(imgUri).build()
        val mediaMsg : SharePhotoContent = SharePhotoContent.Builder().addPhoto(imageContent).build()

        MessageDialog.show(activity, mediaMsg)
    }

    /**
     * Makes no install check. The chooser offers any app that accepts ACTION_SEND with the
     * image/gif type, and the Uri travels in EXTRA_STREAM.
     */
    fun shareToSystem(context: Activity, imagePath: String?) {
        val imgUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(File(imagePath))
        } else {
            FileProvider.getUriForFile(QmApplication.contextHolder.context, LmConstants.QMOJI_FILEPROVIDER_AUTHORITY, File(imagePath))
        }

        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(Intent.EXTRA_STREAM, imgUri)
        share.type = "image/gif"

        context.startActivity(Intent.createChooser(share, context.getString(R.string.str_action_share)))
    }
}
