// Stand-in for the device OS's package manager, which the OS hands out as the context's one.
package amazon.content.pm;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

public class AmazonPackageManager extends ApplicationPackageManager {

    public AmazonPackageManager() {
        super(null, null);
    }

    public PackageInfo getPackageInfoForUser(String packageName, int flags, int userId)
            throws NameNotFoundException {
        return getPackageInfoAsUser(packageName, flags, userId);
    }
}
