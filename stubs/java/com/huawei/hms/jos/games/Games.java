// Stand-in for the device's game services: the float window, which writes what it is asked
// to the log, and the player of the signed-in account.
package com.huawei.hms.jos.games;

import android.app.Activity;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.client.Status;

public class Games {
    public static BuoyClient getBuoyClient(Activity activity) {
        return new BuoyClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity);
    }

    public static class BuoyClient {
        /**
         * Only logs; the real client shows the floating buoy over the game.
         */
        public void showFloatWindow() {
            Log.i("BuoyClient", "showFloatWindow");
        }

        public void hideFloatWindow() {
            Log.i("BuoyClient", "hideFloatWindow");
        }
    }

    public static class PlayersClient {
        private final Activity activity;

        private PlayersClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * isRequirePlayerId is ignored and the player comes from the account kept on the device,
         * not from the game service.
         */
        public Task<Player> getGamePlayer(boolean isRequirePlayerId) {
            String accountId = AccountAuthService.signedInAccount(activity);
            if (accountId == null) return Task.failure(new ApiException(new Status(AccountAuthService.NOT_SIGNED_IN, null)));
            return Task.success(new Player(accountId));
        }
    }
}
