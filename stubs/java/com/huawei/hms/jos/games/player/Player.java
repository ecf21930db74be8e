// Stand-in for the device's game services: the signed-in player; the ids derive from the account.
package com.huawei.hms.jos.games.player;

import java.util.UUID;

public class Player {
    private final String playerId;
    private final String accessToken = UUID.randomUUID().toString();

    public Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getUnionId() {
        return "union-" + playerId;
    }

    public String getOpenId() {
        return "open-" + playerId;
    }

    public String getPlayerSign() {
        return "sign-" + playerId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
