/*
 * Opens the ad server's offerwall in a view intent and builds the URL with a_2.url, so the dev
 * server and proxy settings apply. The unit id is escaped here, while the user id and the check
 * param come already encoded from DraririaManager.
 */
package offerwall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.nps.drariria.core.network.a_2;
import com.nps.drariria.offerwall.OfferwallAd;

import app.drariria.manager.DraririaManager;

public class OfferwallAdImpl implements OfferwallAd {
    private final Activity activity;

    public OfferwallAdImpl(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the ad server's offerwall page for the unit and the current user in a view intent.
     * False when there is no user id.
     */
    @Override
    public boolean show(String unitId) {
        DraririaManager manager = DraririaManager.getInstance();
        // Checked first, so no activity starts and no URL is built without a user.
        if (manager.isUserIdEmpty()) {
            return false;
        }
        String url = a_2.d().url("/offerwall") + "?unitId=" + Uri.encode(unitId)
                + "&userId=" + manager.getEncodedFullUserId(unitId)
                + "&checkParam=" + manager.getEncodedRewardedCheckParam();
        // startActivity throws when no app can handle the URL, so true is returned only after the
        // intent has been handed on.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
