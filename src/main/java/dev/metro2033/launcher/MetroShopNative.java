package dev.metro2033.launcher;

/** Native calls of the shop into the engine. */
final class MetroShopNative {
    /** The order was delivered. */
    static final int DONE = 2;
    /** The item has no template on the current level; the order stays pending. */
    static final int NO_TEMPLATE = 3;
    /** The order was delivered in part. */
    static final int PARTIAL = 4;
    /** The delivery failed. */
    static final int FAILED = 5;

    /**
     * Static native calls only. The state codes must match the values the engine reports through
     * finished().
     */
    private MetroShopNative() {}

    /** Hands an order to the game; true if the game accepted it. {@code swap} is the
     * comma-separated class list of the item's group, or null. */
    static native boolean deliver(int order,
                                  int slot,
                                  int count,
                                  String cls,
                                  String swap);

    /** Orders finished since the last call, as space-separated "id:state:..." entries;
     * an optional fourth field names the class of an item given back. */
    static native String finished();
}
