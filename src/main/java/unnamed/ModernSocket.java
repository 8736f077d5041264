/*
 * Wraps a media-session RemoteUserInfo built from a package name, pid and uid. Equality and
 * hashing delegate to that object, so two instances built from equal RemoteUserInfo values compare
 * equal.
 */
package unnamed;

import android.media.session.MediaSessionManager;

public final class ModernSocket implements SocketDelegate {
    public final MediaSessionManager.RemoteUserInfo userInfo;

    public ModernSocket(String packageName, int pid, int uid) {
        this.userInfo = new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ModernSocket)) {
            return false;
        } else {
            ModernSocket that = (ModernSocket) other;
            return this.userInfo.equals(that.userInfo);
        }
    }

    @Override
    public int hashCode() {
        return HashCodes.hash(this.userInfo);
    }
}
