package unnamed;

/**
 * Told by a settings store when a setting changes while a settings screen is open.
 */
public interface ScreenHost {
    /**
     * Gets both the setting as it was and the changed one.
     */
    void onSettingChanged(Z7Setting oldSetting, Z7Setting changedSetting);
}
