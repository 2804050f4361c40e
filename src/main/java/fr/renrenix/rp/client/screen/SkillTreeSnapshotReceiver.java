/*
 * Callback that hands a decoded State to its consumer.
 */
package fr.renrenix.rp.client.screen;

public interface SkillTreeSnapshotReceiver {
    void applySkillTreeSnapshot(SkillTreeSnapshot.State stateValue);
}
