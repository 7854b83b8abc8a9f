// Stand-in for the OpenSet ad SDK's splash listener.
package com.kc.openset.ad.listener;

public interface OSETSplashListener {
    void onShow();

    void onError(String code, String msg);

    void onClick();

    void onClose();
}
