// Stand-in for the game (Yarn: scoreboard.Team), written from the mod's callers.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A team: name, display name, prefix, colour, name-tag rule and members (by name). */
public class class_268 extends class_270 {
    private final class_269 field_1420; // scoreboard
    private final String field_1421; // name
    private final Set<String> field_1415 = new LinkedHashSet<>(); // playerList
    private class_2561 field_1414; // displayName
    private class_2561 field_1418 = class_2561.method_43473(); // prefix
    private class_2561 field_1419 = class_2561.method_43473(); // suffix
    private class_124 field_1424 = class_124.field_1070; // color
    private class_270.class_272 field_1423 = class_270.class_272.field_1442; // nameTagVisibilityRule

    public class_268(class_269 scoreboard, String name) {
        this.field_1420 = scoreboard;
        this.field_1421 = name;
        this.field_1414 = class_2561.method_43470(name);
    }

    public class_269 method_35594() { return field_1420; } // getScoreboard

    @Override public String method_1197() { return field_1421; } // getName

    public class_2561 method_1140() { return field_1414; } // getDisplayName

    public void method_1137(class_2561 displayName) { this.field_1414 = displayName; } // setDisplayName

    public void method_1138(class_2561 prefix) { this.field_1418 = prefix == null ? class_2561.method_43473() : prefix; } // setPrefix

    public class_2561 method_1144() { return field_1418; } // getPrefix

    public void method_1139(class_2561 suffix) { this.field_1419 = suffix == null ? class_2561.method_43473() : suffix; } // setSuffix

    public class_2561 method_1136() { return field_1419; } // getSuffix

    @Override public Collection<String> method_1204() { return field_1415; } // getPlayerList

    public void method_1141(class_124 color) { this.field_1424 = color; } // setColor

    @Override public class_124 method_1202() { return field_1424; } // getColor

    public void method_1149(class_270.class_272 rule) { this.field_1423 = rule; } // setNameTagVisibilityRule

    @Override public class_270.class_272 method_1201() { return field_1423; } // getNameTagVisibilityRule
}
