package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/** Stand-in for play-services-wearable's Wearable (not served): the API and its data, message and node parts. */
public class Wearable {
    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<>("Wearable.API", new WearableLink.ClientBuilder(), WearableLink.KEY);
    public static final DataApi DataApi = WearableLink.INSTANCE;
    public static final MessageApi MessageApi = WearableLink.INSTANCE;
    public static final NodeApi NodeApi = WearableLink.INSTANCE;
}
