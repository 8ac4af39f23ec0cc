package com.obvero.lattedoom.render;

import com.obvero.lattedoom.engine.WorldSnapshot;

import data.info;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The level's things as camera-facing quads, in the mesh's layout: 24 floats a quad, four
 * corners of (x, height, z, u, v, light sector), corner 0 top left, corner 2 bottom right;
 * 28 Doom units to a block, world x = x/28, z = -y/28.
 */
public final class LatteSprites {

    /** One texture's quads. */
    public record Batch(String texture, float[] verts) {
        public int quadCount() {
            // Each quad is four corners of six floats.
            return verts.length / 24;
        }
    }

    /** Opaque quads by texture key; translucent ones one batch each, farthest first. */
    public record Batches(Map<String, Batch> opaque, List<Batch> blended) {}

    private record Quad(String texture, float[] verts, double dist) {}

    /** The engine's sprite number as its four-letter name, or null out of range. */
    public static String spriteName(int sprite) {
        return sprite >= 0 && sprite < info.sprnames.length ? info.sprnames[sprite] : null;
    }

    /**
     * One quad for each mobj of the snapshot that can be seen: not the player's own, not one a
     * roster player drives (drawn as that player), inside the map, with a frame whose size is
     * known, and not behind the camera. The camera is at (camX, camZ) looking along (lookX,
     * lookZ), (0, 0) for any way; the map's origin sits at (ox, oz). The frame is the rotation
     * the camera sees; the quad faces the camera.
     */
    public static Batches collect(WorldSnapshot snap, DoomMap map, SpriteSet sprites,
                                  double camX, double camZ, double ox, double oz,
                                  double lookX, double lookZ) {
        Map<String, List<float[]>> opaque = new HashMap<>();
        List<Quad> blended = new ArrayList<>();
        for (int i = 0; i < snap.mobjCount; i++) {
            // A mobj that a roster player drives is skipped here, since it is drawn as that
            // player.
            if (i == snap.playerMobj || driven(snap, snap.mId[i])) continue;
            double wx = ox + snap.mx[i] / 28.0;
            double wz = oz - snap.my[i] / 28.0;
            double dx = wx - camX;
            double dz = wz - camZ;
            // A negative dot product means the thing is behind the camera; with look (0, 0)
            // nothing is skipped.
            if (dx * lookX + dz * lookZ < 0) continue;
            int sector = map.sectorAt(snap.mx[i], snap.my[i]);
            String name = spriteName(snap.mSprite[i]);
            if (sector < 0 || name == null) continue;
            // The angle from the camera to the thing against the way the thing faces, in eighths
            // centred on each rotation: rotation 1 is its front.
            double seen = Math.toDegrees(Math.atan2(-dz, dx)) - snap.mAngleDeg[i] + 180 + 22.5;
            // The double modulo keeps negative angles in [0, 360), so rot stays 1 to 8.
            int rot = (int) Math.floor((((seen % 360) + 360) % 360) / 45) + 1;
            // The low bits are the frame; the high bit is the engine's full-bright flag.
            SpriteSet.View v = sprites.view(name, snap.mFrame[i] & 0x7FFF, rot);
            int[] size = v == null ? null : DoomRuntimeTextures.size(v.lump());
            if (size == null) continue;
            double len = Math.hypot(dx, dz);
            // Right is the view direction turned a quarter; when the camera sits on the thing it
            // falls back to +x.
            double rx = len > 0 ? -dz / len : 1;
            double rz = len > 0 ? dx / len : 0;
            // The left offset puts the sprite's origin column on the thing: width 41 with offset
            // 20 spans -20/28 to 21/28.
            double left = -size[2] / 28.0;
            double right = (size[0] - size[2]) / 28.0;
            // The top offset is measured up from the thing's z.
            float top = (float) ((snap.mz[i] + size[3]) / 28.0);
            float bottom = top - size[1] / 28.0f;
            // A flipped view mirrors u across the quad.
            float u0 = v.flip() ? 1 : 0;
            float u1 = 1 - u0;
            float lx = (float) (wx + rx * left), lz = (float) (wz + rz * left);
            float hx = (float) (wx + rx * right), hz = (float) (wz + rz * right);
            float[] q = {
                lx, top, lz, u0, 0, sector,
                hx, top, hz, u1, 0, sector,
                hx, bottom, hz, u1, 1, sector,
                lx, bottom, lz, u0, 1, sector,
            };
            String key = "sprites/" + v.lump().toLowerCase(Locale.ROOT);
            // Without mTrans every quad is opaque.
            if (snap.mTrans != null && snap.mTrans[i] != 0) {
                blended.add(new Quad(key, q, len));
            } else {
                opaque.computeIfAbsent(key, k -> new ArrayList<>()).add(q);
            }
        }
        Map<String, Batch> out = new HashMap<>();
        for (var e : opaque.entrySet()) {
            List<float[]> qs = e.getValue();
            float[] all = new float[qs.size() * 24];
            for (int k = 0; k < qs.size(); k++) System.arraycopy(qs.get(k), 0, all, k * 24, 24);
            out.put(e.getKey(), new Batch(e.getKey(), all));
        }
        // Farthest first, so blended quads can be drawn back to front.
        blended.sort(Comparator.comparingDouble(Quad::dist).reversed());
        return new Batches(out, blended.stream().map(q -> new Batch(q.texture(), q.verts())).toList());
    }

    /** Whether a roster player drives the mobj with this id. */
    private static boolean driven(WorldSnapshot snap, int id) {
        // Without a roster, no mobj is driven.
        if (snap.rbMobjId == null) return false;
        for (int m : snap.rbMobjId) {
            if (m == id) return true;
        }
        return false;
    }

    private LatteSprites() { }
}
