// Stand-in for the game (Yarn: nbt.AbstractNbtNumber), written from the mod's callers.
package net.minecraft;

/** A numeric tag; the typed subclasses say how it is written. */
public abstract class class_2514 implements class_2520 {
    public abstract java.lang.Number method_10702(); // numberValue

    public long method_10699() { return method_10702().longValue(); } // longValue
    public int method_10701() { return method_10702().intValue(); } // intValue
    public short method_10696() { return method_10702().shortValue(); } // shortValue
    public byte method_10698() { return method_10702().byteValue(); } // byteValue
    public double method_10697() { return method_10702().doubleValue(); } // doubleValue
    public float method_10700() { return method_10702().floatValue(); } // floatValue

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2514 n && n.method_10711() == method_10711() && n.method_10702().equals(method_10702());
    }

    @Override
    public int hashCode() { return method_10702().hashCode(); }

    @Override
    public java.lang.String toString() { return method_10714(); }
}
