package unnamed;

/** Receives the navigation alarms (AlarmEvent). */
public interface AlarmListener {
    void onAlarm(AlarmEvent event);
}
