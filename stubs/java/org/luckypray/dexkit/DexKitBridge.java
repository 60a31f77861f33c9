/*
 * Stand-in for DexKit (not served by the registry here). The real one searches an APK's dex
 * files natively; this one reads the .class files of a jar or directory with ASM and answers the
 * same queries from their names, modifiers, types, strings, numbers, invokes and field accesses.
 */
package org.luckypray.dexkit;

import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindField;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.ClassDataList;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.FieldDataList;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class DexKitBridge implements AutoCloseable {
    public static final class FieldInfo {
        public String owner, name, type;
        public int access;
    }

    public static final class MethodInfo {
        public String owner, name, descriptor, returnType;
        public List<String> paramTypes = new ArrayList<>();
        public int access;
        public Set<String> strings = new HashSet<>();
        public Set<Long> numbers = new HashSet<>();
        /** Invoked methods and accessed fields as "Lowner;->name(desc)" and "Lowner;->name:desc". */
        public Set<String> invokes = new HashSet<>(), fields = new HashSet<>();
    }

    public static final class ClassInfo {
        public String name, superName;
        public int access;
        public List<String> interfaces = new ArrayList<>();
        public List<FieldInfo> fields = new ArrayList<>();
        public List<MethodInfo> methods = new ArrayList<>();
    }

    private final Map<String, ClassInfo> classes = new LinkedHashMap<>();

    private DexKitBridge() {}

    public static DexKitBridge create(String apkPath) {
        DexKitBridge bridge = new DexKitBridge();
        File file = new File(apkPath);
        try {
        if (file.isDirectory()) {
            try (Stream<Path> paths = Files.walk(file.toPath())) {
                for (Path p : (Iterable<Path>) paths.filter(x -> x.toString().endsWith(".class"))::iterator)
                    try (InputStream in = Files.newInputStream(p)) { bridge.read(in); }
            }
        } else {
            try (JarFile jar = new JarFile(file)) {
                for (JarEntry entry : java.util.Collections.list(jar.entries()))
                    if (entry.getName().endsWith(".class"))
                        try (InputStream in = jar.getInputStream(entry)) { bridge.read(in); }
            }
        }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bridge;
    }

    private static String typeName(Type type) {
        return type.getClassName();
    }

    private void read(InputStream in) throws IOException {
        ClassInfo info = new ClassInfo();
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                info.name = name.replace('/', '.');
                info.access = access;
                info.superName = superName == null ? null : superName.replace('/', '.');
                for (String i : interfaces) info.interfaces.add(i.replace('/', '.'));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                FieldInfo f = new FieldInfo();
                f.owner = info.name;
                f.name = name;
                f.type = typeName(Type.getType(descriptor));
                f.access = access;
                info.fields.add(f);
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodInfo m = new MethodInfo();
                m.owner = info.name;
                m.name = name;
                m.descriptor = descriptor;
                m.access = access;
                m.returnType = typeName(Type.getReturnType(descriptor));
                for (Type t : Type.getArgumentTypes(descriptor)) m.paramTypes.add(typeName(t));
                info.methods.add(m);
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitLdcInsn(Object value) {
                        // Only String, Integer and Long constants are recorded here. Float and
                        // Double constants are dropped, as are FCONST and DCONST in visitInsn, so
                        // a floating-point number can never match in this stub. DexKit's number
                        // matchers, by contrast, also cover float and double values.
                        if (value instanceof String s) m.strings.add(s);
                        else if (value instanceof Integer || value instanceof Long) m.numbers.add(((Number) value).longValue());
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) m.numbers.add((long) (opcode - Opcodes.ICONST_0));
                        else if (opcode == Opcodes.LCONST_0 || opcode == Opcodes.LCONST_1) m.numbers.add((long) (opcode - Opcodes.LCONST_0));
                    }

                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        if (opcode != Opcodes.NEWARRAY) m.numbers.add((long) operand);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                        m.invokes.add("L" + owner + ";->" + name + descriptor);
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                        m.fields.add("L" + owner + ";->" + name + ":" + descriptor);
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        classes.put(info.name, info);
    }

    public ClassInfo getClassInfo(String name) {
        return classes.get(name);
    }

    /** Finds a method of a scanned class from an invoke or descriptor of the form "Lowner;->name(desc)". */
    public MethodInfo getMethodInfo(String reference) {
        int arrow = reference.indexOf(";->");
        ClassInfo owner = classes.get(reference.substring(1, arrow).replace('/', '.'));
        if (owner == null) return null;
        String rest = reference.substring(arrow + 3);
        for (MethodInfo m : owner.methods)
            if (rest.equals(m.name + m.descriptor)) return m;
        return null;
    }

    /** Finds a field of a scanned class from a reference of the form "Lowner;->name:desc". */
    public FieldInfo getFieldInfo(String reference) {
        int arrow = reference.indexOf(";->");
        ClassInfo owner = classes.get(reference.substring(1, arrow).replace('/', '.'));
        if (owner == null) return null;
        String name = reference.substring(arrow + 3, reference.indexOf(':', arrow));
        for (FieldInfo f : owner.fields)
            if (f.name.equals(name)) return f;
        return null;
    }

    public ClassDataList findClass(FindClass query) {
        ClassDataList result = new ClassDataList();
        for (ClassInfo c : classes.values())
            if (query.getMatcher().matches(this, c)) result.add(new ClassData(c.name));
        return result;
    }

    public MethodDataList findMethod(FindMethod query) {
        MethodDataList result = new MethodDataList();
        for (ClassInfo c : classes.values())
            for (MethodInfo m : c.methods)
                if (query.getMatcher().matches(this, m)) result.add(new MethodData(c.name, m.name, m.descriptor));
        return result;
    }

    public FieldDataList findField(FindField query) {
        FieldDataList result = new FieldDataList();
        for (ClassInfo c : classes.values())
            for (FieldInfo f : c.fields)
                if (query.getMatcher().matches(this, f)) result.add(new FieldData(c.name, f.name));
        return result;
    }

    @Override
    public void close() {
        classes.clear();
    }
}
