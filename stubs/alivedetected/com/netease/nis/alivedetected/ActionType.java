/*
 * Stand-in for the face-detection SDK's actions that a user is asked to perform.
 */
package com.netease.nis.alivedetected;

public enum ActionType {
    FRONT("0", "请正对手机屏幕"),
    BLINK("1", "请眨眨眼"),
    OPEN_MOUTH("2", "请张张嘴");

    private final String actionID;
    final String tip;

    ActionType(String actionID, String tip) {
        this.actionID = actionID;
        this.tip = tip;
    }

    public String getActionID() {
        return actionID;
    }
}
