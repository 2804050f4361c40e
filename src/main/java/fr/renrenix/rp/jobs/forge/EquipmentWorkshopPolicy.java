/*
 * Maps an NPC role to one of four equipment workshop jobs, gives each job a default display name,
 * and decides which roles may serve a given workshop.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.List;
import java.util.Locale;

/** Maps NPC roles to equipment workshop professions and their default names. */
public final class EquipmentWorkshopPolicy {
 public static final List<String>JOBS=List.of("archer","alchimiste","mage","chaman");
 private EquipmentWorkshopPolicy(){}
 /**
  * Any non-blank service key yields "". The role is matched in lower case, so "Magie" maps to
  * "mage", and unknown roles give "".
  */
 public static String profession(String role,String serviceKey){if(serviceKey!=null&&!serviceKey.isBlank())return"";return switch(role==null?"":role.toLowerCase(Locale.ROOT)){case"archer"->"archer";case"alchimiste"->"alchimiste";case"magie"->"mage";case"chaman"->"chaman";default->"";};}
 public static String defaultName(String job){return switch(job){case"archer"->"Arkan, Maître Archer";case"alchimiste"->"L’Alchimiste";case"mage"->"Le Maître des Arcanes";case"chaman"->"Le Gardien des Esprits";default->"L’Artisan";};}
 /**
  * vendeur and acheteur are always accepted. Any other role must map to the given non-blank job.
  */
 public static boolean acceptsRole(String role,String equipmentJob){return"vendeur".equals(role)||"acheteur".equals(role)||!equipmentJob.isBlank()&&equipmentJob.equals(profession(role,""));}
}
