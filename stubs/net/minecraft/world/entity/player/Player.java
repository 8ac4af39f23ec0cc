// Stand-in for Minecraft's player (net.minecraft.world.entity.player.Player): abilities, health
// and game mode as far as the mod reads them.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final Abilities abilities = new Abilities();
    private float health = 20.0F;
    private boolean spectator;

    public Player(Level level) {
        super(level, 0.6, 1.8);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    /**
     * Always false; Minecraft's follows the game mode.
     */
    public boolean isSpectator() {
        return spectator;
    }
}
