/**
 * Integer three-component vector with a copy and a length that passes the squared sum to
 * MathUtil.isqrt; (3, 4, 0) passes 9 + 16 = 25.
 */
public final class Vector3
{

    public int dx;
    public int dy;
    public int dz;
    
    static
    {
        new Vector3(1, 0, 0);
        new Vector3(0, 1, 0);
        new Vector3(0, 0, 1);
        new Vector3(0, 0, 0);
    }
    
    public Vector3()
    {
        dx = 0;
        dy = 0;
        dz = 0;
    }
    
    public Vector3(final int x, final int y, final int z)
    {
        this.dx = x;
        this.dy = y;
        this.dz = z;
    }
    
    public final Vector3 copy()
    {
        return new Vector3(dx, dy, dz);
    }
    
    public final int length()
    {
        return MathUtil.isqrt(dx * dx + dy * dy + dz * dz);
    }
}
