package com.galvovik.advantage.models;

import android.os.BatteryManager;

import com.galvovik.advantage.Annotations.JsonProperty;

public class BatteryStatus {

    /**
     * BATTERY_STATUS_UNKNOWN falls to the default branch. A fresh instance therefore
     * reads 'unknown' with level 0.
     */
    public BatteryStatus() {
        setBatteryState(BatteryManager.BATTERY_STATUS_UNKNOWN);
    }

    /**
     * The level is stored raw, with no range check. The state is translated to a string label.
     */
    public BatteryStatus(int level, int state) {
        setBatteryLevel(level);
        setBatteryState(state);
    }

    @JsonProperty(name = "level")
    public int level;
    @JsonProperty(name = "state")
    public String state = "";

    /**
     * Maps a BatteryManager status to 'charging', 'unplugged' (discharging or
     * not charging), 'full' or 'unknown' (anything else).
     */
    public void setBatteryState(int state) {
        switch (state) {
            case BatteryManager.BATTERY_STATUS_CHARGING: {
                this.state = "charging";
                break;
            }
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: {
                this.state = "unplugged";
                break;
            }
            case BatteryManager.BATTERY_STATUS_FULL: {
                this.state = "full";
                break;
            }
            default: {
                this.state = "unknown";
                break;
            }
        }
    }

    public String getBatteryState() {
        return state;
    }

    public void setBatteryLevel(int level) {
        this.level = level;
    }

    public int getBatteryLevel() {
        return level;
    }
}
