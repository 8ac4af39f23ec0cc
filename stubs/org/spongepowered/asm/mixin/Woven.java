// Stand-in for Mixin's weaving of a mixin class into its target (part of the runtime's stand-in,
// Mixins): instead of merging the handlers into the target, the mixin class is loaded anew with
// its handlers made static, each taking the target as its first argument, so that where the
// mixin's code says this it reaches the target instance, as once merged.
package org.spongepowered.asm.mixin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class Woven {

    private static final int ACC_STATIC = 0x0008;

    /**
     * The mixin class loaded anew with the named handlers static over the target: a handler
     * {@code (A…)V} becomes {@code (Target, A…)V}, so its locals keep their slots and this its
     * place. A handler that called an instance method of its mixin would no longer verify; the
     * mod's handlers call static ones only.
     */
    static Class<?> load(Class<?> mixin, Class<?> target, Set<String> handlers) throws IOException {
        byte[] bytes;
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            bytes = in.readAllBytes();
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        long head = in.readLong(); // magic and version
        int count = in.readUnsignedShort();
        ByteArrayOutputStream poolBuf = new ByteArrayOutputStream();
        DataOutputStream pool = new DataOutputStream(poolBuf);
        Map<Integer, String> utf = new HashMap<>();
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            pool.writeByte(tag);
            if (tag == 1) {
                String s = in.readUTF();
                utf.put(i, s);
                pool.writeUTF(s);
                continue;
            }
            pool.write(in.readNBytes(switch (tag) {
                case 3, 4, 9, 10, 11, 12, 17, 18 -> 4;
                case 5, 6 -> 8;
                case 15 -> 3;
                default -> 2;
            }));
            if (tag == 5 || tag == 6) i++;
        }
        ByteArrayOutputStream restBuf = new ByteArrayOutputStream();
        DataOutputStream rest = new DataOutputStream(restBuf);
        rest.write(in.readNBytes(6)); // access, this and super
        int interfaces = in.readUnsignedShort();
        rest.writeShort(interfaces);
        rest.write(in.readNBytes(2 * interfaces));
        for (int part = 0; part < 2; part++) { // the fields, then the methods
            int members = in.readUnsignedShort();
            rest.writeShort(members);
            for (int k = 0; k < members; k++) {
                int access = in.readUnsignedShort();
                int name = in.readUnsignedShort();
                int desc = in.readUnsignedShort();
                if (part == 1 && handlers.contains(utf.get(name))) {
                    access |= ACC_STATIC;
                    pool.writeByte(1);
                    pool.writeUTF("(L" + target.getName().replace('.', '/') + ";" + utf.get(desc).substring(1));
                    desc = count++;
                }
                rest.writeShort(access);
                rest.writeShort(name);
                rest.writeShort(desc);
                int attributes = in.readUnsignedShort();
                rest.writeShort(attributes);
                for (int a = 0; a < attributes; a++) {
                    rest.writeShort(in.readUnsignedShort());
                    int length = in.readInt();
                    rest.writeInt(length);
                    rest.write(in.readNBytes(length));
                }
            }
        }
        rest.write(in.readAllBytes()); // the class's own attributes
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeLong(head);
        out.writeShort(count);
        poolBuf.writeTo(out);
        restBuf.writeTo(out);
        byte[] w = buf.toByteArray();
        return new ClassLoader(mixin.getClassLoader()) {
            Class<?> define() {
                return defineClass(mixin.getName(), w, 0, w.length);
            }
        }.define();
    }

    private Woven() {}
}
