/*
 * Stand-in for the face-detection SDK's listener: the callbacks through which a detection reports.
 */
package com.netease.nis.alivedetected;

public interface DetectedListener {
    void onReady(boolean isInitSuccess);

    void onActionCommands(ActionType[] actionTypes);

    void onStateTipChanged(ActionType actionType, String stateTip, int code);

    void onPassed(boolean isPassed, String token);

    void onCheck();

    void onError(int code, String strCode, String strMsg);

    void onOverTime();
}
