/*
 * Gives access to an event's data, info, type and priority, with setters only for the data and the
 * type.
 */
package unnamed;

public interface EventHolder {
	
	public EventData getData();
	
	public void setData(EventData data);
	
	public EventInfo getInfo();
	
	public EventType getEventType();
	
	public void setType(EventType type);
	
	public Short getPriority();

}
