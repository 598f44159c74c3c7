package com.norsarel.plhidepro.bootstrap;

/**
 * Standalone entry point for the plugin jar.
 *
 * <p>It keeps the jar self-describing if run from the command line and exposes
 * build metadata statically. The real plugin entry point is
 * {@link com.norsarel.plhidepro.PLHidePro PLHidePro}.
 */
public final class PLHideProBootstrap {

    /** Implementation title. */
    public static final String IMPLEMENTATION_TITLE = "PL-Hide-Pro";

    /** Implementation vendor. */
    public static final String IMPLEMENTATION_VENDOR = "ExampleAuthor";

    /** Implementation version (resolved from the jar manifest at runtime when available). */
    public static final String IMPLEMENTATION_VERSION = readVersion();

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private PLHideProBootstrap() {
        throw new AssertionError("Utility class - do not instantiate");
    }

    /**
     * Prints build and environment information. The plugin cannot run on its own.
     *
     * @param args command-line arguments (ignored)
     */
    public static void main(final String[] args) {
        // Arguments are ignored; this only prints metadata and returns.
        System.out.println(IMPLEMENTATION_TITLE + " v" + IMPLEMENTATION_VERSION);
        System.out.println("Author : " + IMPLEMENTATION_VENDOR);
        System.out.println("Java   : " + System.getProperty("java.version"));
        System.out.println("OS     : " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        System.out.println();
        System.out.println("This is a Minecraft plugin jar. Drop it into your");
        System.out.println("Paper/Folia 1.21.8 server's plugins/ directory.");
    }

    /**
     * Reads the implementation version from the package metadata, falling back to
     * "1.0.0" if it is missing.
     */
    private static String readVersion() {
        // getPackage can return null when the class was loaded without package metadata.
        Package pkg = PLHideProBootstrap.class.getPackage();
        // Reads Implementation-Version from the jar manifest. It is null when running from loose
        // classes or from a manifest without that attribute.
        String impl = (pkg != null) ? pkg.getImplementationVersion() : null;
        // Example: with no manifest attribute the banner reads "PL-Hide-Pro v1.0.0".
        return (impl != null) ? impl : "1.0.0";
    }
}
