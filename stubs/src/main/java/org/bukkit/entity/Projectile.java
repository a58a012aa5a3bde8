// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit.entity;

/** An arrow, shot by an entity. */
public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Entity shooter) {
        super("arrow", shooter.getLocation());
        this.shooter = shooter;
    }

    public Object getShooter() {
        return shooter;
    }
}
