package com.blueware.api.agent;

/**
 * The agent's configuration.
 */
public interface Config
{
    /**
     * Get the value of a setting.
     *
     * @param key          the name of the setting.
     * @param defaultValue the value returned when the setting is absent.
     * @return the setting's value, or defaultValue when it is absent.
     */
    <T> T getValue(String key, T defaultValue);
}
