/*
 * Only sending and plain listeners here; the library's MessageApi also filters listeners by uri.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Stand-in for play-services-wearable's MessageApi (not served); {@link Wearable#MessageApi} carries the messages. */
public interface MessageApi {
    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener);

    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /**
     * Lacks the library's getRequestId(); only the status comes back.
     */
    interface SendMessageResult extends Result {
    }
}
