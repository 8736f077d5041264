/*
 * Processor that hands each TrackHandle back to itself through onTrackEvent and returns one shared
 * static result from every createResult call.
 */
package unnamed;

public class FnVisitorAdapter extends Processor<TrackHandle>
{
	public static final Processor.Result<TrackHandle> KEY = new Processor.Result<TrackHandle>();
	public final Waypoint3 owner;

	public FnVisitorAdapter(Waypoint3 owner) {
		this.owner = owner;
	}

	@Override
	public Processor.Result<TrackHandle> createResult()
	{
		return KEY;
	}

	@Override
	public void process(TrackHandle t)
	{
		t.onTrackEvent(this);
	}
}
