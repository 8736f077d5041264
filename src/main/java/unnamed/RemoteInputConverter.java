package unnamed;

import android.app.RemoteInput;

public final class RemoteInputConverter {
    /**
     * Converts each element with {@link #convert}; returns null for a null array.
     */
    public static RemoteInput[] toRemoteInputs(RemoteInputConverter[] compatInputs) {
        if (compatInputs == null) {
            return null;
        }
        // An empty array gives an empty result without calling convert.
        RemoteInput[] inputs = new RemoteInput[compatInputs.length];
        for (int i = 0; i < compatInputs.length; i++) {
            // Any non-empty array throws here, because convert always throws.
            inputs[i] = convert(compatInputs[i]);
        }
        return inputs;
    }

    // Always throws a NullPointerException.
    public static RemoteInput convert(RemoteInputConverter remoteInput) {
        throw null;
    }
}
