/*
 * Converts the geometry, surfaces and primitive properties read through an IPyroDataStore into
 * this application's display geometry, materials and composite elements. The constructor converts
 * every surface to a Material before any geometry is converted, so later face properties can look
 * their material up by surface. Object conversion walks each source's node tree recursively. Along
 * the way it pools points, normals, UVs, transforms, primitive properties and converted geometry,
 * so shared or equal inputs map to shared outputs. Grids take their own path: their boxes are
 * merged into one face model, vent faces are cut out, and each grid's remaining faces are
 * triangulated into meshes.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.data.material.TexMappers;

import org.jscience.physics.units.SI;

import pyroloader.IPyroDataStore;
import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;
import pyroloader.PyroPoint2d;
import pyroloader.PyroPoint3d;
import pyroloader.PyroTexture;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.ElementBuilder;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.ElementPoly;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.image.HashableImage;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.ByteArrayStreamSrc;
import thunderheadeng.io.streamsrc.DecryptStreamSrc;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class PyroGeomConverter {
    
    private final IPyroDataStore d_data;

    /**
     * Keyed by object identity: the same PyroPoint3d instance always yields the same Point3d,
     * while distinct source points with equal coordinates each get their own.
     */
    private final Map<PyroPoint3d, Point3d> d_pointMap = new IdentityHashMap<PyroPoint3d, Point3d>();
    /**
     * These pools return an existing equal instance through getExisting, so equal normals and
     * equal UV points share one object across every conversion this instance runs.
     */
    private final HashPool<Vector3d> d_normalPool = new HashPool<Vector3d>();
    private final HashPool<Point2d> d_uvPool = new HashPool<Point2d>();
    /**
     * Holds the Material for each source surface and is filled once in the constructor;
     * convertPrimProps reads it to attach a material to face and generic props.
     */
    private final Map<IPyroSurface, Material> d_matMap;
    private final Collection<IPyroGeomSrc> d_geomObjs;
    
    /**
     * Pool of equal primitive props for the object path; a null pool given to convertPrimProps
     * means default props instead.
     */
    private final HashPool<IPrimProps> d_propsPool = new HashPool<IPrimProps>();
    /**
     * Memo of converted source geometry keyed by identity. Each value pairs the grouped geometry
     * with one (part geometry, prim count) entry per leaf, where a null part marks a leaf whose
     * type produced no geometry.
     */
    private final Map<IPyroGeom, Pair<IGeom, List<Pair<IGeom,Integer>>>> d_geomMap = 
    	new IdentityHashMap<IPyroGeom, Pair<IGeom,List<Pair<IGeom,Integer>>>>();
    /**
     * Pools transforms by matrix value. The identity entry is seeded first, so identity matrices
     * resolve to the shared identity transform rather than to a new MatrixXform.
     */
    private final Map<Matrix4d, ITransform> d_transformPool = new HashMap<Matrix4d, ITransform>();
    
    {
        d_transformPool.put(GeomConstants.IDENTITY4d, TransformUtil.IDENTITY);
    }
    
    /**
     * Planar UV mapper about the origin. It is the default for converted UV elements and the
     * mapper given to grids that carry props; the double cast narrows its element type to Point2d.
     */
    private static final IElemSource<Point2d> s_defUVMapper = (IElemSource<Point2d>)
    	(IElemSource<?>) TexMappers.newPlanarCoordMapper(new Point3d());
    
    /**
     * props must hold ImportOptions.MAT_CACHE as a Supplier whose value is a MaterialCache, or the
     * casts throw ClassCastException.
     */
    public PyroGeomConverter(IPropertySet props, 
                             IPyroDataStore data) {
        d_data = data;
        d_matMap = convertMaterials((MaterialCache) ((Supplier<?>) props.get(ImportOptions.MAT_CACHE)).get(),
                d_data.getSurfaces());
        d_geomObjs = d_data.getGeomObjs();
    }
    
    public Collection<Material> getMaterials() {return d_matMap.values();}
    
    /**
     * Converts a point on first request and returns the cached instance afterwards.
     */
    private Point3d getPoint(PyroPoint3d p) {
        Point3d ret = d_pointMap.get(p);
        if (ret == null) {
            ret = convert(p);
            d_pointMap.put(p, ret);
        }
        return ret;
    }
    
    /**
     * Each entry goes through getPoint, so a point repeated across loops or meshes becomes one
     * shared Point3d.
     */
    private Point3d[] getPoints(PyroPoint3d[] ps) {
        Point3d[] ret = new Point3d[ps.length];
        for (int i=0; i<ret.length; ++i) {
            ret[i] = getPoint(ps[i]);
        }
        return ret;
    }
    
    /**
     * Takes the first two bounding-box entries as opposite corners. It converts them directly and
     * bypasses the point cache.
     */
    private static AABox getBounds(IPyroGeom mesh) {
        PyroPoint3d[] bounds = mesh.getBoundingBox();
        return new AABox(convert(bounds[0]),
                         convert(bounds[1]));
    }
    /**
     * Allocates a new Point3d on every call, with no pooling.
     */
    private static Point3d convert(PyroPoint3d p) {return new Point3d(p.x,p.y,p.z);}
    
    /**
     * Returns a fresh array on each call, so a caller may change it without affecting other
     * callers.
     */
    public static int[] getSupportedPyroGeomTypes() {
        return new int[] { 4, 1, 3, 7, 5, 6 };
    }
    
    /**
     * The list position ties each grid source to its bounds and to its face list: gBounds.get(i),
     * grids.get(i) and getGridFaces(model, i) all refer to the same grid. Grids left with no faces
     * after vents are subtracted produce no element, so the result can be shorter than the grid
     * list.
     */
    public List<ICompElement> convertGrids() {
    	List<IPyroGeomSrc> vents = getVents();
    	
        List<IPyroGeomSrc> grids = getGrids();
        List<AABox> gBounds = new ArrayList<AABox>(grids.size());
        for (IPyroGeomSrc grid : grids) {
        	IPyroGeomNode gridNode = grid.getGeomRoot();
        	// Each grid source must be a single childless node whose geometry is type 4, read here
        	// through its two corners.
        	assert gridNode.getChildren().length == 0 && gridNode.getGeom().getType() == 4;
        	IPyroGeom g = gridNode.getGeom();
        	PyroPoint3d[] corners = g.getCorners();
            AABox b = new AABox(getPoint(corners[0]), getPoint(corners[1]));
            gBounds.add(b);
        }
        Model model = PyroUtil.mergeGrids(gBounds);
        subtractGridVents(model, vents);
    	List<ICompElement> result = new ArrayList<ICompElement>(grids.size());
    	for (int i = 0; i < gBounds.size(); ++i) {
    		List<Face> faces = PyroUtil.getGridFaces(model, i);
    		if (faces.isEmpty()) {
    			continue;
    		}
    		IPyroGeomSrc gridSrc = grids.get(i);
    		GeomComposite i_gridComp = new GeomComposite(gridSrc.getName());
    		
    		// Materials get UVs only when the props carry a material and the grid has a mapper. In
    		// that case every UV set the material names maps to the same planar mapper.
    		Pair<IPrimProps,IElemSource<Point2d>> meta = getGridMeta(gridSrc, d_propsPool);
    		Map<String,IElemSource<Point2d>> uvs = Collections.emptyMap();
    		if (meta.v1.getMaterial() != null && meta.v2 != Elements.NO_UV) {
    			uvs = new ListMap<String,IElemSource<Point2d>>();
    			Set<String> uvSets = meta.v1.getMaterial().getAttributes().getUVSets();
    			for (String uv : uvSets) {
    				uvs.put(uv, meta.v2);
    			}
    		}
    		// The grid's box center is what decides the winding of each face below.
    		Point3d gCenter = gBounds.get(i).getCenter();
    		UniformProps props = new UniformProps(meta.v1);     		    
    		// Starts at 1 and advances only for faces that triangulate, so names stay consecutive:
    		// with three faces where the second fails, the names are "face 1" and "face 2".
    		int faceCounter = 1;
    		for (Face face : faces) {
    			Triangulation tri = face.triangulate(0);
				if (tri == null) {
					continue;
				}
				
				Mesh mesh = new Mesh(tri.verts, tri.tris, (byte) 2);
				// faces facing away from the grid center are wound clockwise
				IElemSource<Boolean> orient = 
					face.plane.dot(gCenter) < 0 ? Elements.CW : Elements.CCW;
				// Creases are derived from the facets of this mesh under the chosen orientation,
				// so orient must be set before this call.
				IElemSource<Double> crease = Elements.generateCreasesFromFacets(mesh, props, orient);
				IPropertySet elemProps = Elements.newElements();
				elemProps.setIfNotDefault(Elements.UV, uvs);
				elemProps.setIfNotDefault(Elements.CREASE, crease);
				elemProps.setIfNotDefault(Elements.ORIENT, orient);
				// Finalized only after all three properties are set; properties left at their
				// default are not stored.
				elemProps = Elements.finalizeElements(elemProps);
					
				DisplayGeom facet = new DisplayGeom(GeomNodeUtil.newNode(mesh, elemProps), props);
				String name = String.format(Intl.intl("%s face %d"), gridSrc.getName(), faceCounter++);
				i_gridComp.add(new ImportedGeom(name, facet));
    		}
    		if (!i_gridComp.isEmpty()) {
    			result.add(i_gridComp);
    		}
    	}
        return result;
    }
    
    /**
     * Each vent is converted with a null pool, so it carries default props and only its shape
     * matters. Every vent face is added to the grid model in group Integer.MAX_VALUE, using the
     * edge and face tolerances from preferences. Every face of that group is then deleted, which
     * removes the vent areas from the grid faces.
     */
    private void subtractGridVents(Model gridModel, List<IPyroGeomSrc> vents) {
    	for (final IPyroGeomSrc vent : vents) {
    		DisplayGeom simplifiedVent = convertGeomSrc(vent, null);
    		List<IGeom> vprims = GeomUtil.explode(simplifiedVent.node.flatten().getLocalGeom(), IFace.class);
    		for (IGeom vprim : vprims) {
    			IFace vface = (IFace)vprim;
    			double edgeErr = MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR);
    			double faceErr = MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR);
    			merlin.geom.GeomUtil.addFaceToModel(vface, gridModel, Integer.MAX_VALUE, edgeErr, faceErr);
			}
    	}
    	for (Face face : (Collection<Face>) (Collection) gridModel.getGroup(Integer.MAX_VALUE, true, false, false).faces) {	
			gridModel.deleteFace(face, true, true);
		}
    }
    
    /**
     * Only the first prim-props entry of a grid is used. It is converted, its options are set to
     * 2, and it is pooled. A grid with no props gets the shared default props and NO_UV instead of
     * the planar mapper.
     */
    private Pair<IPrimProps, IElemSource<Point2d>> getGridMeta(IPyroGeomSrc gridSrc, HashPool<IPrimProps> pool) {
    	IPyroPrimProps[] gridProps = gridSrc.getPrimProps();
    	if (gridProps.length == 0) {
    		return new Pair<IPrimProps, IElemSource<Point2d>>(s_defProps.get(0), Elements.NO_UV);
    	} else {
    		IPrimProps extProps = convertPrimProps(gridProps[0]).setOptions(2);
    		IPrimProps exProps = pool.getExisting(extProps);
			return new Pair<IPrimProps, IElemSource<Point2d>>(exProps, s_defUVMapper);
    	}
    }
    
    /**
     * Flattens groups depth-first, keeping source order. Type-1 groups are never tested or added
     * themselves; only their descendants are.
     */
    public static List<IPyroGeomSrc> filterObjs(Collection<IPyroGeomSrc> objs, 
                                                Predicate<IPyroGeomSrc> include) {
        List<IPyroGeomSrc> ret = new ArrayList<IPyroGeomSrc>();
        filterObjs(objs, include, ret);
        return ret;
    }
    private static void filterObjs(Collection<IPyroGeomSrc> objs, 
                                   Predicate<IPyroGeomSrc> include, 
                                   List<IPyroGeomSrc> add) {
        for (IPyroGeomSrc obj : objs) {
            if (obj.getType() == 1) { // group: descend into children
                filterObjs(obj.getChildren(), include, add);
            } else if (include.test(obj)) {
                add.add(obj);
            }
        }
    }
    
    /**
     * Appends the native key and the converted value as two list entries. When the attribute is
     * absent the value is null, so the list still grows by two and keys and values keep
     * alternating.
     */
    private static <PyroT,NatT> void convert(IPyroSurface surface, List<Object> target,
    		IPyroSurface.Prop<PyroT> pyroProp, 
    		IPropertySet.Prop<NatT> natProp, Function<PyroT, NatT> convertor) {
    	
    	PyroT pval = (PyroT)surface.getAttribute(pyroProp);
    	NatT nval = pval != null ? convertor.apply(pval) : null;
    	target.add(natProp);
    	target.add(nval);
    	
    }
    
    /**
     * Records every listed surface attribute, in a fixed order, as key/value pairs. Colors,
     * doubles and integers pass through unchanged. Textures go through tConvertor, which yields
     * null when the image cannot be had.
     */
    private static <PyroT,NatT> MatAttrs convert(IPyroSurface surface, Function<PyroTexture, Texture> tConvertor) {
    	Function<Color,Color> cConvertor = (Color c) -> c;
    	Function<Double,Double> dConvertor = (Double d) -> d;
    	List<Object> targetAttrs = new ArrayList<Object>();
    	
    	BiConsumer<IPyroSurface.Prop<PyroTexture>, IPropertySet.Prop<Texture>> tEval = (x, y) -> { convert(surface, targetAttrs, x, y, tConvertor); };
    	BiConsumer<IPyroSurface.Prop<Color>, IPropertySet.Prop<Color>> cEval = (x, y) -> { convert(surface, targetAttrs, x, y, cConvertor); };
    	BiConsumer<IPyroSurface.Prop<Double>, IPropertySet.Prop<Double>> dEval = (x, y) -> { convert(surface, targetAttrs, x, y, dConvertor); };
    	BiConsumer<IPyroSurface.Prop<Integer>, IPropertySet.Prop<Integer>> iEval = (x, y) -> { convert(surface, targetAttrs, x, y, (Integer n) -> n); };
    	
       	tEval.accept(IPyroSurface.BUMP, IMatAttrs.BUMP);
       	dEval.accept(IPyroSurface.BUMP_SCALE, IMatAttrs.BUMP_SCALE);
       	  	
       	cEval.accept(IPyroSurface.AMBIENT_COLOR, IMatAttrs.AMBIENT_COLOR);
     	tEval.accept(IPyroSurface.AMBIENT_TEXTURE, IMatAttrs.AMBIENT_TEXTURE);
     	dEval.accept(IPyroSurface.AMBIENT_FADE, IMatAttrs.AMBIENT_FADE);
     	
     	cEval.accept(IPyroSurface.DIFFUSE_COLOR, IMatAttrs.DIFFUSE_COLOR);
     	tEval.accept(IPyroSurface.DIFFUSE_TEXTURE, IMatAttrs.DIFFUSE_TEXTURE);
     	dEval.accept(IPyroSurface.DIFFUSE_FADE, IMatAttrs.DIFFUSE_FADE);
     	
     	cEval.accept(IPyroSurface.EMISSIVE_COLOR, IMatAttrs.EMISSIVE_COLOR);
     	tEval.accept(IPyroSurface.EMISSIVE_TEXTURE, IMatAttrs.EMISSIVE_TEXTURE);
     	dEval.accept(IPyroSurface.EMISSIVE_FADE, IMatAttrs.EMISSIVE_FADE);
     	tEval.accept(IPyroSurface.NORMAL, IMatAttrs.NORMAL);

     	cEval.accept(IPyroSurface.OPACITY_COLOR, IMatAttrs.OPACITY_COLOR);
     	tEval.accept(IPyroSurface.OPACITY_TEXTURE, IMatAttrs.OPACITY_TEXTURE);
     	dEval.accept(IPyroSurface.OPACITY_FADE, IMatAttrs.OPACITY_FADE);
     	
     	cEval.accept(IPyroSurface.REFLECTION_COLOR, IMatAttrs.REFLECTION_COLOR);
     	tEval.accept(IPyroSurface.REFLECTION_TEXTURE, IMatAttrs.REFLECTION_TEXTURE);
     	dEval.accept(IPyroSurface.REFLECTION_FADE, IMatAttrs.REFLECTION_FADE);
     	   	
     	cEval.accept(IPyroSurface.SPECULAR_COLOR, IMatAttrs.SPECULAR_COLOR);
     	tEval.accept(IPyroSurface.SPECULAR_TEXTURE, IMatAttrs.SPECULAR_TEXTURE);
     	dEval.accept(IPyroSurface.SPECULAR_FADE, IMatAttrs.SPECULAR_FADE);
    
     	dEval.accept(IPyroSurface.SHININESS, IMatAttrs.SHININESS);
     	iEval.accept(IPyroSurface.OPTIONS, IMatAttrs.OPTIONS);
     	
    	return new MatAttrs(targetAttrs);   	
    }
    
    /**
     * Maps each mode constant one to one. If assertions are off, a value outside the switch falls
     * back to MODULATE.
     */
    private static Texture.Mode convert(PyroTexture.Mode mode) {
    	switch(mode) {
    	case BLEND:
    		return Texture.Mode.BLEND;
    	case DECAL:
    		return Texture.Mode.DECAL;
    	case MODULATE:
    		return Texture.Mode.MODULATE;
    	case REPLACE:
    		return Texture.Mode.REPLACE;
    	}
    	assert(false);
    	return Texture.Mode.MODULATE;
    }
    
    /**
     * Maps each wrap constant one to one. If assertions are off, a value outside the switch falls
     * back to REPEAT.
     */
    private static Texture.Wrap convert(PyroTexture.Wrap wrap) {
    	switch(wrap) {
    	case CLAMP:
    		return Texture.Wrap.CLAMP;
    	case CLAMP_TO_EDGE:
    		return Texture.Wrap.CLAMP_TO_EDGE;
    	case REPEAT:
    		return Texture.Wrap.REPEAT;
    	}
    	assert(false);
    	return Texture.Wrap.REPEAT;
    }
    
    /**
     * The image cache lives for one call and is shared by every surface, so a texture with the
     * same name and data is loaded once. The LinkedHashMap keeps surface order, which getMaterials
     * then follows. The stored material is whatever matCache.add returns for the new one.
     */
    protected static Map<IPyroSurface, Material> convertMaterials(MaterialCache matCache, 
    		Collection<IPyroSurface> pyroSurfaces) {
    	Map<Pair<String, byte[]>, IImage> cache = new HashMap<Pair<String, byte[]>, IImage>(); //(file name, data) -> image
    	Map<IPyroSurface, Material> smap = new LinkedHashMap<IPyroSurface, Material>(); //ptr -> material
    	
    	Function<PyroTexture, Texture> texConvertor = tex -> { 
    		IImage image = getImage(cache, tex.filename, tex.data);
    		if (image == null) {
    			return null;
    		}    		
    		return new Texture(image, convert(tex.mode), convert(tex.wrap), tex.borderColor, tex.uvset);
    	};
    	
        for (IPyroSurface pyroSrc : pyroSurfaces) {
        	MatAttrs matAttrs = convert(pyroSrc, texConvertor);
        	// A surface without dimensions is treated as one meter by one meter.
        	double[] dims = pyroSrc.getDimensions();
        	if (dims == null) {
        		dims = new double[] { 1.0, 1.0 };
        	}
        	UnitDouble width  = new UnitDouble(dims[0], SI.METER);
        	UnitDouble height = new UnitDouble(dims[1], SI.METER);
        	String matName = pyroSrc.getName();
        	Material srcMat = 
        		matCache.add(new Material(matName, matAttrs, width, height));
        	smap.put(pyroSrc, srcMat);
        }
        
        return smap;
    }
    
    /**
     * When embedded data is present, it is decoded first. If a file of the same name exists and
     * its image equals the decoded one, the ImageManager image for that file is returned instead;
     * otherwise the decoded image is returned. Null data, or an IOException while loading, falls
     * through to loading by file name. The key pairs the file name with the data array.
     */
    private static IImage getImage(Map<Pair<String,byte[]>, IImage> cache, 
    		String fName, byte[] data) {
    	Pair<String,byte[]> key = new Pair<String,byte[]>(fName, data);
    	return cache.computeIfAbsent(key, k -> {
    			if (data != null) {
    				try {
    					Image expectedImg = Image.load(fName, new DecryptStreamSrc(new ByteArrayStreamSrc(data)));
    					assert expectedImg != null;
    					File f = new File(fName);
    					if (f.exists()) {
	    					Image foundImg = Image.loadUnchecked(fName, 
	    							FileSystem.INSTANCE.getStreamSrc(fName, 3));
	    					if (new HashableImage(expectedImg).equals(foundImg)) {
	    						return ImageManager.getImage(fName, 3, 0);
	    					}
    					}
    					return expectedImg;
    				} catch (IOException ioe) {
    					ioe.printStackTrace();
    				}
    			}
    			return ImageManager.getImage(fName, 3, 0);
    		});//fName fallback -- used, for example, when data = null.
    }
    
    /**
     * Selects the type-5 sources from the flattened object tree.
     */
    public List<IPyroGeomSrc> getGrids() {
        return filterObjs(d_geomObjs, a -> a.getType() == 5);
    }
    
    /**
     * Selects the vents that isOpenVent accepts.
     */
    public List<IPyroGeomSrc> getOpenVents() {
        return filterObjs(d_geomObjs, a -> isOpenVent(a));
    }
    
    public List<IPyroGeomSrc> getVents() {
    	return filterObjs(d_geomObjs, a -> a.getType() == 2);
    }
    
    /**
     * Selects the type-3 sources from the flattened object tree.
     */
    public List<IPyroGeomSrc> getObstructions(Collection<IPyroGeomSrc> ignore) {
        return filterObjs(d_geomObjs, a -> a.getType() == 3);
    }
    
    public static boolean isHole(IPyroGeomSrc geom) {return geom.getType() == 4;}
    
    private static final String OPEN_NAME = "OPEN";
    //this is dependent on OPEN being the first surface of the vent.
    public static boolean isOpenVent(IPyroGeomSrc obst) {
        if (obst.getType() != 2) {
            return false;
        }
        IPyroSurface[] surfs = obst.getSurfaces();
        return (surfs != null && surfs.length != 0) && surfs[0].getName().equals(OPEN_NAME);
    }
    
    /**
     * Converts every top-level source into one composite named by namePrefix.
     */
    public ICompElement convertObjects(String namePrefix) {
        return convertObjects(namePrefix, d_geomObjs);
    }
    
    /**
     * Each type-1 group becomes a nested composite named after the group, and it is added even
     * when it ends up empty. Only obstructions and closed vents are converted, using the shared
     * props pool; results that isEmpty rejects are dropped.
     */
    private ICompElement convertObjects(String namePrefix, Collection<IPyroGeomSrc> geomObjs) {
        GeomComposite result = new GeomComposite(namePrefix);
        for (IPyroGeomSrc geomObj : geomObjs) {
            if (geomObj.getType() == 1) {
                ICompElement sub = convertObjects(geomObj.getName(), geomObj.getChildren());
                result.add(sub);
                continue;
            }
            // only obstructions and vents that are not open
            if (geomObj.getType() != 3 && 
            	(geomObj.getType() != 2 || isOpenVent(geomObj))) {
                continue;
            }
            
            DisplayGeom geom = convertGeomSrc(geomObj, d_propsPool);
            
            if (isEmpty(geom)) {
                continue; //degenerates
            } else {
                ImportedGeom i_geom = new ImportedGeom(geomObj.getName(), geom);
                result.add(i_geom);
            }
        }
        return result;
    }
    
    /**
     * Both corners go through the point cache, so a corner shared with other geometry is the same
     * Point3d.
     */
    private IGeom convertAABox(IPyroGeom src) {
        PyroPoint3d[] corners = src.getCorners();
        return new AABoxGeom(getPoint(corners[0]), getPoint(corners[1]), 0);
    }
    
    /**
     * Builds an indexed table of distinct values. nPerFace comes from the first entry, and every
     * entry is expected to have that length, which the caller ensures by grouping runs of equal
     * length. getIndex returns the map size before insertion, so new values are numbered 0, 1, 2
     * and so on. For example, converted values [a,b,c] and [b,c,d] give the table a,b,c,d and the
     * indices 0,1,2,1,2,3.
     */
    private static <PType, NType> IElemSource<NType> getElemMesh(Class<NType> valType, 
    	List<PType[]> vals, Function<PType,NType> convertor) {
    	assert !vals.isEmpty();
    	int nPerFace = vals.get(0).length;
    	assert nPerFace > 0 && nPerFace <= 4;
    	
    	// distinct converted values, indexed in order of first appearance
    	Map<NType,Integer> index = new LinkedHashMap<>();
    	Function<NType,Integer> getIndex = (NType a) -> index.size();
    	int[] indices = new int[vals.size() * nPerFace];
    	int i = 0;
    	for (PType[] val : vals) {
    		for (int j = 0; j < val.length; ++j) {
    			NType nVal = convertor.apply(val[j]);
    			indices[i++] = index.computeIfAbsent(nVal, getIndex);
    		}
    	}
    	
    	return new ElementMesh(ElementMesh.Mapping.PER_PRIM_VERTEX, 
    		theUtil.toArray(index.keySet(), valType), indices, nPerFace).optimize(valType);
    }
    
    /**
     * Converts one prim's values. If all converted values are equal, it returns a single uniform
     * source; otherwise it returns a per-vertex polygon source.
     */
    private static <PType, NType> IElemSource<NType> getElemPoly(Class<NType> valType, 
    	PType[] vals, Function<PType,NType> convertor) {
    	@SuppressWarnings("unchecked")
        NType[] nVals = (NType[])Array.newInstance(valType, vals.length);
    	for (int i = 0; i < vals.length; ++i) {
    		nVals[i] = convertor.apply(vals[i]);
    	}
    	if (theUtil.isUniform(nVals)) {
    		return (IElemSource<NType>)new ElementUniform(nVals[0]);
    	} else {
    		return new ElementPoly(nVals);
    	}
    }
    
    /**
     * With a pool, each source entry is converted, replaced by its pooled equal, and added in
     * order, so the result lines up with prim indices. Without a pool, the source props are
     * ignored and the shared default props are returned.
     */
    private IPropsSrc convertPrimProps(HashPool<IPrimProps> pool, IPyroPrimProps[] pyroProps) {
    	if (pool != null) {
			PropsBuilder pBuilder = new PropsBuilder();
			for (int i = 0; i < pyroProps.length; i++) {
				pBuilder.add(pool.getExisting(convertPrimProps(pyroProps[i])));
			}
			return pBuilder.finalizeProps();
    	} else {
    		return s_defProps;
    	}
    }
    
    /**
     * Vertex and edge types carry color plus size or width and stipple. Face type gets a material;
     * any other type gets generic props holding both. A surface missing from d_matMap yields a
     * null material.
     */
    private IPrimProps convertPrimProps(IPyroPrimProps p) {
		IPyroPrimProps.Type type = p.getType();
		
		switch (type) {
		case VERTEX:
			return new IPrimProps.Vertex(p.getColor(), p.getPointSize());
		case EDGE:
			return (new IPrimProps.Edge(p.getColor(), p.getEdgeWidth(), p.getEdgeStipple(), 0));
		default:
			IPyroSurface mat = p.getMaterial();
			IMaterial iMat = mat != null ? d_matMap.get(mat) : null;
			return type == IPyroPrimProps.Type.FACE ?
				(new IPrimProps.Face(p.getColor(), iMat, 0))  :
					(new IPrimProps.GenericProps(p.getColor(), iMat, p.getEdgeWidth(), 
					p.getEdgeStipple(), p.getPointSize(), 0));
		}
    }
    
    
    /**
     * Every loop becomes an array of cached points. If there are no loops, or the first loop has
     * fewer than three points, the polygon is empty.
     */
    private IGeom convertPolygon(IPyroGeom pyro) {
    	PyroPoint3d[][] pyroFaces = pyro.getLoops();
    	if (pyroFaces.length == 0 || pyroFaces[0].length < 3) {
    		return EmptyGeom.INSTANCE;
    	}
    	
    	Point3d[][] pts = new Point3d[pyroFaces.length][];
    	for (int i = 0; i < pyroFaces.length; ++i) {
    		pts[i] = getPoints(pyroFaces[i]);
    	}
    	return PolyUtil.newPoly(pts);
    }
    

    /**
     * Children are converted through the memo. Their part lists are concatenated in child order,
     * so prim counts stay aligned with the flattened prims. Empty child geometry is left out of
     * the group, but its parts stay in the list so that prim offsets are preserved.
     */
    private Pair<IGeom,List<Pair<IGeom,Integer>>> convertComposite(IPyroGeom container) {
        Collection<IPyroGeom> children = container.getChildren();
        List<Pair<IGeom,Integer>> childPrims = new ArrayList<>(children.size());
        ArrayList<IGeom> childGeoms = new ArrayList<IGeom>(children.size());
        for (IPyroGeom child : children) {
            Pair<IGeom,List<Pair<IGeom,Integer>>> c = convert(child);
            childPrims.addAll(c.v2);
            if (c.v1 != EmptyGeom.INSTANCE) {
            	childGeoms.add(c.v1);
            }
        };
        childGeoms.trimToSize();
        return new Pair<>(GeomUtil.group(childGeoms), childPrims);
    }
    
    /**
     * Null or empty arrays count as uniform. Every element is compared by equals with the first.
     */
    private static boolean areAllSame(Color[] colors) {
    	if (colors == null || colors.length == 0) {
    		return true;
    	}
    	Color val = colors[0];
    	for (int i = 1; i < colors.length; ++i) {
    		if (!colors[i].equals(val)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    private IGeom convertMesh(IPyroGeom mesh) {
    	// pyro mesh subtypes are one above the native mesh types
    	int meshType;
    	// For example, subtype 3 becomes native mesh type 2; any subtype outside 1 to 4 gives
    	// empty geometry.
    	switch (mesh.getSubType()) {
    	case 1:
    		meshType = 0;
    		break;
    	case 2:
    		meshType = 1;
    		break;
    	case 3:
    		meshType = 2;
    		break;
    	case 4:
    		meshType = 3;
    		break;
    	default:
    		return EmptyGeom.INSTANCE;
    	}
    	Point3d[] verts = getPoints(mesh.getVerts());
    	int[] indices = mesh.getIndices();
    	return new Mesh(verts, indices, (byte)meshType);
    }
        
    /**
     * Memoized by identity, so geometry shared by several nodes is converted once. A container
     * returns its composite pair directly. Any other type becomes a single part with its prim
     * count. A type the switch does not convert yields EmptyGeom as the geometry but null as the
     * part, and the node conversion uses that null to drop those prims.
     */
    private Pair<IGeom,List<Pair<IGeom,Integer>>> convert(IPyroGeom geom) 
    {
    	return d_geomMap.computeIfAbsent(geom, g -> {
    		int nPrims = g.getNumPrims();
    		IGeom geo = null;
            switch (g.getType()) {
               case 1 : // container
                  return convertComposite(g);
               case 3 : // mesh
            	   geo = convertMesh(g);
            	   break;
               case 4 : // axis aligned box
            	   geo = convertAABox(g);
                  break;
               case 5 : // polygon
            	   geo = convertPolygon(g);
                  break;
               default :
                  break;
            }
            return new Pair<>(geo != null ? geo : EmptyGeom.INSTANCE,
            				  Collections.singletonList(new Pair<>(geo, nPrims)));
    	});
    }
    
    /**
     * Builds the matrix from the 16 values, read row-major, and pools it by value, so equal
     * matrices share one transform and identity maps to the seeded entry.
     */
    private ITransform convertTransform(double[] xform) {
    	Matrix4d xf = new Matrix4d(xform);
    	return d_transformPool.computeIfAbsent(xf, x -> new MatrixXform(x));
    }

    /**
     * Splits the per-prim arrays into runs of equal length. Runs of null or empty arrays become
     * the default value. Runs of 1 to 4 values per prim become one indexed mesh. Longer arrays
     * each become a polygon source covering one prim. For example, lengths 3,3,0,0,6 give a mesh
     * covering 2 prims, the default covering 2 and a polygon covering 1, five prims in all.
     */
    private <PType, NType> IElemSource<NType> convertElements(PType[][] pyroElements, IElemSource<NType> defVal, Class<NType> type, Function<PType,NType> convertor)
    {
    	Function<PType[],Integer> elemSizeF = (PType[] elems) -> elems == null ? 0 : elems.length;
        
        List<PType[]> pyroElemList = Arrays.asList(pyroElements);
        
        ElementBuilder elemBuilder = new ElementBuilder(defVal);
 
		theUtil.groupSequentialMatches(pyroElemList, elemSizeF, (elemList, start, end) -> {
			
			int subOffset = elemSizeF.apply(elemList.get(0));
			if (subOffset == 0) {//compress null sections   	
				elemBuilder.add(defVal, elemList.size());
			} else if (subOffset >= 1 && subOffset <= 4) {
				elemBuilder.add(getElemMesh(type, elemList, convertor), elemList.size());
			} else {
				for (PType[] polyElem : elemList) {
					IElemSource<NType> elemSrc = getElemPoly(type, polyElem, convertor);
					elemBuilder.add(elemSrc, 1);// by definition
				}
			}
	    });
        
        return elemBuilder.finish();
    }
    
    /**
     * The node supplies one array per prim for this element kind under the accumulated transform.
     * A result equal to the default is not stored.
     */
    private <PType, NType> void convertElements(double[] xform, IPropertySet props, IPyroGeomNode node, 
    		IPyroGeomNode.Elem<PType> elem, Elements.ElemProp<NType> prop, Function<PType,NType> convertor, 
    		List<IPyroPrimProps> primProps) {
    	IElemSource<NType> elems = convertElements(node.getElements(xform, elem, primProps), prop.defVal, prop.type, convertor);
		props.setIfNotDefault(prop, elems);
    }
    
    /**
     * Collects the UV set names of the distinct materials among the first extraPrimProps.size()
     * props. props must therefore yield at least that many entries. If no material names a UV set,
     * or the node has no UV data, no UVs are returned.
     */
    private Map<String, IElemSource<Point2d>> convertUVElements(double[] xform, IPyroGeomNode node, 
    	List<IPyroPrimProps> extraPrimProps, IPropsSrc props) {
    	Set<IMaterial> uniqueMats = new IdentityHashSet<IMaterial>();
    	Set<String> uvSets = new HashSet<String>();
    	
    	Iterator<IPrimProps> pIt = props.iterator();
    	for (int i = 0; i < extraPrimProps.size(); ++i) {
    		IPrimProps prop = pIt.next();
    		if (prop.getMaterial() != null && uniqueMats.add(prop.getMaterial())) {
    			uvSets.addAll(prop.getMaterial().getAttributes().getUVSets()); 
    		}
    	}
    	if (uvSets.isEmpty()) {
    		return Collections.emptyMap();
    	}
    	
    	Function<PyroPoint2d,Point2d> uvConvertor = (PyroPoint2d p2) -> {
    		return d_uvPool.getExisting(new Point2d(p2.x, p2.y));
    	};
    	
    	//retrieve all available uvs...
    	Map<String,PyroPoint2d[][]> uvIml = node.getUVElements(xform, extraPrimProps);
    	if (uvIml.isEmpty()) {
    		return Collections.emptyMap();
    	}
    	    	
    	// UV elements are indexed according to a material's uv sets, not according to a node's,
    	// so the default set is kept as well when the node's names don't match.
    	boolean reNameUVs = 
    		uvIml.size() == 1 && uvIml.keySet().iterator().next().equals("teciuv0x193fa") ||
    		uvSets.stream().anyMatch(s -> !uvIml.containsKey(s));
    	if (reNameUVs) {
    		uvSets.add("teciuv0x193fa");
    	}
    	
    	Map<String, IElemSource<Point2d>> result = new ListMap<>();
    	for (Map.Entry<String,PyroPoint2d[][]> uvs : uvIml.entrySet()) {
    		String name = uvs.getKey();    		
    		if (!uvSets.contains(name)) {
    			continue;
    		}
    		IElemSource<Point2d> src = convertElements(
    			uvs.getValue(), s_defUVMapper, Point2d.class, uvConvertor);
    		
    		// A set whose conversion comes out as NO_UV is left out of the result rather than
    		// stored.
    		if (src.equals(Elements.NO_UV)) {
    			continue;
    		} else {
    			result.put(name, src);
    		}
    	}
  
    	return result;
    }
    
    /**
     * Converts crease, orientation (true becomes CCW), pooled normals and UV sets for the node's
     * prims, then finalizes them together.
     */
    private IPropertySet convertElements(double[] xform, IPyroGeomNode node, 
    		List<IPyroPrimProps> primProps, IPropsSrc props) {
    	Function<Boolean,Elements.Orient> convertOrient = (Boolean b) -> {
    		return b ? Elements.Orient.CCW : Elements.Orient.CW;
    	};
    	Function<PyroPoint3d,Vector3d> convertNormal = (PyroPoint3d p3) -> {
    		Vector3d v3 = new Vector3d(p3.x, p3.y, p3.z);
    		return d_normalPool.getExisting(v3);
    	};
    	
    	IPropertySet elements = Elements.newElements();			
    	convertElements(xform, elements, node, IPyroGeomNode.CREASE, Elements.CREASE, (Double d) -> d, primProps);
    	convertElements(xform, elements, node, IPyroGeomNode.CCW, Elements.ORIENT, convertOrient, primProps);
    	convertElements(xform, elements, node, IPyroGeomNode.NORMAL, Elements.NORMAL, convertNormal, primProps);
    	
    	Map<String, IElemSource<Point2d>> uvElements = 
    		convertUVElements(xform, node, primProps, props);
        elements.setIfNotDefault(Elements.UV, uvElements);
    	
    	return Elements.finalizeElements(elements);
    }
    
    /**
     * Flattens row-major with elems[i*4+j] = m(i,j); for example, element (1,2) lands at index 6.
     * This matches the row-major array Matrix4d reads, so the values round-trip.
     */
    private static double[] getElements(Matrix4d m) {
    	double[] elems = new double[16];
    	for (int i = 0; i < 4; ++i) {
    		for (int j = 0; j < 4; ++j) {
    			elems[i*4+j] = m.getElement(i, j);
    		}
    	}
    	return elems;
    }
    
    /**
     * xformST is the product of the ancestors' transforms without this node's own, and it is
     * passed to element queries; the node's own transform becomes the result node's transform.
     * primOffset is the index of this node's first prim in depth-first order: the node's own prims
     * come first, then each child's subtree. compressedProps receives props only for prims that
     * keep geometry, in the same order.
     */
    private IGeomNode convert(double[] xformST, IPyroGeomNode node, 
    						   IPyroPrimProps[] primProps, IPropsSrc props, int primOffset,
    						   PropsBuilder compressedProps) {
    	ITransform xform = convertTransform(node.getTransform());
    	Pair<IGeom, List<Pair<IGeom,Integer>>> pGeom = convert(node.getGeom());
    	
    	int numPrims = node.getGeom().getNumPrims();
    	
    	//if a single props set was provided use it for each prim
    	List<IPyroPrimProps> extraPrimProps = primProps.length == 1 ?
    		Collections.nCopies(numPrims, primProps[0]) :
    		Arrays.asList(primProps).subList(primOffset, primOffset + numPrims);
    	IPropertySet elems = convertElements(xformST, node, extraPrimProps, props.subset(primOffset, numPrims));
        
    	IGeom geom = pGeom.v1;
    	int pOffset = primOffset;
    	// When every part has geometry, the elements and props are kept whole.
    	if (pGeom.v2.stream().noneMatch(x -> x.v1 == null)) {
    		compressedProps.add(props.subset(primOffset, numPrims), numPrims);
    		pOffset+=numPrims;
    	} else {
    		// drop the elements and props of parts that produced no geometry
    		ElementsBuilder builder = new ElementsBuilder();
    		
    		// For example, with parts (g,2), (null,3), (g2,1) and primOffset 10, element prims 0–1
    		// and 5 are kept, props 10–11 and 15 are added, and the offset ends at 16 = 10+6.
    		int primsProcessed = 0;
    		int compressedPrimOffset = pOffset;
    		for (Pair<IGeom, Integer> part : pGeom.v2) {
	    		if (part.v1 != null) {
		    		IPropertySet eLet = Elements.subset(elems, primsProcessed, part.v2);
		    		builder.add(eLet, part.v2);	    	
		    		compressedProps.add(props.subset(compressedPrimOffset, part.v2), part.v2);
	    		}
	    		primsProcessed += part.v2;
	    		compressedPrimOffset += part.v2;
	    	}
    		assert compressedPrimOffset == primOffset + numPrims;
    		pOffset = compressedPrimOffset;
    		elems = builder.finish();
    	} 
    	// Each child's accumulated transform is this node's accumulated transform multiplied by
    	// the node's own transform.
    	Matrix4d xfM4d = new Matrix4d(xformST);
    	xfM4d.mul(new Matrix4d(node.getTransform()));
    	double[] childXformST = getElements(xfM4d);
    	IPyroGeomNode[] children = node.getChildren();
    	List<IGeomNode> nodes = new ArrayList<IGeomNode>(children.length);
    	for (int i = 0; i < children.length; ++i) {
    		IPyroGeomNode child = children[i];
    		IGeomNode subNode = convert(childXformST, child, primProps, props, pOffset, compressedProps);
    		if (subNode != GeomNodeUtil.EMPTY_NODE) {
    			nodes.add(subNode);
    		}
    		// Advances by the child's whole subtree prim count even when the child is dropped, so
    		// offsets stay aligned with primProps.
    		pOffset+= getNumPrims(child);
    	}
    	
    	return GeomNodeUtil.newNode(xform, geom, elems, nodes);
    }
    
    /**
     * Sums the prims of the node's own geometry and of every descendant.
     */
    private static int getNumPrims(IPyroGeomNode node) {
    	int numPrims = node.getGeom().getNumPrims();
		IPyroGeomNode[] children = node.getChildren();
		for (IPyroGeomNode child : children) {
			numPrims += getNumPrims(child);
		}
		return numPrims;
    }
    
    /**
     * Starts from the identity transform at prim offset 0. itemProps collects props only for the
     * prims that survive, in geometry order, and they become the display's props.
     */
    private DisplayGeom convertDisplay(IPyroGeomNode geom, IPyroPrimProps[] props, HashPool<IPrimProps> pool) 
    {
    	IPropsSrc modeProps = convertPrimProps(pool, props);   	
    	PropsBuilder itemProps = new PropsBuilder();
    	IGeomNode n = convert(getElements(GeomConstants.IDENTITY4d), geom, props, modeProps, 0, itemProps);
    	return new DisplayGeom(n, itemProps.finalizeProps());
    }
    
    private DisplayGeom convertGeomSrc(IPyroGeomSrc geomSrc, HashPool<IPrimProps> pool) {
    	return convertDisplay(geomSrc.getGeomRoot(), geomSrc.getPrimProps(), pool);
	}

    /**
     * Empty means the shared empty display, the shared empty node, or a count of zero from
     * getNumPrims(7).
     */
    private static boolean isEmpty(DisplayGeom geom) {
        return 
            geom == DisplayGeom.EMPTY || geom.node == GeomNodeUtil.EMPTY_NODE ||
            geom.node.getNumPrims(7) == 0;
    }

    /**
     * White generic props with no material, width 1 and point size 1. They are used for grids
     * without props and whenever a null pool is given.
     */
    private static IPropsSrc s_defProps = new UniformProps(
    	new IPrimProps.GenericProps(Color.WHITE, 
    		null, 1.0, IPrimProps.DEF_STIPPLE, 1.0, 0));
}
