/*
 * Gives access to an object's attached archer quiver storage.
 */
package fr.renrenix.rp.data;

public interface ArcherQuiverHolder {
	ArcherQuiverStorage renrenixRp$getArcherQuiver();
}
