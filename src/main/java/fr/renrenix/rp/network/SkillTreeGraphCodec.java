/*
 * Turns a job's mastery tree and a player's progress into a graph and decodes it back into Entry
 * records. write emits the magic int, version byte 1, up to 6 branch names and up to 64 nodes,
 * each carrying its position, ranks, purchase preview and display texts. If the job has no tree,
 * write emits nothing. read returns Graph.NONE when the header does not match and throws when any
 * entry field is out of bounds.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.tree.MasteryTrees;
import fr.renrenix.rp.jobs.tree.SkillTreeDefinition;
import fr.renrenix.rp.jobs.tree.SkillTreePolicy;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2540;

/** Mastery-tree graph encoding, marked by a magic number and a version byte. */
public final class SkillTreeGraphCodec {
    private static final int MAGIC = 0x41535432;
    private SkillTreeGraphCodec() {}

    public record Entry(String id, int column, int row, int rank, int maximumRank, int nextCost, int nextMastery, String currentEffect, String nextEffect, String condition, String prerequisiteText, String exclusiveGroup, String refusal, boolean canUpgrade) {}
    public record Graph(boolean available, List<String> branches, List<Entry> entries) {
        public static final Graph NONE = new Graph(false, List.of(), List.of());
        public Graph { branches = List.copyOf(branches); entries = List.copyOf(entries); }
        /**
         * read rejects duplicate ids, so at most one entry matches.
         */
        public Optional<Entry> find(String id) { return entries.stream().filter(entry -> entry.id().equals(id)).findFirst(); }
    }

    public static void write(class_2540 buf, String job, RpProfile.JobSkillProgress progress) {
        SkillTreeDefinition tree = MasteryTrees.forJob(job).orElse(null);
        if (tree == null) return;
        buf.writeInt(MAGIC); buf.writeByte(1); SkillTreePacketCodec.writeCount(buf, tree.branches().size(), 6);
        for (String branch : tree.branches()) buf.method_10788(branch, 64);
        SkillTreePacketCodec.writeCount(buf, tree.nodes().size(), 64);
        for (var node : tree.nodes()) {
            // The stored rank is clamped so that it never exceeds the node's maximum rank.
            int learned = Math.min(node.maximumRank(), progress.getMasteryTree().rank(node.id()));
            var purchase = SkillTreePolicy.preview(tree, node.id(), progress.getMasteryTree().ranks(), progress.getMasteryLevel(), progress.getAvailablePoints());
            // The column is the branch's index. A branch absent from the list gives -1, which
            // writeByte sends as 255, and read rejects 255 as a column.
            buf.method_10788(node.id(), 96); buf.writeByte(tree.branches().indexOf(node.branch())); buf.writeByte(node.row()); buf.writeByte(learned); buf.writeByte(node.maximumRank()); buf.writeInt(purchase.cost()); buf.writeInt(purchase.requiredMastery());
            int effective = JobSkillManager.skillRank(progress, node.id());
            // There are three cases: not learned; learned but with effective rank 0; otherwise the
            // effect at the effective rank, with a prefix when that rank is below the learned one.
            // For example, learned 3 and effective 2 gives "Rang actif 2 / 3 au niveau actuel. "
            // followed by rank 2's effect.
            String current = learned == 0 ? "Non appris." : effective == 0 ? "Acquis, mais inactif au niveau métier actuel." : (effective < learned ? "Rang actif " + effective + " / " + learned + " au niveau actuel. " : "") + node.rank(effective).effect();
            buf.method_10788(current, 2048); buf.method_10788(learned == node.maximumRank() ? "Rang maximal." : node.rank(learned + 1).effect(), 2048);
            // Each prerequisite becomes its node's name plus " rang " and the rank, joined with a
            // middle dot. orElseThrow throws if a prerequisite names a node that is not in the
            // tree.
            buf.method_10788(node.condition(), 1024); List<String> prerequisites = new ArrayList<>(); for (var requirement : node.prerequisites()) prerequisites.add(tree.find(requirement.node()).orElseThrow().name() + " rang " + requirement.rank()); buf.method_10788(String.join(" · ", prerequisites), 1024);
            buf.method_10788(node.exclusiveGroup(), 96); buf.method_10788(purchase.detail(), 512); buf.writeBoolean(purchase.allowed());
        }
    }

    public static Graph read(class_2540 buf) {
        // Five bytes cover the int magic and the version byte. getInt peeks without moving the
        // reader index, so a magic mismatch leaves the buffer untouched.
        if (buf.readableBytes() < 5 || buf.getInt(buf.readerIndex()) != MAGIC) return Graph.NONE; buf.readInt();
        // A wrong version also returns NONE, but only after the five header bytes have been
        // consumed.
        if (buf.readUnsignedByte() != 1) return Graph.NONE; List<String> branches = new ArrayList<>(); int count = SkillTreePacketCodec.readCount(buf, 6);
        for (int index = 0; index < count; index++) branches.add(buf.method_10800(64)); List<Entry> entries = new ArrayList<>(); Set<String> ids = new HashSet<>(); count = SkillTreePacketCodec.readCount(buf, 64);
        // An entry is rejected for a repeated id, a column at or past the branch count, a row
        // above 15, a maximum outside 1 to 3, a rank above the maximum, a cost outside 0 to 8 or a
        // mastery outside 0 to 20. The six strings and the flag are then read in argument order,
        // which matches write.
        for (int index = 0; index < count; index++) { String id = buf.method_10800(96); int column = buf.readUnsignedByte(); int row = buf.readUnsignedByte(); int rank = buf.readUnsignedByte(); int maximum = buf.readUnsignedByte(); int cost = buf.readInt(); int mastery = buf.readInt(); if (!ids.add(id) || column >= branches.size() || row > 15 || maximum < 1 || maximum > 3 || rank > maximum || cost < 0 || cost > 8 || mastery < 0 || mastery > 20) throw new DecoderException("Invalid skill graph entry"); entries.add(new Entry(id, column, row, rank, maximum, cost, mastery, buf.method_10800(2048), buf.method_10800(2048), buf.method_10800(1024), buf.method_10800(1024), buf.method_10800(96), buf.method_10800(512), buf.readBoolean())); }
        return new Graph(true, branches, entries);
    }
}
