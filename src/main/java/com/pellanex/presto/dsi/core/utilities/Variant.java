/*
 * Pairs a type code with a value object. The getters go by the class of the held object, not by
 * the type code, so a Short reads as a number whatever code it was stored under.
 */
package com.pellanex.presto.dsi.core.utilities;

/** A typed property value: type 0 text, 2 character, 3 long, 5 short, 6 int. */
public class Variant {
    public static final int TYPE_WSTRING = 0;
    public static final int TYPE_CHAR = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_SHORT = 5;
    public static final int TYPE_INT = 6;

    private final int m_type;
    private final Object m_value;

    public Variant(int type, Object value) {
        m_type = type;
        m_value = value;
    }

    public String getString() {
        return null == m_value ? null : m_value.toString();
    }

    /**
     * @throws NumberFormatException when the value is text that is not an integer.
     */
    public int getInt() {
        // A Number is narrowed with intValue, so a Long 7 gives 7; any other value is turned to
        // text, trimmed and parsed, so " 42 " gives 42.
        return m_value instanceof Number ? ((Number) m_value).intValue() : Integer.parseInt(getString().trim());
    }

    /**
     * @throws NumberFormatException when the value is text that is not an integer.
     */
    public long getLong() {
        return m_value instanceof Number ? ((Number) m_value).longValue() : Long.parseLong(getString().trim());
    }

    @Override
    public String toString() {
        return getString();
    }
}
