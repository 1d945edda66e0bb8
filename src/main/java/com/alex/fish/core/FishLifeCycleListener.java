package com.alex.fish.core;

/**
 * The game's events that the SDK unit hands to the host activity.
 */
public interface FishLifeCycleListener {
    void onGameStart();

    void onGameLogin(String info);

    void onGameLogout();

    void onGamePay(String orderID, String roleID, String rechargeID, String productName, String productDesc, int amount, String ext, String extra);

    void onGameReport(String action, String scene, String roleID, String info);

    void onGameExit();
}
