package unnamed;

/** New data for the charts (a recorded point); charts on screen redraw. */
public class ChartEvent extends Processor<ChartEventListener> {
    public static final Processor.Result<ChartEventListener> DATA_UPDATE = new Processor.Result<>();

    @Override
    public Processor.Result<ChartEventListener> createResult() {
        return DATA_UPDATE;
    }

    @Override
    public void process(ChartEventListener listener) {
        listener.onChartEvent(this);
    }
}
