package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.StubServer.Response;

/** Departments: their live presence and each department's operator image. */
public final class DepartmentEndpoints {

    /** A department: its id, its name, whether an operator is available in it, its queue, its operator's image colour. */
    public static final class Department {
        public final String id;
        public final String name;
        public volatile boolean available;
        public volatile int queueSize = 5;
        public volatile int currentQueueSize;
        public volatile Color operatorColor = new Color(0x1E88E5);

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
        server.route("GET", "/visitor/v2/([^/]+)/apps/([^/]+)/presence", this::presence);
        server.route("GET", "/visitor/v2/([^/]+)/departments/([^/]+)/operatorimage", this::operatorImage);
        server.route("GET", "/visitor/v2/(operators|bots)/([^/]+)/avatar", this::avatar);
    }

    /** Adds a department that the app's settings and the presence endpoint will list. */
    public Department add(String id, String name, boolean available) {
        Department department = new Department(id, name, available);
        departments.add(department);
        return department;
    }

    /** Takes all departments off the app's settings. */
    public void clear() {
        departments.clear();
    }

    public Department department(String id) {
        return departments.stream().filter(d -> d.id.equals(id)).findFirst().orElse(null);
    }

    /** The live state of every department: status and queue. */
    private Response presence(StubServer.Request request) {
        JsonArray list = new JsonArray();
        for (Department department : departments) {
            JsonObject item = new JsonObject();
            item.addProperty("id", department.id);
            item.addProperty("status", department.available ? "available" : "busy");
            item.addProperty("queue_size", department.queueSize);
            item.addProperty("current_queue_size", department.currentQueueSize);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("departments", list);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Response.ok(body);
    }

    /** The photo of the operator who would take the department's chat: a small PNG in the operator's colour. */
    private Response operatorImage(StubServer.Request request) throws IOException {
        Department department = department(request.param(1));
        if (department == null) return Response.error(404, 1101, "Invalid Department Id");
        return png(department.operatorColor);
    }

    /** The picture of a message's sender (an operator or a bot): a small PNG in a colour of the sender's own. */
    private Response avatar(StubServer.Request request) throws IOException {
        return png(new Color(request.param(1).hashCode() & 0xFFFFFF));
    }

    private static Response png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Response(200, png.toByteArray(), "image/png");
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
