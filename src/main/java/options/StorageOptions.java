package options;

/** Storage choices a host app may hand to SalesIQ.init; the SDK keeps its data in its own preferences and database. */
public class StorageOptions {
}
