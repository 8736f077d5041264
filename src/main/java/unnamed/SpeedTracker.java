/*
 * Holds recent track points in a singly linked list. Each add appends at the tail and then drops
 * stale points from the head, and speed divides the distance gained by the time elapsed between
 * the oldest and newest points kept.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

public class SpeedTracker {

	public int size;
	public Node2 head;
    public Node2 tail;

    public class Node2 {
    	
		public TrackPoint2 point;
		public Node2 next;

   
    }
    
    public void addPoint(TrackPoint2 point) {   	
    	Node2 n = new Node2();  	
    	n.point = point;
        if (size == 0) {
        	head = n;
        } else {
        	tail.next = n;
        }
        tail = n;
        size++;
        n = head;
        long actual=System.currentTimeMillis();
        // drop points older than ten minutes
        while(n!=null && actual - n.point.time > 600000) {
        	n=n.next;
        	head=n;
        	size --;
        }
    }

    public double  speed () {
    	if (size > 5) {
    		// Distance per millisecond times 3600000 gives a per-hour rate, which the app's unit
    		// factor then scales. With five or fewer points the result is 0.
    		double ms= Aplicacion.instance.settings.speedUnitFactor*3600000.;
    		return ms * (tail.point.distance -head.point.distance) /(tail.point.time -head.point.time);
    	} else 
    		return 0.0;
    }
    
    public void clear() {
        size = 0;
        head =null;
        tail=null;
    }
}
