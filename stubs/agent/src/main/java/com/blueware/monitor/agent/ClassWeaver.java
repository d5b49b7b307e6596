/* Stand-in for the monitoring agent (the host): merges weave classes into a class and wraps traced methods. */
package com.blueware.monitor.agent;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.JSRInlinerAdapter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Weaves one class. A weave method replaces the target's method of the same name and descriptor
 * that has a body, the original staying under a private name that Weaver.callOriginal() calls with
 * the parameters' current values; other weave methods and fields the target lacks are added; a weave
 * class's static initializer runs at the end of the target's, and a weave constructor's body at the
 * end of the target constructor with the same parameters. Methods marked @Trace are then wrapped in
 * calls to the core's TraceHook.
 */
final class ClassWeaver implements Opcodes
{
    static final String TRACE = "Lcom/blueware/api/agent/Trace;";
    private static final String WEAVER = "com/blueware/api/agent/weaver/Weaver";
    private static final String HOOK = "com/blueware/monitor/core/TraceHook";

    private final WeavingTransformer transformer;
    private final ClassLoader loader;
    private final ClassNode target = new ClassNode(ASM9)
    {
        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
        {
            // old class files may hold subroutines (jsr/ret), which newer class files may not
            MethodNode method = new JSRInlinerAdapter(null, access, name, desc, signature, exceptions);
            methods.add(method);
            return method;
        }
    };
    private int counter;

    ClassWeaver(WeavingTransformer transformer, ClassLoader loader, byte[] bytes)
    {
        this.transformer = transformer;
        this.loader = loader;
        new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
    }

    /** @return the woven class file, or null when nothing changed. */
    byte[] weave(List<Part.WeaveClass> weaves)
    {
        if ((target.access & ACC_INTERFACE) != 0) {
            return null;
        }
        boolean changed = false;
        for (Part.WeaveClass weave : weaves) {
            changed |= merge(weave);
        }
        changed |= traceAll();
        if (!changed) {
            return null;
        }
        if ((target.version & 0xFFFF) < V1_8) {
            target.version = V1_8;
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES)
        {
            @Override
            protected String getCommonSuperClass(String a, String b)
            {
                return commonSuperClass(a, b);
            }
        };
        target.accept(writer);
        return writer.toByteArray();
    }

