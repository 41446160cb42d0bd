/* Stand-in for the simulator engine (inferno.data2): a blockage over some triangles. */
package inferno.data2;

public class Blockage {
	public final int id;
	private final String d_name;
	private final Material d_mat;
	private final double d_velFactor;
	private final int[] d_tris;

	public Blockage(int id, String name, Material mat, double velFactor, int[] tris) {
		this.id = id;
		d_name = name;
		d_mat = mat;
		d_velFactor = velFactor;
		d_tris = tris;
	}

	public Material getDisplay() { return d_mat; }
	public String getName() { return d_name; }
	public double getVelFactor() { return d_velFactor; }
	public int[] getTriIds() { return d_tris; }
}
