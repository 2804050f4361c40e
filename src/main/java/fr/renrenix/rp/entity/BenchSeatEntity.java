/*
 * A rideable seat entity that removes itself once the place it belongs to is no longer valid. With
 * requiresBenchBlock true, it is tied to a bench that BenchBlock.resolveBench finds at benchPos,
 * to seat index 0 or 1, and to a horizontal facing. It must also stay at BenchBlock.seatPosition.
 * With requiresBenchBlock false, it records the block id at benchPos and stays while that id is
 * unchanged. Each method_5773 on the side where field_9236 is false runs shouldDiscardSeat.
 * method_5652 and method_5749 round-trip the whole state through NBT, and method_5621 reads the
 * rider height from the tracked MOUNTED_HEIGHT_OFFSET.
 */
package fr.renrenix.rp.entity;

import fr.renrenix.rp.blocks.BenchBlock;

import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class BenchSeatEntity extends class_1297 {
	/**
	 * Used by the bench constructors and by method_5693 as the starting value of the tracked
	 * offset.
	 */
	private static final float DEFAULT_MOUNTED_HEIGHT_OFFSET = -0.2915625F;
	/**
	 * Registered through class_2945, so the value lives in field_6011 and method_5621 reads it
	 * from there rather than from a plain field.
	 */
	private static final class_2940<Float> MOUNTED_HEIGHT_OFFSET =
			class_2945.method_12791(BenchSeatEntity.class, class_2943.field_13320);
	private class_2338 benchPos = class_2338.field_10980;
	private boolean requiresBenchBlock = true;
	/**
	 * -1 marks a seat with no bench slot. In bench mode, shouldDiscardSeat only accepts 0 and 1,
	 * so a bench seat left at -1 is discarded.
	 */
	private int seatIndex = -1;
	private class_2350 expectedFacing = class_2350.field_11035;
	/**
	 * Stays null in bench mode. In block mode it holds the id captured at construction. When it is
	 * null, a block-mode seat is kept only while method_26215 is false for the state at benchPos.
	 */
	private class_2960 expectedCompatibleBlockId;

	public BenchSeatEntity(class_1299<?> type, class_1937 world) {
		super(type, world);
		// method_5773 re-applies these same three settings on every call, so a later change to
		// them does not last.
		field_5960 = true;
		method_5648(true);
		method_5875(true);
	}

	public BenchSeatEntity(class_1937 world, class_2338 benchPos, double x, double y, double z, float yaw) {
		this(world, benchPos, x, y, z, yaw, true, DEFAULT_MOUNTED_HEIGHT_OFFSET);
	}

	/**
	 * With requiresBenchBlock true, slot 0 is chosen and the facing comes from yaw via
	 * method_10150. With it false, the block id currently at benchPos is recorded instead, so
	 * replacing that block later discards the seat.
	 */
	public BenchSeatEntity(class_1937 world, class_2338 benchPos, double x, double y, double z, float yaw,
			boolean requiresBenchBlock, double mountedHeightOffset) {
		this(ModEntities.BENCH_SEAT, world);
		this.benchPos = benchPos.method_10062();
		this.requiresBenchBlock = requiresBenchBlock;
		field_6011.method_12778(MOUNTED_HEIGHT_OFFSET, (float) mountedHeightOffset);
		if (requiresBenchBlock) {
			seatIndex = 0;
			expectedFacing = class_2350.method_10150(yaw);
		} else {
			expectedCompatibleBlockId = class_7923.field_41175.method_10221(world.method_8320(benchPos).method_26204());
		}
		method_5808(x, y, z, yaw, 0);
	}

	/**
	 * Validates the arguments before any field is set. An index outside 0..1, a null facing or a
	 * non-horizontal facing throws IllegalArgumentException.
	 */
	public BenchSeatEntity(class_1937 world, class_2338 canonicalBenchPos, int seatIndex,
			class_2350 expectedFacing, double x, double y, double z, float yaw) {
		this(ModEntities.BENCH_SEAT, world);
		if (seatIndex < 0 || seatIndex >= 2) {
			throw new IllegalArgumentException("Invalid bench seat index: " + seatIndex);
		}
		if (expectedFacing == null || !expectedFacing.method_10166().method_10179()) {
			throw new IllegalArgumentException("Bench seat facing must be horizontal");
		}

		this.benchPos = canonicalBenchPos.method_10062();
		this.requiresBenchBlock = true;
		this.seatIndex = seatIndex;
		this.expectedFacing = expectedFacing;
		field_6011.method_12778(MOUNTED_HEIGHT_OFFSET, DEFAULT_MOUNTED_HEIGHT_OFFSET);
		method_5808(x, y, z, yaw, 0);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		field_5960 = true;
		method_5648(true);
		method_5875(true);
		// Velocity is reset to class_243.field_1353 on each call, so no motion from the superclass
		// carries over to the next position check.
		method_18799(class_243.field_1353);

		if (!method_37908().field_9236 && shouldDiscardSeat()) {
			discardSeat();
		}
	}

	private boolean shouldDiscardSeat() {
		// A seat without a passenger is discarded at once. It therefore needs its rider before its
		// first method_5773 on the side where field_9236 is false.
		if (!method_5782()) {
			return true;
		}
		if (requiresBenchBlock) {
			Optional<BenchBlock.BenchParts> resolved = BenchBlock.resolveBench(method_37908(), benchPos);
			// The index is checked again here because method_5749 can load any int for SeatIndex.
			if (resolved.isEmpty() || seatIndex < 0 || seatIndex >= 2) {
				return true;
			}
			BenchBlock.BenchParts parts = resolved.get();
			// If the bench was rotated after the seat was made, it counts as a mismatch and the
			// seat goes.
			if (parts.canonicalState().method_11654(BenchBlock.FACING) != expectedFacing) {
				return true;
			}
			class_243 expectedPosition = BenchBlock.seatPosition(benchPos, expectedFacing, seatIndex);
			// The seat must sit almost exactly on the computed seat point. Any distance above
			// 0.0001 from method_5707 discards it.
			return method_5707(expectedPosition) > 0.0001D;
		}
		// Block mode: with a recorded id, any different block id discards the seat. Without one,
		// it falls back to the method_26215 check.
		class_2960 currentBlockId = class_7923.field_41175.method_10221(method_37908().method_8320(benchPos).method_26204());
		return expectedCompatibleBlockId == null
				? method_37908().method_8320(benchPos).method_26215()
				: !expectedCompatibleBlockId.equals(currentBlockId);
	}

	@Override
	protected void method_5693() {
		this.field_6011.method_12784(MOUNTED_HEIGHT_OFFSET, DEFAULT_MOUNTED_HEIGHT_OFFSET);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		// Each key is read only if present, so a missing key keeps the value from the constructor
		// or the field initializer.
		if (nbt.method_10545("BenchPos")) {
			this.benchPos = class_2512.method_10691(nbt.method_10562("BenchPos"));
		}
		if (nbt.method_10545("RequiresBenchBlock")) {
			this.requiresBenchBlock = nbt.method_10577("RequiresBenchBlock");
		}
		if (nbt.method_10545("MountedHeightOffset")) {
			this.field_6011.method_12778(MOUNTED_HEIGHT_OFFSET, nbt.method_10583("MountedHeightOffset"));
		}
		if (nbt.method_10545("SeatIndex")) {
			seatIndex = nbt.method_10550("SeatIndex");
		}
		if (nbt.method_10545("BenchFacing")) {
			class_2350 facing = class_2350.method_10168(nbt.method_10558("BenchFacing"));
			// An unknown name, a vertical direction or a null result is ignored, leaving the
			// facing unchanged.
			if (facing != null && facing.method_10166().method_10179()) {
				expectedFacing = facing;
			}
		}
		if (nbt.method_10545("ExpectedCompatibleBlock")) {
			expectedCompatibleBlockId = class_2960.method_12829(nbt.method_10558("ExpectedCompatibleBlock"));
		}
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		nbt.method_10566("BenchPos", class_2512.method_10692(this.benchPos));
		nbt.method_10556("RequiresBenchBlock", requiresBenchBlock);
		nbt.method_10548("MountedHeightOffset", this.field_6011.method_12789(MOUNTED_HEIGHT_OFFSET));
		nbt.method_10569("SeatIndex", seatIndex);
		// The facing is written in both modes. ExpectedCompatibleBlock is written only when set,
		// matching the presence check on load.
		nbt.method_10582("BenchFacing", expectedFacing.method_10151());
		if (expectedCompatibleBlockId != null) {
			nbt.method_10582("ExpectedCompatibleBlock", expectedCompatibleBlockId.toString());
		}
	}

	@Override
	public boolean method_31746() {
		return false;
	}

	@Override
	public boolean method_30948() {
		return false;
	}

	@Override
	public boolean method_5810() {
		return false;
	}

	@Override
	protected boolean method_5818(class_1297 passenger) {
		// Only a class_1657 may mount, and only while no passenger is present, so the seat holds
		// at most one rider.
		return passenger instanceof class_1657 && !this.method_5782();
	}

	@Override
	protected boolean method_48921() {
		return !this.method_5782();
	}

	@Override
	public double method_5621() {
		return this.field_6011.method_12789(MOUNTED_HEIGHT_OFFSET);
	}

	@Override
	public class_2596<class_2602> method_18002() {
		return new class_2604(this);
	}

	public void discardSeat() {
		if (!this.method_37908().field_9236) {
			// method_5772 runs only where field_9236 is false. method_31472 runs on both sides.
			this.method_5772();
		}
		this.method_31472();
	}

	public boolean isForBench(class_2338 pos) {
		return this.benchPos.equals(pos);
	}

	public boolean isDedicatedBenchSeat() {
		return requiresBenchBlock;
	}

	public int getSeatIndex() {
		return seatIndex;
	}

	public boolean matchesBench(class_2338 canonicalPos, class_2350 facing, int expectedSeatIndex) {
		// Block-mode seats never match, because requiresBenchBlock is tested first. Bench seats
		// must agree on position, facing and slot.
		return requiresBenchBlock && benchPos.equals(canonicalPos) && expectedFacing == facing
				&& seatIndex == expectedSeatIndex;
	}
}
