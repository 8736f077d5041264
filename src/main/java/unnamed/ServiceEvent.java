package unnamed;

/** Posted when a service needs the screens to refresh: its sensor closed, or the coordinate format changed. */
public class ServiceEvent extends Processor<ResultCallback9> {
    public static final Processor.Result<ResultCallback9> KEY = new Processor.Result<>();

    public enum ServiceType { SERVICIO, COORDENADAS }

    public final ServiceType type;

    public ServiceEvent(ServiceType type) {
        this.type = type;
    }

    @Override
    public Processor.Result<ResultCallback9> createResult() {
        return KEY;
    }

    @Override
    public void process(ResultCallback9 listener) {
        listener.onResult(this);
    }
}
