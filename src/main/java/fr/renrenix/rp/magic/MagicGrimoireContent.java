/*
 * Builds and validates the codex entry for one spell as the player sees it. The from method turns
 * the spell's SpellDefinition into a rarity, a rank and a French function text, adding cast time,
 * range, radius, duration, damage and effects. The compact constructor then checks every text and
 * number and throws IllegalArgumentException if any check fails. The resolve method turns a raw or
 * alias id into a MagicSpell.
 */
package fr.renrenix.rp.magic;

/** Rules codex content for one spell. */
public record MagicGrimoireContent(String title,String school,String element,String rank,String rarity,int mana,int cooldownTicks,String function,String prose){
 public MagicGrimoireContent{
  bounded(title,160);bounded(school,16);bounded(element,40);bounded(rank,40);bounded(rarity,40);bounded(function,4_000);bounded(prose,1_200);
  // The school must be one of seven lowercase ids. Mana must lie in 0..100000 and the cooldown in
  // 0..12096000 ticks.
  if(!java.util.Set.of("feu","eau","terre","air","lumiere","tenebres","ether").contains(school)||mana<0||mana>100_000||cooldownTicks<0||cooldownTicks>12_096_000)throw new IllegalArgumentException("Invalid grimoire content");
 }
 /**
  * A text is rejected when it is null, blank, longer than its limit, or contains a NUL character.
  */
 private static void bounded(String text,int limit){if(text==null||text.isBlank()||text.length()>limit||text.indexOf(0)>=0)throw new IllegalArgumentException("Invalid grimoire text");}
 public boolean ether(){return school.equals("ether");}
 /**
  * A restricted definition is always "Interdite", whatever its tier. Otherwise the rarity follows
  * the tier name; for example ADEPTE gives "Rare", and any tier not listed falls to "Légendaire".
  */
 public static MagicGrimoireContent from(MagicSpell spell,int mana,int cooldown){SpellDefinition d=spell.definition();String rarity=d.restricted()?"Interdite":switch(spell.tier().name()){case "NOVICE"->"Commune";case "APPRENTI"->"Peu commune";case "ADEPTE"->"Rare";case "MAITRE"->"Épique";default->"Légendaire";};
  // For DISPEL the rewritten gameplay text is replaced entirely by a fixed sentence.
  String function=readingDescription(d); if(d.behavior().equals("DISPEL"))function="Dissipe les protections temporaires et les constructions magiques visibles autour du point visé, puis frappe les ennemis admissibles. Les armures, le terrain et les sorts appris restent intacts.";
  // Radius and duration are added only when they are positive. The radius goes through number, but
  // the range is joined as is.
  function+="\n\nIncantation : "+SpellReferenceContent.time(d.castTimeTicks())+". Portée de base : "+d.range()+" blocs."+(d.radius()>0?" Rayon : "+number(d.radius())+" blocs.":"")+(d.durationTicks()>0?"\nDurée de base : "+SpellReferenceContent.time(d.durationTicks())+".":"");
  // The healing flag picks the "Soin" or "Dégâts" label for the same damage value.
  if(d.damage()>0)function+="\n\n"+(d.healing()?"Soin":"Dégâts")+" de base : "+number(d.damage())+" PV par cible, répartis sur l’ensemble du sort. Les protections et les règles du serveur peuvent modifier la puissance reçue.";
  if(!d.effects().isEmpty())function+="\n\nEffets associés : "+d.effectsDescription()+".";
  // The school is passed as the enum's lowercase name, so an enum name outside the constructor's
  // set throws. The rank becomes "Ultime" whenever MagicUltimatePolicy marks the spell id.
  return new MagicGrimoireContent(spell.displayName(),d.school().name().toLowerCase(java.util.Locale.ROOT),d.school().displayName(),MagicUltimatePolicy.ultimate(spell.id())?"Ultime":spell.tier().displayName(),rarity,mana,cooldown,function,d.rpDescription());}
 /**
  * Drops trailing zeros and uses a decimal comma: 2.5 gives "2,5" and 3.0 gives "3".
  */
 private static String number(double value){return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString().replace('.',',');}
 /** Rewrites server-side wording into player-facing text; unknown text is preserved. */
 static String readingDescription(SpellDefinition d){return d.gameplayDescription().replace("Dégâts affichés : budget total par cible ;","Les dégâts se répartissent sur la durée :").replace("puis le solde en pulsations espacées de 1 s","puis le reste par vagues espacées d’une seconde").replace("puis le solde en pulsations","puis le reste par vagues successives").replace("Le budget de riposte est total par adversaire pour tout le lancement","Les dégâts de riposte se partagent sur toute la durée du sort pour chaque adversaire").replace("un seul budget de dégâts","un même total de dégâts").replace("budget total par cible","total maximal par cible").replace("un budget de","un total de").replace("Son budget de","Son soin total de").replace("Budget de","Jusqu’à").replace("plafond PvP distinct","les dégâts contre les joueurs sont limités séparément").replace("le plafond PvP","la limite de dégâts contre les joueurs");}
 /**
  * A null value returns null. Ids are lowercased with Locale.ROOT, and three alias ids are mapped
  * to their ether ids. Any other id goes to MagicSpells.get unchanged.
  */
 public static MagicSpell resolve(String value){if(value==null)return null;String id=value.toLowerCase(java.util.Locale.ROOT);id=switch(id){case "faille_temporelle"->"ether_faille_temporelle";case "faille_realite","faille_de_la_realite"->"ether_faille_realite";default->id;};return MagicSpells.get(id);}
}
