package org.solvanex.builder;

import java.io.IOException;

import org.objectweb.asm.ClassReader;

/**
 * Decompile a class and generates a checksum.
 * 
 */
public class ClassDecompiler {

    /**
     * Builds a checksum of the class's declared shape, not its code.
     */
    public static long getClassChecksum(byte[] bytecode) throws IOException {

        ClassReader cr = new ClassReader(bytecode);

        ClassDecompilerVisitor cd = new ClassDecompilerVisitor();

        // Skipping frames and debug info keeps line numbers and local names out of the checksum.
        int crFlags = 0;
        crFlags |= ClassReader.SKIP_FRAMES;
        crFlags |= ClassReader.SKIP_DEBUG;

        cr.accept(cd, crFlags);

        return cd.getChecksum();
    }
}
