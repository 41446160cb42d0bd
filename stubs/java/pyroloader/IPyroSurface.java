/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.awt.Color;

/** A surface (FDS &SURF): name, texture tile size and display attributes. */
public interface IPyroSurface {
	/** A display attribute key. */
	final class Prop<T> {
		public final String name;

		public Prop(String name) {
			this.name = name;
		}
	}

	Prop<PyroTexture> BUMP = new Prop<>("BUMP");
	Prop<Double> BUMP_SCALE = new Prop<>("BUMP_SCALE");
	Prop<Color> AMBIENT_COLOR = new Prop<>("AMBIENT_COLOR");
	Prop<PyroTexture> AMBIENT_TEXTURE = new Prop<>("AMBIENT_TEXTURE");
	Prop<Double> AMBIENT_FADE = new Prop<>("AMBIENT_FADE");
	Prop<Color> DIFFUSE_COLOR = new Prop<>("DIFFUSE_COLOR");
	Prop<PyroTexture> DIFFUSE_TEXTURE = new Prop<>("DIFFUSE_TEXTURE");
	Prop<Double> DIFFUSE_FADE = new Prop<>("DIFFUSE_FADE");
	Prop<Color> EMISSIVE_COLOR = new Prop<>("EMISSIVE_COLOR");
	Prop<PyroTexture> EMISSIVE_TEXTURE = new Prop<>("EMISSIVE_TEXTURE");
	Prop<Double> EMISSIVE_FADE = new Prop<>("EMISSIVE_FADE");
	Prop<PyroTexture> NORMAL = new Prop<>("NORMAL");
	Prop<Color> OPACITY_COLOR = new Prop<>("OPACITY_COLOR");
	Prop<PyroTexture> OPACITY_TEXTURE = new Prop<>("OPACITY_TEXTURE");
	Prop<Double> OPACITY_FADE = new Prop<>("OPACITY_FADE");
	Prop<Color> REFLECTION_COLOR = new Prop<>("REFLECTION_COLOR");
	Prop<PyroTexture> REFLECTION_TEXTURE = new Prop<>("REFLECTION_TEXTURE");
	Prop<Double> REFLECTION_FADE = new Prop<>("REFLECTION_FADE");
	Prop<Color> SPECULAR_COLOR = new Prop<>("SPECULAR_COLOR");
	Prop<PyroTexture> SPECULAR_TEXTURE = new Prop<>("SPECULAR_TEXTURE");
	Prop<Double> SPECULAR_FADE = new Prop<>("SPECULAR_FADE");
	Prop<Double> SHININESS = new Prop<>("SHININESS");
	Prop<Integer> OPTIONS = new Prop<>("OPTIONS");

	String getName();

	/** {width, height} of a texture tile in metres, or null for 1 x 1. */
	double[] getDimensions();

	/** The attribute's value, or null if unset. */
	<T> T getAttribute(Prop<T> prop);
}
