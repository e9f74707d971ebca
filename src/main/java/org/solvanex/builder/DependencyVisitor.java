/*
 * Gathers the names of the classes a class file refers to while an ASM ClassReader walks it. The
 * one object serves as class, field, method and annotation visitor and returns itself from each
 * nested visit, so every part feeds the same set. Names come from supertypes, field and method
 * descriptors, declared exceptions, annotations, type, field and method instructions, class
 * constants, multi-dimensional arrays and catch types. Generic signatures, local variables and
 * inner-class entries are ignored. Each name passes through addType, which reduces it to a
 * classpath-map key.
 */
package org.solvanex.builder;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * Collects the classes a class file refers to, named as the keys of the classpath map: the
 * package, a dot and the class file's name, e.g. "java.util.List.class". An array counts as its
 * element class and primitive types are dropped.
 */
class DependencyVisitor implements ClassVisitor, FieldVisitor, MethodVisitor, AnnotationVisitor {

    /**
     * Holds one entry per distinct class, however often that class is referenced.
     */
    private final Set dependentClasses = new HashSet();

    /**
     * Returns the field itself, so the set reflects every visit made so far.
     */
    public Set getDependentClasses() {
        return dependentClasses;
    }

    private void addType(Type type) {
        if (type.getSort() == Type.ARRAY) {
            type = type.getElementType();
        }
        if (type.getSort() == Type.OBJECT) {
            dependentClasses.add(type.getInternalName().replace('/', '.') + ".class"); //$NON-NLS-1$
        }
    }

    /**
     * An internal name, or an array descriptor where the byte code allows one.
     */
    private void addName(String name) {
        // The superclass name is null for java/lang/Object, and a catch-all handler has a null
        // type, so null is skipped.
        if (name != null) {
            // getObjectType reads a name starting with '[' as an array descriptor, so "[Ly/Cell;"
            // from an ANEWARRAY still yields y.Cell.class.
            addType(Type.getObjectType(name));
        }
    }

    private void addDesc(String desc) {
        addType(Type.getType(desc));
    }

    private void addMethodDesc(String desc) {
        // The return type counts too: for ([IJ)Lr/Result; only r.Result.class is added, since
        // int[] and long are primitive.
        addType(Type.getReturnType(desc));
        Type[] types = Type.getArgumentTypes(desc);
        for (int i = 0; i < types.length; i++) {
            addType(types[i]);
        }
    }

    private void addNames(String[] names) {
        // A null array is treated like an empty one.
        for (int i = 0; names != null && i < names.length; i++) {
            addName(names[i]);
        }
    }

    public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {
        // Only the supertypes are taken; the visited class's own name is not added here.
        addName(superName);
        addNames(interfaces);
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        addDesc(desc);
        // Returning this routes the annotation's values, enum constants and nested annotations to
        // the annotation methods below.
        return this;
    }

    public void visitAttribute(Attribute attr) {
    }

    public void visitEnd() {
    }

    public FieldVisitor visitField(int access, String name, String desc,
            String signature, Object value) {
        addDesc(desc);
        return this;
    }

    public void visitInnerClass(String name, String outerName,
            String innerName, int access) {
    }

    public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
        // Only the erased descriptor is read; generic arguments in the signature are not
        // collected.
        addMethodDesc(desc);
        addNames(exceptions);
        return this;
    }

    public void visitOuterClass(String owner, String name, String desc) {
    }

    public void visitSource(String source, String debug) {
    }

    // Method parts

    public AnnotationVisitor visitAnnotationDefault() {
        // The default value of an annotation method is walked by the same annotation methods.
        return this;
    }

    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
        addDesc(desc);
        return this;
    }

    public void visitCode() {
    }

    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    }

    public void visitInsn(int opcode) {
    }

    public void visitIntInsn(int opcode, int operand) {
    }

    public void visitVarInsn(int opcode, int var) {
    }

    public void visitTypeInsn(int opcode, String type) {
        addName(type);
    }

    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        // Only the owner is collected, not the field's type. The owner may be an array descriptor,
        // which addName resolves.
        addName(owner);
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Only the owner is collected, not the called method's descriptor; for example, clone on
        // owner "[Lz/Owner;" gives z.Owner.class.
        addName(owner);
    }

    public void visitJumpInsn(int opcode, Label label) {
    }

    public void visitLabel(Label label) {
    }

    public void visitLdcInsn(Object cst) {
        // An LDC of a class constant arrives as a Type; numbers and strings add nothing.
        if (cst instanceof Type) {
            addType((Type) cst);
        }
    }

    public void visitIincInsn(int var, int increment) {
    }

    public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
    }

    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    }

    public void visitMultiANewArrayInsn(String desc, int dims) {
        // The descriptor is an array type, which addType reduces to its element class.
        addDesc(desc);
    }

    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        addName(type);
    }

    public void visitLocalVariable(String name, String desc, String signature, Label start,
            Label end, int index) {
    }

    public void visitLineNumber(int line, Label start) {
    }

    public void visitMaxs(int maxStack, int maxLocals) {
    }

    // Annotation parts

    public void visit(String name, Object value) {
        // Class-valued annotation elements arrive as a Type; other constant values are ignored.
        if (value instanceof Type) {
            addType((Type) value);
        }
    }

    public void visitEnum(String name, String desc, String value) {
        addDesc(desc);
    }

    public AnnotationVisitor visitAnnotation(String name, String desc) {
        addDesc(desc);
        return this;
    }

    public AnnotationVisitor visitArray(String name) {
        // Returning this sends each array element to visit, visitEnum or visitAnnotation above.
        return this;
    }
}
