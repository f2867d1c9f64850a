// Stand-in for the Weibo SDK's ImageObject (not served by Maven).
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String identify;
    public String imagePath;
}
