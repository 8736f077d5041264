package unnamed;

/**
 * Posted when map-drawing settings changed (labels, image options): the main map reloads its map
 * and the vector map layers rebuild.
 */
public class TypeVisitorNode extends Processor<Visitor3> {
    public static final Processor.Result<Visitor3> TYPE = new Processor.Result<>();

    @Override
    public Processor.Result<Visitor3> createResult() {
        return TYPE;
    }

    @Override
    public void process(Visitor3 listener) {
        listener.onVisit(this);
    }
}
