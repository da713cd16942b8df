// Stand-in for Sodium Options API's IOptionGroupIdAccessor: the id the API gives each page of Sodium's options screen.
package toni.sodiumoptionsapi.util;

import net.minecraft.class_2960;

public interface IOptionGroupIdAccessor {
    void sodiumOptionsAPI$setId(class_2960 id);

    class_2960 sodiumOptionsAPI$getId();
}
