// Stand-in for the Weibo SDK's TextObject (not served by Maven).
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
