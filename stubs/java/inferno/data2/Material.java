/* Stand-in for the simulator engine (inferno.data2): a blockage texture. */
package inferno.data2;

public class Material {
	public final String imageName;
	public final double worldWidth, worldHeight;

	public Material(String imageName, double worldWidth, double worldHeight) {
		this.imageName = imageName;
		this.worldWidth = worldWidth;
		this.worldHeight = worldHeight;
	}
}
