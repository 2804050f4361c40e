/*
 * Writes skill definitions field by field, with the string-length limits kept as named constants.
 * writeCount and readCount are the shared pair for list sizes: both use a four-byte int and throw
 * the Netty encoder or decoder exception when the count falls outside 0 to the given maximum.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.jobs.JobSkillManager;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.class_2540;

/** Packet helpers that keep skill-tree data bounded. */
public final class SkillTreePacketCodec {
    public static final int JOB_ID_LENGTH = 64;
    public static final int NAME_LENGTH = 96;
    public static final int RESOURCE_NAME_LENGTH = 64;
    public static final int SKILL_ID_LENGTH = 96;
    public static final int KIND_LENGTH = 32;
    public static final int BRANCH_LENGTH = 64;
    public static final int DESCRIPTION_LENGTH = 2048;
    public static final int MAX_SKILLS = 128;
    public static final int MAX_PREREQUISITES = 16;
    public static final int FOCUS_LENGTH = 64;
    public static final int FORM_LENGTH = 24;

    private SkillTreePacketCodec() {}

    public static void writeSkill(class_2540 buf, JobSkillManager.SkillDefinition skill, boolean unlocked, boolean equipped, int activeSlot) {
        buf.method_10788(skill.id(), SKILL_ID_LENGTH);
        buf.method_10788(skill.kind().name(), KIND_LENGTH);
        buf.method_10788(skill.branch(), BRANCH_LENGTH);
        buf.method_10788(skill.name(), NAME_LENGTH);
        buf.method_10788(skill.description(), DESCRIPTION_LENGTH);
        buf.writeInt(skill.requiredMastery());
        buf.writeInt(skill.cost());
        buf.writeInt(skill.cooldownSeconds());
        buf.writeInt(skill.resourceCost());
        // This throws when there are more than 16 prerequisites, and the fields written before it
        // are already in the buffer by then.
        writeCount(buf, skill.prerequisites().size(), MAX_PREREQUISITES);
        for (String prerequisite : skill.prerequisites()) buf.method_10788(prerequisite, SKILL_ID_LENGTH);
        buf.writeBoolean(unlocked);
        buf.writeBoolean(equipped);
        // activeSlot is sent as a full int with no range check.
        buf.writeInt(activeSlot);
    }

    public static void writeCount(class_2540 buf, int count, int maximum) {
        if (count < 0 || count > maximum) {
            throw new EncoderException("Skill-tree count outside 0.." + maximum + ": " + count);
        }
        buf.writeInt(count);
    }

    public static int readCount(class_2540 buf, int maximum) {
        int count = buf.readInt();
        // The count is rejected before it is returned, so callers can size loops and lists from
        // it. For example, maximum 6 and a read value of 7 throws "Skill-tree count outside 0..6:
        // 7".
        if (count < 0 || count > maximum) {
            throw new DecoderException("Skill-tree count outside 0.." + maximum + ": " + count);
        }
        return count;
    }
}