    private boolean merge(Part.WeaveClass weaveClass)
    {
        ClassNode weave = new ClassNode();
        new ClassReader(weaveClass.bytes).accept(weave, ClassReader.SKIP_FRAMES);
        String name = target.name;
        boolean exact = weave.name.equals(name);
        // instance fields go only to the highest matched class, where every subclass finds them
        boolean inherited = !exact && superclassMatches(weave.name);
        boolean changed = false;
        for (FieldNode field : weave.fields) {
            boolean isStatic = (field.access & ACC_STATIC) != 0;
            if (findField(field) == null && (isStatic || !inherited)) {
                field.access &= ~ACC_FINAL;
                if (!isStatic) {
                    field.access = (field.access & ~(ACC_PRIVATE | ACC_PROTECTED)) | ACC_PUBLIC;
                }
                target.fields.add(field);
                changed = true;
            }
        }
        for (MethodNode method : weave.methods) {
            if ((method.access & ACC_ABSTRACT) != 0) {
                continue;
            }
            retarget(method, weave.name);
            callInterfaces(method);
            if ("<clinit>".equals(method.name)) {
                method.name = "__agent$clinit" + counter++;
                method.access = ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC;
                target.methods.add(method);
                MethodNode clinit = findMethod("<clinit>", "()V");
                if (clinit == null) {
                    clinit = new MethodNode(ACC_STATIC, "<clinit>", "()V", null, null);
                    clinit.instructions.add(new InsnNode(RETURN));
                    target.methods.add(clinit);
                }
                callBeforeReturns(clinit, method);
                changed = true;
            } else if ("<init>".equals(method.name)) {
                changed |= exact && mergeConstructor(method);
            } else {
                MethodNode original = findMethod(method.name, method.desc);
                // a bridge of the target stands for the method it calls, unless the weave method is a bridge too
                MethodNode bridged = original != null && (original.access & ACC_BRIDGE) != 0
                        && (method.access & ACC_BRIDGE) == 0 ? bridged(original) : null;
                if (bridged != null) {
                    retype(method, bridged.desc);
                    original = bridged;
                }
                boolean callsOriginal = callsOriginal(method);
                if (original != null && (original.access & (ACC_ABSTRACT | ACC_NATIVE)) == 0) {
                    replace(original, method);
                    changed = true;
                } else if (original == null && !callsOriginal) {
                    target.methods.add(method);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** The weave method takes the original's place; the original stays under a private name. */
    private void replace(MethodNode original, MethodNode method)
    {
        String originalName = method.name + "$agent$original" + counter++;
        method.access = original.access;
        method.exceptions = original.exceptions;
        method.signature = original.signature;
        method.visibleAnnotations = join(method.visibleAnnotations, original.visibleAnnotations);
        method.invisibleAnnotations = join(method.invisibleAnnotations, original.invisibleAnnotations);
        original.visibleAnnotations = null;
        original.invisibleAnnotations = null;
        original.name = originalName;
        original.access = (original.access & (ACC_STATIC | ACC_SYNCHRONIZED | ACC_STRICT)) | ACC_PRIVATE | ACC_SYNTHETIC;
        Type returnType = Type.getReturnType(method.desc);
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (isCallOriginal(insn)) {
                InsnList call = loadArguments(method);
                call.add(new MethodInsnNode((method.access & ACC_STATIC) != 0 ? INVOKESTATIC : INVOKESPECIAL,
                        target.name, originalName, method.desc, false));
                call.add(box(returnType));
                method.instructions.insert(insn, call);
                method.instructions.remove(insn);
            }
        }
        target.methods.add(method);
    }

    /** @return the method a bridge calls: the same name and parameters with a narrower return type. */
    private MethodNode bridged(MethodNode bridge)
    {
        String parameters = bridge.desc.substring(0, bridge.desc.indexOf(')') + 1);
        for (AbstractInsnNode insn : bridge.instructions.toArray()) {
            MethodInsnNode call = insn instanceof MethodInsnNode ? (MethodInsnNode) insn : null;
            if (call != null && call.name.equals(bridge.name) && call.owner.equals(target.name)
                    && call.desc.startsWith(parameters) && !call.desc.equals(bridge.desc)) {
                return findMethod(call.name, call.desc);
            }
        }
        return null;
    }

    /** Gives a weave method the narrower return type of the method it weaves, casting what it returns. */
    private static void retype(MethodNode method, String desc)
    {
        method.desc = desc;
        Type returnType = Type.getReturnType(desc);
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn.getOpcode() == ARETURN) {
                method.instructions.insertBefore(insn, new TypeInsnNode(CHECKCAST, returnType.getInternalName()));
            }
        }
    }

    /** The body after the super or this call runs at the end of the constructor with the same parameters. */
    private boolean mergeConstructor(MethodNode method)
    {
        int pending = 0;
        AbstractInsnNode superCall = null;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn.getOpcode() == NEW) {
                pending++;
            } else if (insn.getOpcode() == INVOKESPECIAL && "<init>".equals(((MethodInsnNode) insn).name)) {
                if (pending-- == 0) {
                    superCall = insn;
                    break;
                }
            }
        }
        if (superCall == null || !hasCode(superCall.getNext())) {
            return false;
        }
        while (method.instructions.getFirst() != superCall) {
            method.instructions.remove(method.instructions.getFirst());
        }
        method.instructions.remove(superCall);
        method.localVariables = null;
        boolean changed = false;
        for (MethodNode constructor : new ArrayList<MethodNode>(target.methods)) {
            if ("<init>".equals(constructor.name) && constructor.desc.equals(method.desc)) {
                if (!changed) {
                    method.name = "__agent$init" + counter++;
                    method.access = ACC_PRIVATE | ACC_SYNTHETIC;
                    target.methods.add(method);
                    changed = true;
                }
                callBeforeReturns(constructor, method);
            }
        }
        return changed;
    }

    /** Wraps every method marked @Trace: TraceHook.enter before it, TraceHook.exit after it returns or throws. */
    private boolean traceAll()
    {
        boolean changed = false;
        for (MethodNode method : new ArrayList<MethodNode>(target.methods)) {
            AnnotationNode trace = find(method.visibleAnnotations, TRACE);
            if (trace == null) {
                trace = find(method.invisibleAnnotations, TRACE);
            }
            if (trace == null || method.name.startsWith("<") || (method.access & (ACC_ABSTRACT | ACC_NATIVE)) != 0) {
                continue;
            }
            boolean dispatcher = false;
            boolean leaf = false;
            for (int i = 0; trace.values != null && i < trace.values.size(); i += 2) {
                dispatcher |= "dispatcher".equals(trace.values.get(i)) && Boolean.TRUE.equals(trace.values.get(i + 1));
                leaf |= "leaf".equals(trace.values.get(i)) && Boolean.TRUE.equals(trace.values.get(i + 1));
            }
            MethodNode wrapper = new MethodNode(method.access & ~ACC_SYNCHRONIZED, method.name, method.desc,
                    method.signature, method.exceptions.toArray(new String[0]));
            wrapper.visibleAnnotations = method.visibleAnnotations;
            wrapper.invisibleAnnotations = method.invisibleAnnotations;
            wrapper.visibleParameterAnnotations = method.visibleParameterAnnotations;
            wrapper.invisibleParameterAnnotations = method.invisibleParameterAnnotations;
            method.visibleAnnotations = null;
            method.invisibleAnnotations = null;
            method.visibleParameterAnnotations = null;
            method.invisibleParameterAnnotations = null;
            method.name = method.name + "$agent$traced" + counter++;
            method.access = (method.access & (ACC_STATIC | ACC_SYNCHRONIZED | ACC_STRICT)) | ACC_PRIVATE | ACC_SYNTHETIC;

            Type returnType = Type.getReturnType(method.desc);
            int token = Type.getArgumentsAndReturnSizes(method.desc) >> 2;
            if ((method.access & ACC_STATIC) != 0) {
                token--;
            }
            int result = token + 1;
            int thrown = result + Math.max(returnType.getSize(), 1);
            LabelNode start = new LabelNode();
            LabelNode end = new LabelNode();
            LabelNode handler = new LabelNode();
            InsnList code = wrapper.instructions;
            code.add(new LdcInsnNode(target.name.replace('/', '.')));
            code.add(new LdcInsnNode(wrapper.name));
            code.add(new InsnNode(dispatcher ? ICONST_1 : ICONST_0));
            code.add(new InsnNode(leaf ? ICONST_1 : ICONST_0));
            code.add(new MethodInsnNode(INVOKESTATIC, HOOK, "enter", "(Ljava/lang/String;Ljava/lang/String;ZZ)Ljava/lang/Object;", false));
            code.add(new VarInsnNode(ASTORE, token));
            code.add(start);
            code.add(loadArguments(wrapper));
            code.add(new MethodInsnNode((method.access & ACC_STATIC) != 0 ? INVOKESTATIC : INVOKESPECIAL,
                    target.name, method.name, method.desc, false));
            code.add(end);
            if (returnType.getSort() != Type.VOID) {
                code.add(new VarInsnNode(returnType.getOpcode(ISTORE), result));
            }
            code.add(new VarInsnNode(ALOAD, token));
            code.add(new InsnNode(ACONST_NULL));
            code.add(new MethodInsnNode(INVOKESTATIC, HOOK, "exit", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false));
            if (returnType.getSort() != Type.VOID) {
                code.add(new VarInsnNode(returnType.getOpcode(ILOAD), result));
            }
            code.add(new InsnNode(returnType.getOpcode(IRETURN)));
            code.add(handler);
            code.add(new VarInsnNode(ASTORE, thrown));
            code.add(new VarInsnNode(ALOAD, token));
            code.add(new VarInsnNode(ALOAD, thrown));
            code.add(new MethodInsnNode(INVOKESTATIC, HOOK, "exit", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false));
            code.add(new VarInsnNode(ALOAD, thrown));
            code.add(new InsnNode(ATHROW));
            wrapper.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
            target.methods.add(wrapper);
            changed = true;
        }
        return changed;
    }

    /** References to the weave class's members point at the class being woven. */
    private void retarget(MethodNode method, String weaveName)
    {
        if (weaveName.equals(target.name)) {
            return;
        }
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof FieldInsnNode && ((FieldInsnNode) insn).owner.equals(weaveName)) {
                ((FieldInsnNode) insn).owner = target.name;
            } else if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(weaveName)) {
                MethodInsnNode call = (MethodInsnNode) insn;
                call.owner = target.name;
                call.itf = false;
                if (call.getOpcode() == INVOKEINTERFACE) {
                    call.setOpcode(INVOKEVIRTUAL);
                }
            } else if (insn instanceof InvokeDynamicInsnNode) {
                Object[] args = ((InvokeDynamicInsnNode) insn).bsmArgs;
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Handle && ((Handle) args[i]).getOwner().equals(weaveName)) {
                        Handle h = (Handle) args[i];
                        int tag = h.getTag() == H_INVOKEINTERFACE ? H_INVOKEVIRTUAL : h.getTag();
                        args[i] = new Handle(tag, target.name, h.getName(), h.getDesc(), false);
                    }
                }
            }
        }
    }

    /** A part compiled against its own weave class of an interface's name calls the interface. */
    private void callInterfaces(MethodNode method)
    {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn.getOpcode() == INVOKEVIRTUAL && !((MethodInsnNode) insn).owner.startsWith("[")) {
                WeavingTransformer.ClassInfo info = info(((MethodInsnNode) insn).owner);
                if (info != null && info.isInterface) {
                    ((MethodInsnNode) insn).setOpcode(INVOKEINTERFACE);
                    ((MethodInsnNode) insn).itf = true;
                }
            }
        }
    }

    private boolean superclassMatches(String weaveName)
    {
        WeavingTransformer.ClassInfo info;
        for (String s = target.superName; s != null; s = info.superName) {
            info = transformer.info(loader, s);
            if (info == null) {
                return false;
            }
            if (transformer.supertypes(loader, s, info).contains(weaveName)) {
                return true;
            }
        }
        return false;
    }

    private String commonSuperClass(String a, String b)
    {
        List<String> chainA = new ArrayList<String>();
        for (String s = a; s != null; ) {
            WeavingTransformer.ClassInfo info = info(s);
            if (info == null || info.isInterface) {
                return "java/lang/Object";
            }
            chainA.add(s);
            s = info.superName;
        }
        for (String s = b; s != null; ) {
            if (chainA.contains(s)) {
                return s;
            }
            WeavingTransformer.ClassInfo info = info(s);
            if (info == null || info.isInterface) {
                return "java/lang/Object";
            }
            s = info.superName;
        }
        return "java/lang/Object";
    }

    private WeavingTransformer.ClassInfo info(String name)
    {
        if (name.equals(target.name)) {
            return new WeavingTransformer.ClassInfo(target.superName, target.interfaces.toArray(new String[0]), target.access);
        }
        return transformer.info(loader, name);
    }

    private void callBeforeReturns(MethodNode method, MethodNode callee)
    {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn.getOpcode() == RETURN) {
                InsnList call = loadArguments(callee);
                call.add(new MethodInsnNode((callee.access & ACC_STATIC) != 0 ? INVOKESTATIC : INVOKESPECIAL,
                        target.name, callee.name, callee.desc, false));
                method.instructions.insertBefore(insn, call);
            }
        }
    }

    /** Loads this (unless static) and every parameter, as the method sees them now. */
    private static InsnList loadArguments(MethodNode method)
    {
        InsnList list = new InsnList();
        int slot = 0;
        if ((method.access & ACC_STATIC) == 0) {
            list.add(new VarInsnNode(ALOAD, slot++));
        }
        for (Type type : Type.getArgumentTypes(method.desc)) {
            list.add(new VarInsnNode(type.getOpcode(ILOAD), slot));
            slot += type.getSize();
        }
        return list;
    }

    /** Boxes a primitive result for the cast that follows callOriginal(); void gives null. */
    private static InsnList box(Type type)
    {
        InsnList list = new InsnList();
        if (type.getSort() == Type.VOID) {
            list.add(new InsnNode(ACONST_NULL));
        } else if (type.getSort() < Type.ARRAY) {
            String boxed = Type.getType(boxedDescriptor(type)).getInternalName();
            list.add(new MethodInsnNode(INVOKESTATIC, boxed, "valueOf", "(" + type.getDescriptor() + ")L" + boxed + ";", false));
        }
        return list;
    }

    private static String boxedDescriptor(Type type)
    {
        switch (type.getSort()) {
            case Type.BOOLEAN: return "Ljava/lang/Boolean;";
            case Type.CHAR: return "Ljava/lang/Character;";
            case Type.BYTE: return "Ljava/lang/Byte;";
            case Type.SHORT: return "Ljava/lang/Short;";
            case Type.INT: return "Ljava/lang/Integer;";
            case Type.FLOAT: return "Ljava/lang/Float;";
            case Type.LONG: return "Ljava/lang/Long;";
            default: return "Ljava/lang/Double;";
        }
    }

    private static boolean callsOriginal(MethodNode method)
    {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (isCallOriginal(insn)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCallOriginal(AbstractInsnNode insn)
    {
        return insn instanceof MethodInsnNode && WEAVER.equals(((MethodInsnNode) insn).owner)
                && "callOriginal".equals(((MethodInsnNode) insn).name);
    }

    private static boolean hasCode(AbstractInsnNode insn)
    {
        for (; insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() >= 0 && insn.getOpcode() != RETURN) {
                return true;
            }
        }
        return false;
    }

    private MethodNode findMethod(String name, String desc)
    {
        for (MethodNode method : target.methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) {
                return method;
            }
        }
        return null;
    }

    private FieldNode findField(FieldNode field)
    {
        for (FieldNode f : target.fields) {
            if (f.name.equals(field.name) && f.desc.equals(field.desc)) {
                return f;
            }
        }
        return null;
    }

    private static AnnotationNode find(List<AnnotationNode> annotations, String desc)
    {
        for (int i = 0; annotations != null && i < annotations.size(); i++) {
            if (desc.equals(annotations.get(i).desc)) {
                return annotations.get(i);
            }
        }
        return null;
    }

    private static List<AnnotationNode> join(List<AnnotationNode> a, List<AnnotationNode> b)
    {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        List<AnnotationNode> all = new ArrayList<AnnotationNode>(a);
        all.addAll(b);
        return all;
    }
}
