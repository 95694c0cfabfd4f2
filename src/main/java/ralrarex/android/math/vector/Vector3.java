/*
 * A mutable float triple: set overwrites the components, add offsets them in place.
 */
package ralrarex.android.math.vector;

public final class Vector3 {
	public float x;
	public float y;
	public float z;

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void add(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}
}
