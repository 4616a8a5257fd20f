/* Stand-in server: a player's profile (the Paper profile API), its properties kept as set. */
package standin;

import java.util.LinkedHashSet;
import java.util.Set;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

public class StandinProfile implements PlayerProfile {

    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    @Override
    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    /** In place of any property of the same name. */
    @Override
    public void setProperty(ProfileProperty property) {
        removeProperty(property.getName());
        properties.add(property);
    }

    @Override
    public boolean removeProperty(String name) {
        return properties.removeIf(p -> p.getName().equals(name));
    }

    /** A copy, as a player hands out and takes profiles. */
    StandinProfile copy() {
        StandinProfile c = new StandinProfile();
        c.properties.addAll(properties);
        return c;
    }
}
