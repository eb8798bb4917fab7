// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {

    String getName();

    Environment getEnvironment();

    List<Player> getPlayers();

    List<Entity> getEntities();

    int getChunkCount();

    int getTileEntityCount();

    Difficulty getDifficulty();

    enum Environment {
        /**
         * Paper's Environment also has CUSTOM, which this stub lacks.
         */
        NORMAL, NETHER, THE_END
    }
}
