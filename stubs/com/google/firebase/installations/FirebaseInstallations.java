/* Stand-in for Firebase Installations (Firebase's servers can't be reached here). */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    /**
     * forceRefresh is ignored here, unlike Firebase, where true forces a new token.
     */
    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        return Tasks.forResult(new InstallationTokenResult(FirebaseApp.installToken("installation_token")));
    }
}
