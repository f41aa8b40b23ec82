package com.zenlatix.unity.ads;

/**
 * Implemented by Unity and handed to {@link RemoteConfig#fetchRemoteConfig}.
 */
public interface UnityRemoteConfigListener {

    void onFetchComplete();

    void onFetchFail(String error);
}
