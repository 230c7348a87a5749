package functions;

/** Work to run once an earlier step has finished; returns its result. */
public interface Callback<T> {
    /**
     * The work's result, returned to whoever ran the callback.
     */
    T invoke();
}
