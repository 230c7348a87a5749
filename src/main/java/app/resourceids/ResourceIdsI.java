package app.resourceids;

// Resource ids, set in the static initializer so they are not inlined as compile-time constants.
public final class ResourceIdsI {
    public static final int idA;
    public static final int idB;
    public static final int idC;

    static {
        // Static assignment keeps other classes reading these fields at run time, so a changed
        // value takes effect without recompiling its callers.
        idA = 2131755015;
        idB = 2131755497;
        idC = 2131755509;
    }
}
