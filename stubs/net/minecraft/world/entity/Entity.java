// Stand-in for Minecraft's Entity (no game here): position, rotation and the state flags the mod reads.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Position, rotation (degrees; yaw 0 faces +Z, yaw 90 faces -X, positive pitch looks down) and flags, all settable. */
public class Entity {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround = true;
    private boolean swimming;
    private boolean inWater;
    private boolean inLava;
    private boolean passenger;

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isInWater() {
        return inWater;
    }

    public void setInWater(boolean inWater) {
        this.inWater = inWater;
    }

    public boolean isInLava() {
        return inLava;
    }

    public void setInLava(boolean inLava) {
        this.inLava = inLava;
    }

    public boolean isPassenger() {
        return passenger;
    }

    public void setPassenger(boolean passenger) {
        this.passenger = passenger;
    }
}
