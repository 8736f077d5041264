/*
 * Holds one typed property value, writing it through a Converter and reading it back from it, and
 * notifies pending listeners when a value is set. setValue hands the value to the converter first,
 * stores it, then passes the key's target and the value to each listener registered since the last
 * set; readValue always asks the converter again and caches the answer.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class BindingSlot {
	public final IdGenerator.PropertyKey type;
	public Object value;

	public Converter converter;
	public LinkedList<Listener> listeners;

	public BindingSlot(IdGenerator.PropertyKey propertyType) {
		type = propertyType;
	}

	public void addListener(Listener listener) {
		if(listeners == null) listeners = new LinkedList<Listener>();
		listeners.add(listener);
	}

	public Iterator<Listener> listenerIterator() {
		// Gives an empty iterator when nothing was registered or when setValue has already
		// consumed the list.
		return listeners == null ? Collections.<Listener>emptyList().iterator() : listeners.iterator();
	}

	public IdGenerator.PropertyKey getType() {
		return type;
	}

	public void setValue(Object value) throws IOException  {
		converter.bind(type, value);
		this.value = value;
		Object target = type.target;
		if(listeners != null) {
			Iterator<Listener> i = listeners.iterator();
			// Detaching the list before notifying means each listener fires once, and a listener
			// that calls addListener from onChanged starts a new list instead of modifying the one
			// being iterated, which would throw ConcurrentModificationException.
			listeners = null;
			while(i.hasNext())  {
				i.next().onChanged(target, value);
			}
		}
	}

	public boolean hasListeners() {
		return listeners != null && !listeners.isEmpty();
	}

	public Object readValue() {
		// The stored value is overwritten on every read, so it reflects the converter's latest
		// answer rather than the last setValue.
		value = converter.resolve(type);
		return value;
	}

	public void setConverter(Converter converter) {
		this.converter = converter;
	}

	public boolean accepts(ResolutionContext e) {
		return false;
	}

	@Override
	public String toString() {
		return String.valueOf(type);
	}

	public static abstract class Listener {

		public final Accessor target;

		public final Class<?> valueType;

		public Listener(Accessor target, Class<?> valueType) {
			this.target = target;
			this.valueType = valueType;
		}

		public Listener(Accessor target, Annotations annotations) {
			this.target = target;
			this.valueType = annotations.getRawClass();
		}

		public Class<?> getTarget() {
			return valueType ;
		}

		public ErrorLocation getProperty() {
			return target.getLocation();
		}

		public boolean matches(Object objectBeingDeserialized) {
			return objectBeingDeserialized.equals(target.getId());
		}

		public abstract void onChanged(Object context, Object value) throws IOException;

	}

}
