package unnamed;

/** The kind of an APRS packet, from the first character of its body. */
public enum DeviceListener {
    T_UNSPECIFIED, T_POSITION, T_WX, T_STATUS, T_ITEM, T_OBJECT, T_STATCAPA, T_QUERY, T_THIRDPARTY, T_USERDEF
}
