package merlin.data.egress.geom;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.data.IMaterialUser;
import merlin.data.egress.IEgressObj;
import merlin.data.material.Material;
import merlin.data.value.IVariant;
import merlin.io.inferno.IInfernoComp;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/**
 * A blockage: part of a room's floor that slows or stops occupants while it is in place. It is not a component of
 * its own in the simulation: its triangles belong to its room and are marked as removable.
 */
public class EgressBlockage extends AEgressComp implements IInfernoComp, IMaterialUser {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<Material> TEXTURE = new IPropertySet.Prop<>("EgressBlockage.TEXTURE", null);
	/** the speed factor inside the blockage: 0 stops occupants */
	public static final IPropertySet.Prop<Double> SPEED_FACTOR = new IPropertySet.Prop<>("EgressBlockage.SPEED_FACTOR", 0.0);
	/** whether the blockage is in place, over time */
	public static final IPropertySet.Prop<IVariant<Boolean>> STATE = new IPropertySet.Prop<>("EgressBlockage.STATE", DoorUtil.constVariant(Boolean.TRUE));
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES, TEXTURE, SPEED_FACTOR, STATE);

	private Model d_model;
	private EgressRoom d_room;

	public EgressBlockage(String name, Model model) {
		super(name);
		d_model = model;
	}
	public EgressRoom getRoom() {return d_room;}
	void setRoom(EgressRoom room) {d_room = room;}
	public Model getModel() {return d_model;}
	@Override
	public void transform(javax.vecmath.Matrix4d m) {
		d_model = RoomUtil.transform(d_model, m);
		changedEvt(merlin.data.MerlinData.TOPOLOGY);
	}
	public Material getTexture() {return get(TEXTURE);}
	public double getSpeedFactor() {return get(SPEED_FACTOR);}
	public IVariant<Boolean> getState() {return get(STATE);}

	@Override
	public void addMaterialsInUse(Set<Material> out) {if (getTexture() != null) out.add(getTexture());}
	@Override
	public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
	@Override
	public Collection<IEgressObj> getConnections() {return Collections.emptyList();}
	@Override
	public AABox getBounds() {return RoomUtil.getBounds(d_model);}
	@Override
	public IGeomNode getGeom() {return GeomNodeUtil.newNode(d_model);}
	@Override
	public void getInfernoGeom(List<InfernoGeom> out) {out.add(new InfernoGeom(this, InfernoType.REMOVABLE, d_model));}
	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof EgressBlockage)) return;
		d_model = ((EgressBlockage) o).d_model;
		d_room = ((EgressBlockage) o).d_room;
		super.restoreFrom(o);
	}
}
