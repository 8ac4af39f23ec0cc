package p.Actions;

import doom.thinker_t;

import data.mobjtype_t;

import java.util.ArrayList;
import java.util.List;

import p.mobj_t;

/** Stand-in for the Doom engine's grouping of monster action interfaces. */
public interface ActiveStates {

    interface MonsterStates {

        /** The boss brain. */
        interface HorrendousVisages extends ActionTrait {

            /** The brain's per-level state. */
            final class Brain {
                private mobj_t[] braintargets = new mobj_t[0];
                private int numbraintargets;
                private int braintargeton;
                private int easy;
            }

            ContextKey<Brain> KEY_BRAIN = new ContextKey<>(Brain::new);

            /** Collects the boss targets in thinker order and resets the cursor and toggle. */
            default void A_BrainAwake(mobj_t mo) {
                Brain b = contextRequire(KEY_BRAIN);
                List<mobj_t> found = new ArrayList<>();
                for (thinker_t t = getThinkerCap().next; t != getThinkerCap(); t = t.next) {
                    if (t instanceof mobj_t m && m.type == mobjtype_t.MT_BOSSTARGET) found.add(m);
                }
                b.braintargets = found.toArray(new mobj_t[0]);
                b.numbraintargets = found.size();
                b.braintargeton = 0;
                b.easy = 0;
            }

            /** No monster is spawned: the stand-in has no spawn cube rules. */
            default void A_SpawnFly(mobj_t mo) {
            }
        }
    }

    interface Ai extends MonsterStates.HorrendousVisages {
    }
}
