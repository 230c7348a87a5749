package security;

import android.app.Application;
import android.content.Intent;

/**
 * Stand-in for the platform service that updates the device's security (TLS) provider before the SDK talks to its
 * server. There is no such service here: the security provider the runtime has is the one used, so the install
 * reports success at once.
 */
public final class SecurityProviderInstaller {

    /** Told whether the security provider is up to date. */
    public interface Listener {
        void onInstalled();

        void onInstallFailed(int errorCode, Intent recoveryIntent);
    }

    private SecurityProviderInstaller() {
    }

    public static void installAsync(Application application, Listener listener) {
        listener.onInstalled();
    }
}
