/*
 * Subscribes this listener to the altitude, temperature, compass and time providers according to
 * the field kinds of the dashboard items it is given. Register and unregister walk a list item by
 * item, and update moves from an old item list to a new one. Items whose field kind is none of
 * these four are ignored. All three methods are synchronized on this instance, so they do not
 * interleave.
 */
package unnamed;

import java.util.ArrayList;

public class SensorListener implements AltitudeProvider.AltitudeListener,
		TemperatureProvider.TemperatureListener,
 Compass.OrientationListener, TimeProvider.TimeListener {

	/**
	 * Each matching item calls addListener, so a list holding two items of the same kind calls it
	 * twice.
	 */
	public synchronized void registerSensors(ArrayList<? extends SensorItem> sensorItems) {
		for (int i = 0, length = sensorItems.size(); i < length; i++) {
			DashboardModel.FieldInfo s = sensorItems.get(i).getFieldInfo();
			if (s == DashboardModel.FieldInfo.BAROMETRO) {
				AltitudeProvider.getInstance().addListener(this);
			} else if (s == DashboardModel.FieldInfo.TEMPERATURA) {
				TemperatureProvider.getInstance().addListener(this);
			} else if (s == DashboardModel.FieldInfo.ORIENTACION) {
				 Compass.getInstance().addListener(this);
			} else if(s == DashboardModel.FieldInfo.TIME) {
				TimeProvider.getInstance().addListener(this);
			}
		}
	}
	
	public synchronized void unregisterSensors(ArrayList<? extends SensorItem> sensorItems) {
		for (int i = 0, length = sensorItems.size(); i < length; i++) {
			DashboardModel.FieldInfo s = sensorItems.get(i).getFieldInfo();
			if (s == DashboardModel.FieldInfo.BAROMETRO) {
				AltitudeProvider.getInstance().removeListener(this);
			} else if (s == DashboardModel.FieldInfo.TEMPERATURA) {
				TemperatureProvider.getInstance().removeListener(this);
			} else if (s == DashboardModel.FieldInfo.ORIENTACION) {
				 Compass.getInstance().removeListener(this);
			} else if (s == DashboardModel.FieldInfo.TIME) {
				TimeProvider.getInstance().removeListener(this);
			}
		}
	}
	
	public synchronized void updateSensors(ArrayList<? extends SensorItem> items,
										   ArrayList<? extends SensorItem> oldItems) {

		// Flags record which providers the new items need, so each is added at most once below.
		boolean barometro = false;
		boolean temperatura = false;
		boolean orientacion = false;
		boolean time = false;

        for (SensorItem item: items) {
            DashboardModel.FieldInfo s = item.getFieldInfo();
            if (s == DashboardModel.FieldInfo.BAROMETRO) {
                barometro = true;
            } else if (s == DashboardModel.FieldInfo.TEMPERATURA) {
                temperatura = true;
            } else if (s == DashboardModel.FieldInfo.ORIENTACION) {
                orientacion = true;
            } else if (s == DashboardModel.FieldInfo.TIME) {
                time = true;
            }
        }

        // Every provider used by the old items is left first, and only then are the needed ones
        // joined again; doing it the other way round would drop a listener that both lists need.
        for (SensorItem item: oldItems) {
            DashboardModel.FieldInfo s = item.getFieldInfo();
            if (s == DashboardModel.FieldInfo.BAROMETRO) {
                AltitudeProvider.getInstance().removeListener(this);
            } else if (s == DashboardModel.FieldInfo.TEMPERATURA) {
                TemperatureProvider.getInstance().removeListener(this);
            } else if (s == DashboardModel.FieldInfo.ORIENTACION) {
                Compass.getInstance().removeListener(this);
            } else if (s == DashboardModel.FieldInfo.TIME) {
                TimeProvider.getInstance().removeListener(this);
            }
        }

        if(barometro) {
            AltitudeProvider.getInstance().addListener(this);
        }
        if(temperatura) {
            TemperatureProvider.getInstance().addListener(this);
        }
        if(orientacion) {
            Compass.getInstance().addListener(this);
        }
		if(time) {
			TimeProvider.getInstance().addListener(this);
		}
	}

    @Override
    public void onOrientation(float azimuth, float pitch, float roll, float[] accelerationVector) {

    }

    /**
     * Lets any dashboard item state which field kind it shows, which is all the methods above use.
     */
    public interface SensorItem {
		DashboardModel.FieldInfo getFieldInfo();
	}
}
