/*
 * Contract for reading and saving mission progress, level and completion, keyed by scope type,
 * scope id and mission id.
 */
package net.lorletix.skyblock.db;

import net.lorletix.skyblock.missions.MissionProgress;

public interface MissionRepository {

    MissionProgress loadProgress(String scopeType, String scopeId, String missionId);

    void saveProgress(String scopeType, String scopeId, String missionId, int progress, int level, boolean completed);
}
