/* Stand-in for the Paper API: a player's profile with its properties (Compat.skin uses it by reflection). */
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile {
    Set<ProfileProperty> getProperties();
    void setProperty(ProfileProperty property);
    boolean removeProperty(String name);
}
