// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.Vec3 (not the game): an immutable double vector.
package net.minecraft.world.phys;

/**
 * Unlike the game's Vec3, this one implements no Position interface and offers only these few
 * operations.
 */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(Vec3 v) { return add(v.x, v.y, v.z); }
    public Vec3 subtract(Vec3 v) { return add(-v.x, -v.y, -v.z); }
    public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    public double distanceToSqr(Vec3 v) { return subtract(v).lengthSqr(); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double distanceTo(Vec3 v) { return Math.sqrt(distanceToSqr(v)); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
