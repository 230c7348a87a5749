package maps;

import java.util.HashMap;

/** A suggestion of a bot's message that carries its own id: its "text" and its "id". */
public class DataMap extends HashMap<String, Object> {
}
