package merlin.data.camera;

import merlin.data.ICompElement;

/** A camera or a camera tour. */
public interface ICameraObj extends ICompElement {
}
