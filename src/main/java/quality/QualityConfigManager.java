/*
 * A process-wide singleton: load reads the asset file on each call and keeps the entry for one
 * level, which getConfig then returns.
 */
package quality;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Loads the quality thresholds of one level (QualityType) from assets/quality_config.json; a level the
 * file lacks, or a file that cannot be read, leaves no config.
 */
public class QualityConfigManager {
    private static final QualityConfigManager INSTANCE = new QualityConfigManager();
    private QualityConfig config;

    public static QualityConfigManager getInstance() {
        return INSTANCE;
    }

    public void load(Context context, int qualityType) {
        // Cleared first, so a failed load never leaves the previous level's config in place.
        config = null;
        try (Reader reader = new InputStreamReader(context.getAssets().open("quality_config.json"), "UTF-8")) {
            Gson gson = new Gson();
            // The file is one JSON object keyed by the level as a string, so level 2 reads the
            // value under "2"; an absent key yields null.
            config = gson.fromJson(gson.fromJson(reader, JsonObject.class).get(String.valueOf(qualityType)), QualityConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public QualityConfig getConfig() {
        return config;
    }
}
