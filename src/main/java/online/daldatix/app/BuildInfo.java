package online.daldatix.app;

/** Compile-time switch for debug-only hooks; false, so they are compiled out. */
final class BuildInfo {
    /**
     * This is a compile-time constant, so changing it takes a rebuild of every class that reads
     * it.
     */
    static final boolean DEBUG_HOOKS = false;
}
