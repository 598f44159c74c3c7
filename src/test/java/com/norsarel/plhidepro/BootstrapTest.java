/*
 * Runs the bootstrap main method with System.out redirected to a buffer, then checks the printed
 * title line and the author line.
 */
package com.norsarel.plhidepro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.plhidepro.bootstrap.PLHideProBootstrap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BootstrapTest {

    @Test
    void mainPrintsTitleVersionAndVendor() {
        // System.out is restored in finally, so a throw from main does not leave the buffer as
        // standard output.
        final PrintStream old = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            PLHideProBootstrap.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        final String out = buf.toString();
        // The title must be the very first line and end with a newline.
        assertTrue(out.startsWith("PL-Hide-Pro v1.0.0\n"), out);
        assertTrue(out.contains("Author : ExampleAuthor"), out);
    }
}
