/*
 * Declares one public static int array of attribute ids in a fixed order; the abstract class holds
 * no other members and is never instantiated.
 */
package app.attrs;

public abstract class AttributeIds {
    public static final int[] ATTRIBUTE_IDS =
            new int[] {
                    16842948,
                    16842987,
                    16842993,
                    2130903507,
                    2130903508,
                    2130903509,
                    2130903510,
                    2130903511,
                    2130903674,
                    2130903977,
                    2130904034,
                    2130904045,
            };
}
