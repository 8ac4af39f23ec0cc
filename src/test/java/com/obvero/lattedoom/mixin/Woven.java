package com.obvero.lattedoom.mixin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * No Mixin runtime here: a mixin class is loaded with its target as superclass and without its
 * abstract flag, so its handlers run with {@code this} the target, as once merged.
 */
final class Woven {

    static Class<?> load(Class<?> mixin, String target) throws IOException {
        byte[] bytes;
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            bytes = in.readAllBytes();
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeLong(in.readLong()); // magic and version
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            if (tag == 1) {
                String s = in.readUTF();
                out.writeUTF(s.equals("java/lang/Object") ? target : s);
                continue;
            }
            out.write(in.readNBytes(switch (tag) {
                case 3, 4, 9, 10, 11, 12, 17, 18 -> 4;
                case 5, 6 -> 8;
                case 15 -> 3;
                default -> 2;
            }));
            if (tag == 5 || tag == 6) i++;
        }
        out.writeShort(in.readUnsignedShort() & ~0x0400);
        out.write(in.readAllBytes());
        byte[] w = buf.toByteArray();
        return new ClassLoader(mixin.getClassLoader()) {
            Class<?> define() {
                return defineClass(mixin.getName(), w, 0, w.length);
            }
        }.define();
    }

    /** An instance made without a constructor: the woven class has none its target can run. */
    static Object allocate(Class<?> woven) throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return ((sun.misc.Unsafe) f.get(null)).allocateInstance(woven);
    }

    private Woven() {}
}
