package com.obdera.oruxmaps.actividades;

/**
 * What the main map does to the route navigation (ActivityMap2.applyRouteAction): delete or reverse
 * the route, stop every navigation mode, follow the route, navigate to a waypoint or a position,
 * alarms on and off, next and previous waypoint.
 */
public enum RouteAction {
    DELETE,
    REVERSE_ROUTE,
    STOP_ALL_MODES,
    SWITCH_ROUTING,
    SWITCH_GEO_NAV_CURRENT,
    SWITCH_WPT_NAV_CURRENT,
    SWITCH_WPT_NAV,
    ROUTE_ALARM_ON,
    WPT_ALARM_ON,
    ROUTE_ALARM_OFF,
    WPT_ALARM_OFF,
    NEXT_WPT,
    PRE_WPT
}
