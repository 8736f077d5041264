package org.free.garminimg.utils;

/**
 * Stand-in for the Garmin IMG library's map configuration (org.free.garminimg, not served): the
 * readers' settings, with the library's defaults.
 */
public class MapConfig {
}
