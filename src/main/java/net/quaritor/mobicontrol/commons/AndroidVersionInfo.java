package net.quaritor.mobicontrol.commons;

/**
 * Android platform versions by their API level.
 */
public enum AndroidVersionInfo {
    JELLY_BEAN_MR2(18),
    KITKAT(19),
    LOLLIPOP(21),
    MARSHMALLOW(23),
    OREO(26),
    OREO_MR1(27);

    private final int apiLevel;

    AndroidVersionInfo(int apiLevel) {
        this.apiLevel = apiLevel;
    }

    public int getApiLevel() {
        return apiLevel;
    }
}
