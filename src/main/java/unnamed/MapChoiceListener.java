package unnamed;

/** Asked to let the user choose among several maps (MapChoiceEvent). */
public interface MapChoiceListener {
    void onMapChoice(MapChoiceEvent event);
}
