/*
 * Stand-in server (stubs/): a plugin's class loader. Folia's marker class
 * io.papermc.paper.threadedregions.RegionizedServer exists through it only on a --folia server; there
 * the plugin's own classes are loaded here first, so the marker is what the plugin sees.
 */
package org.bukkit.craftbukkit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

final class PluginClassLoader extends URLClassLoader {

    static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    private final boolean folia;

    PluginClassLoader(final URL location, final ClassLoader parent, final boolean folia) {
        super(new URL[] {location}, parent);
        this.folia = folia;
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && name.equals(FOLIA_MARKER)) {
                if (!folia) throw new ClassNotFoundException(name);
                final byte[] bytes = emptyClass(name.replace('.', '/'));
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (c == null && folia && !name.startsWith("java.")) {
                try {
                    c = findClass(name);
                } catch (final ClassNotFoundException ignored) {
                    // not the plugin's own class: the server's
                }
            }
            if (c == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The class file of "public final class NAME" with no members. */
    private static byte[] emptyClass(final String internalName) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(0xCAFEBABE);
            out.writeShort(0);
            out.writeShort(61);
            out.writeShort(5);
            out.writeByte(1);
            out.writeUTF(internalName);
            out.writeByte(7);
            out.writeShort(1);
            out.writeByte(1);
            out.writeUTF("java/lang/Object");
            out.writeByte(7);
            out.writeShort(3);
            out.writeShort(0x0031);
            out.writeShort(2);
            out.writeShort(4);
            for (int i = 0; i < 4; i++) out.writeShort(0);
            return bytes.toByteArray();
        } catch (final IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
