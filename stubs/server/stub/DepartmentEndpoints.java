package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Departments: their live presence and each department's operator image. */
public final class DepartmentEndpoints {

    /** A department: its id, its name, and whether an operator is available in it. */
    public static final class Department {
        public final String id;
        public final String name;
        public volatile boolean available;

        Department(String id, String name, boolean available) {
            this.id = id;
            this.name = name;
            this.available = available;
        }
    }

    private final StubServer server;
    private final List<Department> departments = new CopyOnWriteArrayList<>();

    DepartmentEndpoints(StubServer server) {
        this.server = server;
    }

    /** Adds a department that the app's settings and the presence endpoint will list. */
    public Department add(String id, String name, boolean available) {
        Department department = new Department(id, name, available);
        departments.add(department);
        return department;
    }

    /** The departments as the app's settings list them. */
    JsonArray toJson() {
        JsonArray list = new JsonArray();
        for (Department department : departments) {
            JsonObject item = new JsonObject();
            item.addProperty("id", department.id);
            item.addProperty("name", department.name);
            item.addProperty("status", department.available ? "available" : "busy");
            list.add(item);
        }
        return list;
    }
}
