/*
 * Registers the staff-only /mine command tree for regenerating ore zones, and every subcommand
 * hands its parsed arguments to RegenerativeMiningManager. The bare command prints usage. Create,
 * rate, fill, regenerate and enable all return a MutationResult, which result turns into a success
 * or error reply and a 1/0 return value. Status and preview only read a zone; preview also draws
 * particles around it for the calling player.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.data.RegenerativeMiningManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_3222;

public final class MineVolumeCommands {
	private MineVolumeCommands() {}

	/**
	 * Zones are created in the world of the command source, so creating one from another dimension
	 * needs an execute-in. The duration is capped at 31,536,000 seconds (365 × 86,400). The ore id
	 * is passed on as a string, and the percentage is limited to 0..100 inclusive. Every id
	 * argument must be at least 1.
	 */
	public static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(class_2170.method_9247("mine").requires(RenrenixPermissions::isStaff)
				.executes(c -> help(c.getSource()))
				.then(class_2170.method_9247("creer").then(class_2170.method_9244("nom", StringArgumentType.string()).then(class_2170.method_9244("debut", class_2262.method_9698()).then(class_2170.method_9244("fin", class_2262.method_9698()).then(class_2170.method_9244("secondes", IntegerArgumentType.integer(1, 31_536_000)).executes(c -> result(c, RegenerativeMiningManager.createVolume(c.getSource().method_9225(),StringArgumentType.getString(c,"nom"),class_2262.method_48299(c,"debut"),class_2262.method_48299(c,"fin"),IntegerArgumentType.getInteger(c,"secondes")))))))))
				.then(class_2170.method_9247("taux").then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).then(class_2170.method_9244("minerai", class_2232.method_9441()).then(class_2170.method_9244("pourcent", DoubleArgumentType.doubleArg(0D,100D)).executes(c->result(c,RegenerativeMiningManager.setPercentage(c.getSource().method_9211(),id(c),class_2232.method_9443(c,"minerai").toString(),DoubleArgumentType.getDouble(c,"pourcent"))))))))
				.then(class_2170.method_9247("remplir").then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).executes(c->result(c,RegenerativeMiningManager.populateVolume(c.getSource().method_9211(),id(c))))))
				.then(class_2170.method_9247("regenerer").then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).executes(c->result(c,RegenerativeMiningManager.forceZone(c.getSource().method_9211(),id(c))))))
				.then(class_2170.method_9247("activer").then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).then(class_2170.method_9244("actif", BoolArgumentType.bool()).executes(c->result(c,RegenerativeMiningManager.setZoneEnabled(c.getSource().method_9211(),id(c),BoolArgumentType.getBool(c,"actif")))))))
				.then(class_2170.method_9247("etat").then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).executes(c->{c.getSource().method_9226(()->RpText.info(RegenerativeMiningManager.volumeStatus(c.getSource().method_9211(),id(c))),false);return 1;})))
				.then(class_2170.method_9247("apercu").then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).executes(MineVolumeCommands::preview))));
	}
	/**
	 * Only valid on branches that declare an "id" argument; on any other branch the lookup throws.
	 */
	private static int id(CommandContext<class_2168> c){return IntegerArgumentType.getInteger(c,"id");}
	/**
	 * On success the reply is prefixed with the zone id, for example "#3 : message", and is sent
	 * with the feedback flag true, while status replies pass false. On failure only the error
	 * reaches the source.
	 */
	private static int result(CommandContext<class_2168> c, RegenerativeMiningManager.MutationResult r){if(r.success())c.getSource().method_9226(()->RpText.success("#"+r.zoneId()+" : "+r.message()),true);else c.getSource().method_9213(RpText.error(r.message()));return r.success()?1:0;}
	// Shows particle columns along the vertical edges of the zone, only when the player is in its dimension.
	private static int preview(CommandContext<class_2168> c) throws CommandSyntaxException {class_3222 player=c.getSource().method_9207();var zone=RegenerativeMiningManager.find(c.getSource().method_9211(),id(c)).orElse(null);if(zone==null||!zone.dimension().equals(player.method_37908().method_27983().method_29177().toString()))return 0;class_2338 min=zone.minimum();class_2338 max=zone.maximum();for(int corner=0;corner<8;corner++)for(int i=0;i<8;i++){double x=(corner&1)==0?min.method_10263():max.method_10263()+1;double y=min.method_10264()+(max.method_10264()-min.method_10264()+1)*i/7.0D;double z=(corner&4)==0?min.method_10260():max.method_10260()+1;player.method_51469().method_14166(player,class_2398.field_11207,true,x,y,z,1,0,0,0,0);}c.getSource().method_9226(()->RpText.info(RegenerativeMiningManager.volumeStatus(c.getSource().method_9211(),id(c))),false);return 1;}
	/**
	 * Returns 1 because printing the usage text always succeeds.
	 */
	private static int help(class_2168 source){source.method_9226(()->RpText.info("/mine creer nom x1 y1 z1 x2 y2 z2 secondes ; taux id minecraft:iron_ore 5 ; taux id minecraft:coal_ore 10 ; apercu id ; remplir id ; etat id ; regenerer id ; activer id true|false. Base STONE, quotas arrondis vers le bas, une case de pierre libre minimum."),false);return 1;}
}
