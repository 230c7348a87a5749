package app.result;

import kotlin.jvm.functions.Function1;

/** The result of a local or remote call: its data on success, or the error that ended it. */
public final class ApiResult<T> {
    private final T data;
    private final Throwable error;

    private ApiResult(T data, Throwable error) {
        this.data = data;
        this.error = error;
    }

    public static <T> ApiResult<T> success(T data) {
        return new ApiResult<>(data, null);
    }

    public static <T> ApiResult<T> failure(Throwable error) {
        return new ApiResult<>(null, error);
    }

    public boolean isSuccess() {
        // Success means no error, so a failure needs a non-null error, or it reads as a success
        // with null data.
        return error == null;
    }

    public T getData() {
        // Null on failure, and also when a success carries null.
        return data;
    }

    /** The same outcome with the data transformed; a failure stays the same failure. */
    public <R> ApiResult<R> map(Function1<? super T, ? extends R> transform) {
        // The transform runs only on success. An exception it throws is not caught here.
        return isSuccess() ? success(transform.invoke(data)) : failure(error);
    }
}
