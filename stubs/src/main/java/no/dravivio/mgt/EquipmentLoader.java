// Stand-in for the host's equipment loader type: loads the managed objects of an NE of an
// equipment type into the host. Called members only.
package no.dravivio.mgt;

public interface EquipmentLoader {

	/** Gives the MOID of the NE's root object. */
	MOID load(RID rid, String equipmentType);
}
