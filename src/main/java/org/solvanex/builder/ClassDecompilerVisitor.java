/*
 * Builds a CRC32 over a class's shape as ASM reports it. Header values go into the checksum as
 * they arrive, while field and method descriptions are collected and only hashed inside
 * getChecksum. Sorting the interfaces, the exception lists and the collected entries means
 * declaration order does not change the result. Method bodies, annotations, inner classes and
 * attributes contribute nothing.
 */
package org.solvanex.builder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

class ClassDecompilerVisitor implements ClassVisitor, AnnotationVisitor {

    /**
     * The TreeSet keeps entries in natural string order and drops identical descriptions.
     */
    private final Set methodSignatures = new TreeSet();

    private final Set fields = new TreeSet();

    private final CRC32 checksum = new CRC32();

    /**
     * Call this after ClassReader.accept has finished, and only once. Each call feeds both sets
     * into the same CRC again.
     */
    public long getChecksum() {

        // Methods are hashed before fields, so swapping these loops changes every checksum.
        for (Iterator iter = methodSignatures.iterator(); iter.hasNext();) {
            update((String) iter.next());
        }
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            update((String) iter.next());
        }
        return checksum.getValue();
    }

    private void update(String str) {

        // Null values are skipped, for example the signature of a non-generic class.
        if (str != null) {
            checksum.update(str.getBytes());
        }
    }

    public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {

        // CRC32.update(int) consumes only the low eight bits of access.
        checksum.update(access);
        update(name);
        update(signature);
        update(superName);

        if (interfaces != null) {
            // The sort happens in place on the array ASM supplied.
            Arrays.sort(interfaces);
            for (int i = 0; i < interfaces.length; i++) {
                String element = interfaces[i];
                update(element);
            }
        }
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {

        return this;
    }

    public void visitAttribute(Attribute attr) {

    }

    public void visitEnd() {

    }

    public FieldVisitor visitField(int access, String name, String desc,
            String signature, Object value) {

        if (value == null) {
            // A null signature concatenates as "null". Field int x with access 1 and no signature
            // gives "1 xInull".
            fields.add(access + " " + name + desc + signature);//$NON-NLS-1$
        } else {
            // The value is non-null only for fields that carry a constant value, which is then
            // appended to the entry.
            fields.add(access + " " + name + desc + signature + value //$NON-NLS-1$
                    .toString());
        }
        return null;
    }

    public void visitInnerClass(String name, String outerName,
            String innerName, int access) {

    }

    public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {

        String exceptionStr = "";//$NON-NLS-1$
        if (exceptions != null) {
            // Sorted exception names are joined with no separator. For example, run()V with access
            // 1 and no exceptions or signature gives "1 run()Vnull".
            Arrays.sort(exceptions);
            for (int i = 0; i < exceptions.length; i++) {
                String element = exceptions[i];
                exceptionStr += element;
            }
        }
        methodSignatures.add(access + " " + name + desc + signature //$NON-NLS-1$
                + exceptionStr);
        // Returning null means ASM visits no method bodies.
        return null;
    }

    public void visitOuterClass(String owner, String name, String desc) {

    }

    public void visitSource(String source, String debug) {

    }

    public void visit(String name, Object value) {

    }

    public AnnotationVisitor visitAnnotation(String name, String desc) {

        return null;
    }

    public AnnotationVisitor visitArray(String name) {

        return null;
    }

    public void visitEnum(String name, String desc, String value) {

    }
}
