// Stand-in for the Weibo SDK's WeiboMultiMessage (not served by Maven).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
