/*
 * A plain mutable holder for start and end times, a count and a state code. Only endTime has a
 * getter, and the setters do no validation.
 */
package unnamed;

public class TimerState {

    public long startTime;
    public long endTime;
    public int count;
    public int state;

    public void setState(int state) {
        this.state = state;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
