// Stand-in for the QQ open SDK listener IUiListener (not served by Maven): bo = onComplete, a = onError.
package com.tencent.tauth;

public interface b_2 {
    void bo(Object response);

    void a(d_2 error);

    void onCancel();
}
