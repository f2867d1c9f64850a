// Stand-in for the QQ open SDK UiError (not served by Maven).
package com.tencent.tauth;

public class d_2 {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public d_2(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
