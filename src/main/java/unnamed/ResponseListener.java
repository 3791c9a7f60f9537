package unnamed;

/**
 * Receives the answer of a DataStream request, on the request's own thread.
 */
public interface ResponseListener {
    void handleEvent(DataStream stream);
}
