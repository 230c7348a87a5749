package stub;

/** Departments: their live presence and each department's operator image. */
public final class DepartmentEndpoints {
    private final StubServer server;

    DepartmentEndpoints(StubServer server) {
        this.server = server;
    }
}
