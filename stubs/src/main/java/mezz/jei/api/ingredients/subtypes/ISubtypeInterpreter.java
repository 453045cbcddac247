// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.ingredients.subtypes;

import org.jetbrains.annotations.Nullable;

/** Tells apart the variants of one item that JEI lists separately. */
public interface ISubtypeInterpreter<T> {

    @Nullable
    Object getSubtypeData(T ingredient, UidContext context);

    String getLegacyStringSubtypeInfo(T ingredient, UidContext context);
}
