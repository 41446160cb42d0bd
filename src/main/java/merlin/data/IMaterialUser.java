package merlin.data;

import java.util.Set;

import merlin.data.material.Material;

/** An object that draws with materials. */
public interface IMaterialUser {
    /** Adds the materials this object uses to the set. */
    void addMaterialsInUse(Set<Material> out);
}
